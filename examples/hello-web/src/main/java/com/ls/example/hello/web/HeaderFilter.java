/*
 * Filter that appends its configured name and its init count to the X-Filter-Chain header, then
 * continues the chain. The header therefore shows the order of the filters and whether any was
 * initialised again.
 */
package com.ls.example.hello.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/** registered by the BaseFilter beans: adds "name#inits" to the X-Filter-Chain header */
public class HeaderFilter implements Filter {
	private String name;
	/**
	 * Counts init calls on this instance; a value above one shows the same object was initialised
	 * again.
	 */
	private int inits;

	public void init(FilterConfig config) {
		name = config.getInitParameter("name");
		inits++;
	}

	/**
	 * addHeader rather than setHeader, so each filter in the chain adds its own value, for example
	 * "a#1" and then "b#1".
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		((HttpServletResponse) response).addHeader("X-Filter-Chain", name + "#" + inits);
		chain.doFilter(request, response);
	}

	public void destroy() {
	}
}
