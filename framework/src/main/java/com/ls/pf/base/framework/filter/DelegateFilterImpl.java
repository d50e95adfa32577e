/*
 * Acts as one servlet filter that runs, for each request, the filters other bundles have
 * registered before handing the request to the container's chain. Bundles register and unregister
 * lists of BaseFilter; each list sits in bundleFilters as a one-entry map keyed by symbolic name
 * and Order-Num, kept in order of that number, and is flattened into currentFilters on each
 * change. doFilter wraps the container chain in a FilterChainImpl, which walks currentFilters by
 * keeping the index of the last filter run in a request attribute, skipping filters whose URL
 * patterns don't match and initialising each filter on first use.
 */
package com.ls.pf.base.framework.filter;

import com.ls.pf.base.framework.config.BaseFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.Bundle;

/**
 * 控制过滤器的注册和发现
 * 任何bundle都能够注册和取消注册自定义过滤器
 *
 */
public class DelegateFilterImpl implements Filter {
	private FilterConfig filterConfig;
	/**
	 * Replaced as a whole by updateCurrentFilters rather than edited in place, and read by index
	 * while each request walks it.
	 */
	private List<BaseFilter> currentFilters = new ArrayList<BaseFilter>(); //当前所有的定义的过滤器链
	/**
	 * Each map holds exactly one entry keyed "name#order", sorted by ascending order number;
	 * resetAllFilters concatenates the lists in this order.
	 */
	private ArrayList<HashMap<String,List<BaseFilter>>> bundleFilters=new ArrayList<HashMap<String,List<BaseFilter>>>(); //所有bundle定义的全部过滤器

	/**
	 * Request attribute holding the index of the filter run last, as a decimal string; it is
	 * removed once the request leaves the registered filters.
	 */
	public final static String WRAP_FILTER_CHAIN = "wrap-filter-chain" ; //用来控制过滤器链的执行顺序

	private DelegateFilterImpl() {
		
	}

	private static DelegateFilterImpl instance ;
	/**
	 * Creates the single instance on first call; the constructor is private, so this is the only
	 * way to obtain one.
	 */
	public static DelegateFilterImpl getInstance() {
		if(instance == null) {
			instance = new DelegateFilterImpl() ;
		}
		return instance ;
	}
	
