/*
 * A Spring MVC interceptor that forwards preHandle, postHandle and afterCompletion to a
 * HandlerInterceptor bean fetched from another bundle through LocateServiceFactory.getBundleBean,
 * using bundleName and bundleBeansName. The delegate is looked up when properties are set and
 * again on each preHandle until one is found. Until then, preHandle lets requests through and the
 * other callbacks do nothing.
 */
package com.ls.pf.base.framework;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Module 中的HandlerInterceptor 实现
 *
 */
public class BundleHandlerInterceptor implements HandlerInterceptor,InitializingBean {
	private HandlerInterceptor proxyHandlerInterceptor;
	private String bundleName;
	private String bundleBeansName;
	/**
	 * Time of the last failure message, used to limit it to one per second.
	 */
	private long lastPrintTime;
	
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		 // Retries the lookup on each request while no delegate has been found.
		 initHandler();
		 if (proxyHandlerInterceptor!=null){
			   return proxyHandlerInterceptor.preHandle(request, response, handler);
		 }
		  // Without a delegate the request continues unchanged.
		  return true;
	 }
	@Override
	public void postHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {
		
		 // No lookup here; these callbacks only use a delegate that preHandle or initialisation
		 // already found.
		 if (proxyHandlerInterceptor!=null){
			 proxyHandlerInterceptor.postHandle(request, response, handler, modelAndView);
		 }
	}

	@Override
	public void afterCompletion(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		
		 if (proxyHandlerInterceptor!=null){
			 proxyHandlerInterceptor.afterCompletion(request, response, handler, ex);
		 }
	}

	public String getBundleName() {
		return bundleName;
	}

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	public String getBundleBeansName() {
		return bundleBeansName;
	}

	public void setBundleBeansName(String bundleBeansName) {
		this.bundleBeansName = bundleBeansName;
	}



	public void afterPropertiesSet() throws Exception {
		initHandler();
	}
	
	private void initHandler(){
		// Once found, the delegate is kept for the life of this bean.
		if (proxyHandlerInterceptor!=null) return;
		try{	
			proxyHandlerInterceptor=(HandlerInterceptor)LocateServiceFactory.getBundleBean(getBundleName(), getBundleBeansName());						
		}catch(Exception e){
		}
		// Lookup errors are swallowed, and a failure is reported at most once per second: calls at
		// 0 ms and 500 ms print one message, and a call at 1200 ms prints again.
		if (proxyHandlerInterceptor==null&&(System.currentTimeMillis()-this.lastPrintTime)>1000){
			this.lastPrintTime=System.currentTimeMillis();
			System.out.println("!!!=="+"加载外部HandlerInterceptor失败 bundle:"+bundleName+" bundleBeansName="+bundleBeansName+"!!!!!");
		}
	}


}
