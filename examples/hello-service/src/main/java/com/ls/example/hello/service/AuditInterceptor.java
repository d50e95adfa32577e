/*
 * Spring MVC interceptor that audits handled requests. Before each handler it reports, in an
 * X-Audit header, how many requests have completed so far. After a handler it tags the model with
 * the providing module, and on completion it increments the counter.
 */
package com.ls.example.hello.service;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/** used by hello.web's handler mapping through BundleHandlerInterceptor */
@Component("auditInterceptor")
public class AuditInterceptor extends HandlerInterceptorAdapter {
	/**
	 * One counter per bean instance; it is atomic because requests run concurrently.
	 */
	private final AtomicInteger completed = new AtomicInteger();

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		response.setHeader("X-Audit", "pre;completed=" + completed.get());
		// Returning true lets the handler and later interceptors run.
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) {
		// Null when the handler wrote the response itself, as @ResponseBody methods do, so there
		// is no model to tag.
		if (modelAndView != null) {
			modelAndView.addObject("audited", "hello.service");
		}
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		// Spring calls this even when the handler threw, so failed requests are counted too.
		completed.incrementAndGet();
	}
}
