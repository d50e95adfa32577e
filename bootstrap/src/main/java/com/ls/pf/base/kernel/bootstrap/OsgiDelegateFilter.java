/*
 * Container-side filter that passes each request to one filter registered from inside the
 * framework, or straight down the container chain when none is registered. All state is static and
 * shared. Registering stores the delegate and marks it uninitialised, and the next request
 * initialises it with the FilterConfig saved by the container's init.
 */
package com.ls.pf.base.kernel.bootstrap;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 容器端过滤器: 把请求交给框架bundle注册的过滤器, 没有注册时直接执行容器的过滤器链
 */
public class OsgiDelegateFilter implements Filter {
	private static Filter delegate;
	private static boolean delegateInitialized;
	private static FilterConfig filterConfig;

	/**
	 * Replacing the delegate resets the flag, so the new filter is initialised lazily on its next
	 * request rather than here.
	 */
	public static synchronized void registerFilterDelegate(Filter filter) {
		delegate = filter;
		delegateInitialized = false;
	}

	/**
	 * Clears the delegate only if it is still the filter being unregistered, so a call for an
	 * older filter leaves a newer registration in place.
	 */
	public static synchronized void unregisterFilterDelegate(Filter filter) {
		if (delegate == filter) {
			delegate = null;
		}
	}

	/**
	 * Synchronized so init runs once per registration even when several requests arrive together.
	 * It passes whatever filterConfig holds, which is null before the container's init has run.
	 */
	private static synchronized Filter getDelegate() throws ServletException {
		if (delegate != null && !delegateInitialized) {
			delegate.init(filterConfig);
			delegateInitialized = true;
		}
		return delegate;
	}

	public void init(FilterConfig config) throws ServletException {
		filterConfig = config;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		Filter filter = getDelegate();
		if (filter == null) {
			chain.doFilter(request, response);
		} else {
			filter.doFilter(request, response, chain);
		}
	}

	public void destroy() {
	}
}