	@Override
	public void destroy() {
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// With no registered filters the request goes straight to the container's chain; otherwise
		// a fresh chain wrapper is made per request.
		if (currentFilters != null && currentFilters.size() > 0) {
			new FilterChainImpl(chain , filterConfig).doFilter(request, response);
		} else {
			chain.doFilter(request, response);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}
	
	/**
	 * 重置bundleFilters中的过滤器链
	 */
	private void resetAllFilters(){
		List<BaseFilter> filterDelegatesReset = new ArrayList<BaseFilter>();
		for(int i = 0; i < bundleFilters.size(); i++){
			Map<String, List<BaseFilter>> bundleFilter = bundleFilters.get(i);
			// Takes the single value of the one-entry map; a null list is skipped.
			List<BaseFilter> filters = bundleFilter.entrySet().iterator().next().getValue();
			if(filters != null)
				filterDelegatesReset.addAll(filters);
		}
		this.updateCurrentFilters(filterDelegatesReset);
	}

	/**
	 * 更新过滤器链
	 * @param filterDelegatesReset
	 */
	private synchronized void updateCurrentFilters(List<BaseFilter> filterDelegatesReset) {
		if(filterDelegatesReset != null) {
			this.currentFilters = filterDelegatesReset;
		}
	}

	/**
	 * 按bundle的Order-Num顺序注册该bundle的过滤器，同一bundle再次注册时替换原有定义
	 * bundle不能为NULL
	 * @param bundle
	 * @param customFilters
	 */
	public synchronized void registerFiltersForBundle(Bundle bundle, List<BaseFilter> customFilters) {
		if(customFilters!=null && customFilters.size()!=0){
			String bundleName = bundle.getSymbolicName();
    		// The header must parse as an int once compared below, else Integer.parseInt throws
    		// NumberFormatException; a missing header means 100.
    		String orderNum = (String)bundle.getHeaders().get("Order-Num"); //定义过滤器的排序，默认值是100
    		if(orderNum == null) {
    			orderNum = "100" ;
    		}
    		String key = bundleName+"#"+orderNum;
    		int pos = -1;
    		// pos ends as the index of the last entry with a smaller order number, or -1. Example:
    		// orders 50, 100, 200 and a new 150 give pos 1, so it goes in at index 2; an equal
    		// number lands before the existing entries with that number.
    		for(int i = 0 ; i < bundleFilters.size() ; i++) {
    			HashMap<String, List<BaseFilter>> bundleFilter=bundleFilters.get(i);
    			String curKey=bundleFilter.keySet().iterator().next();
				// Same bundle and order, compared ignoring case: its list is replaced and its
				// position kept.
				if(key.equalsIgnoreCase(curKey)){ //存在重复bundle的filter，添加新的定义而不是重复
					bundleFilter.put(key, customFilters);
					resetAllFilters(); //reset the filters
					return;
				}else{
					String curNum = curKey.substring(curKey.indexOf("#")+1);
					if(Integer.parseInt(orderNum)>Integer.parseInt(curNum)){
						pos=i;
					}
				}
    		
    		}
			HashMap<String, List<BaseFilter>> newEntry=new HashMap<String, List<BaseFilter>>();
			newEntry.put(key, customFilters);
			// Also covers the empty list, where pos -1 equals size-1 and the entry is appended.
			if(pos==bundleFilters.size()-1){
				bundleFilters.add(newEntry);
			}else{
				bundleFilters.add(pos+1, newEntry);
			}
			this.resetAllFilters(); //reset the filters
		}														
	}

	/**
	 * 从filterChaines中删除该bundle定义的过滤器链
	 * @param bundle
	 */
	public synchronized void unregisterFiltersByBundle(Bundle bundle) {
		if (this.bundleFilters == null) {
			return;
		}
		String bundleName = bundle.getSymbolicName();
		String orderNum = (String)bundle.getHeaders().get("Order-Num"); //定义过滤器的排序，默认值是100
		if(orderNum == null) { 
			orderNum = "100" ;
		}
		String key = bundleName+"#"+orderNum;
		// Works on a copy of the flattened chain and removes every element equal to one of the
		// bundle's filters, rather than rebuilding from bundleFilters.
		List<BaseFilter> allFilters = new ArrayList<BaseFilter>(this.currentFilters);

		for(int i = 0 ; i < this.bundleFilters.size() ; i++) {
			Map<String, List<BaseFilter>> bundleFilter = bundleFilters.get(i);
			if (bundleFilter.containsKey(key)) {
				allFilters.removeAll(bundleFilter.get(key));
				// Decrementing i stops the loop skipping the entry that shifts into the removed
				// slot.
				bundleFilters.remove(i--);
			}
		}
		this.updateCurrentFilters(allFilters); //update current filters
	}
	
	private class FilterChainImpl implements FilterChain {
		private FilterChain originalFilterChain;
		private FilterConfig originalFilterConfig;
		
		public FilterChainImpl(FilterChain filterChain, FilterConfig filterConfig) {
			this.originalFilterConfig = filterConfig ;
			this.originalFilterChain = filterChain;
		}

		
		public boolean isMapping(ServletRequest request,BaseFilter filter) {
			if (filter.getUrlPatterns() != null) {
				HttpServletRequest httpRequest = (HttpServletRequest)request;
				Set<String> patterns = filter.getUrlPatterns();
				for (String pattern : patterns) {
					String path = httpRequest.getRequestURI();
					String regStr = ".*" + pattern.replaceAll("\\.", "\\\\.").replaceAll("\\*", "\\.\\*").replaceAll("\\?", "\\.\\?");//URL模式转为正则，允许任意前缀
					Pattern pat = Pattern.compile(regStr);
					Matcher matcher = pat.matcher(path);
					if (matcher.matches()) {
						return true;
					}
				}
				return false ;
			} else {
				return true;
			}
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response)
				throws IOException, ServletException {
			// Each registered filter calls back into this chain through this, so the request
			// attribute is how the walk resumes: absent means start at 0, otherwise take the index
			// after it.
			int curChainIndex = 0;
			String lastChainIndex = (String)request.getAttribute(WRAP_FILTER_CHAIN);
			if (lastChainIndex == null) {
				request.setAttribute(WRAP_FILTER_CHAIN, "-1");
			} else {
				curChainIndex = Integer.parseInt(lastChainIndex)+ 1 ;//here we get the next filter
			}
			if (curChainIndex < currentFilters.size()) { //有需要执行的过滤器
				BaseFilter filter = currentFilters.get(curChainIndex);
				
				boolean flag = true ;
				// Skips non-matching filters; flag false means no filter from here to the end
				// matches.
				while (!isMapping(request,filter)) { 
					curChainIndex++ ;
					if(curChainIndex >= currentFilters.size()) {
						flag = false ; //没有匹配的filter
						break ;
					}
					filter = currentFilters.get(curChainIndex);
				}
				
				if(flag) {
					Filter realFilter = filter.getFilter() ;
					// Locking on the BaseFilter makes init run at most once per filter even when
					// requests arrive together, with a config derived from the delegate's own
					// FilterConfig.
					synchronized (filter) {
						if(!filter.isInitialized) { //如果过滤器尚未初始化
							FilterConfig filterConfig = filter.getFilterConfig(originalFilterConfig) ;
							realFilter.init(filterConfig);
							filter.isInitialized = true ;
						}
					}
					// Stored before calling the filter so its chain.doFilter call resumes at the
					// following index.
					request.setAttribute(DelegateFilterImpl.WRAP_FILTER_CHAIN, String.valueOf(curChainIndex));
					realFilter.doFilter(request, response, this);
				}else{ //没有匹配的过滤器，执行原有过滤器链
					// Removing the attribute lets a later pass of the same request through this
					// delegate start again at index 0.
					request.removeAttribute(WRAP_FILTER_CHAIN); //clean the filter chain index
					this.originalFilterChain.doFilter(request, response);
				}
			} else { //所有过滤器都执行完毕
				request.removeAttribute(WRAP_FILTER_CHAIN); //clean the filter chain index
				this.originalFilterChain.doFilter(request, response);
			}
		}
	}
}
