/*
 * Holds the settings for one servlet filter (its class, init parameters and URL patterns) and
 * creates the filter instance lazily. getFilter makes the filter from filterClass on first use and
 * then reuses it. getFilterConfig wraps the container's FilterConfig, so the filter sees this
 * object's name and parameters but the container's ServletContext.
 */
package com.ls.pf.base.framework.config;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

public class BaseFilter {
	
	private Class filterClass = null;
	
	private Properties initParams = null;
	
	private Set<String>  urlPatterns = null;
	
	private Filter filterBean = null;
	
	public boolean isInitialized = false;
	
	public void setFilterClass(Class filterClass) {
		this.filterClass = filterClass;
	}
	
	public Class getFilterClass() {
		return filterClass;
	}

	public void setInitParams(Properties initParams) {
		this.initParams = initParams;
	}

	public Properties getInitParams() {
		return initParams;
	}

	public void setUrlPatterns(Set<String> urlPatterns) {
		this.urlPatterns = urlPatterns;
	}

	public Set<String> getUrlPatterns() {
		return urlPatterns;
	}

	

	public Filter getFilterBean() {
		return filterBean;
	}

	public void setFilterBean(Filter filterBean) {
		this.filterBean = filterBean;
	}



	/**
	 * Returns the instance given through setFilterBean if one was set. Otherwise it creates
	 * filterClass through its no-argument constructor and caches the result. If creation fails,
	 * the stack trace is printed and null is returned, and the next call tries again.
	 */
	public Filter getFilter(){
		if ( filterBean == null )
			try {
				filterBean = (Filter )filterClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return filterBean;
	}
		
	public FilterConfig getFilterConfig(FilterConfig filterConfig){
		return new WrappedFilterConfig(filterConfig);
	}
	
	/**
	 * Reads the enclosing BaseFilter's fields on every call, so a later change to initParams is
	 * seen even by a filter already initialized with this config.
	 */
	private class WrappedFilterConfig implements FilterConfig{
		
		private FilterConfig originalConfig = null;
		
		public WrappedFilterConfig(FilterConfig originalConfig){
			this.originalConfig = originalConfig;
		}
		
		/**
		 * The name comes from the "filter-name" init parameter, then the configured class name,
		 * then the instance's class name. It is null only when all three are missing.
		 */
		public String getFilterName(){
			String filterName = null;
			if ( BaseFilter.this.initParams != null )
				filterName = BaseFilter.this.initParams.getProperty("filter-name");
			
			if ( filterName == null && BaseFilter.this.filterClass != null )
				filterName = BaseFilter.this.filterClass.getName();
			
			if ( filterName == null && BaseFilter.this.filterBean != null )
				filterName = BaseFilter.this.filterBean.getClass().getName();
			
			return filterName;
		}
		
		public String getInitParameter(String name){
			
			if ( BaseFilter.this.initParams != null ){
				return BaseFilter.this.initParams.getProperty(name);
			}else{
				return null;
			}
		}
		
		public Enumeration getInitParameterNames(){
			
			if ( BaseFilter.this.initParams != null ){
				return BaseFilter.this.initParams.propertyNames();
			}else{
				return Collections.emptyEnumeration();
			}
		}
		
		public ServletContext getServletContext(){
			return this.originalConfig.getServletContext();
		}
		
		
	}	
	
}
