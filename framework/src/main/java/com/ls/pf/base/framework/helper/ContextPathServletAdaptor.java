/*
 * Servlet wrapper that makes a module appear as its own web application. Each HTTP request is
 * wrapped: the context path gains the module path, the servlet path loses it, and absolute
 * dispatch paths are prefixed with it. Forwards and includes then go to the container's innermost
 * request. Lifecycle calls pass straight to the delegate.
 */
package com.ls.pf.base.framework.helper;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 把模块的上下文路径当作web应用的上下文路径交给被包装的Servlet:
 * contextPath加上模块路径, servletPath去掉模块路径, 请求转发相对模块路径
 */
public class ContextPathServletAdaptor implements Servlet {
	private final Servlet delegate;
	private final String contextPath;

	public ContextPathServletAdaptor(Servlet delegate, String contextPath) {
		this.delegate = delegate;
		// A null or "/" path becomes "", so a module at the root adds nothing.
		this.contextPath = (contextPath == null || contextPath.equals("/")) ? "" : contextPath;
	}

	public void init(ServletConfig config) throws ServletException {
		delegate.init(config);
	}

	public ServletConfig getServletConfig() {
		return delegate.getServletConfig();
	}

	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// Non-HTTP requests pass through unchanged.
		if (request instanceof HttpServletRequest) {
			request = new ContextPathRequest((HttpServletRequest) request);
		}
		delegate.service(request, response);
	}

	public String getServletInfo() {
		return delegate.getServletInfo();
	}

	public void destroy() {
		delegate.destroy();
	}

	private class ContextPathRequest extends HttpServletRequestWrapper {
		ContextPathRequest(HttpServletRequest request) {
			super(request);
		}

		@Override
		public String getContextPath() {
			// For example, "/app" plus "/ctx" gives "/app/ctx".
			return super.getContextPath() + contextPath;
		}

		@Override
		public String getServletPath() {
			String servletPath = super.getServletPath();
			// Strips only at a segment boundary: with "/ctx", "/ctx/x" gives "/x" and "/ctx" gives
			// "", while "/ctxa" stays as it is.
			if (servletPath.startsWith(contextPath + "/") || servletPath.equals(contextPath)) {
				return servletPath.substring(contextPath.length());
			}
			return servletPath;
		}

		@Override
		public RequestDispatcher getRequestDispatcher(String path) {
			// Absolute paths become module-relative, so "/views/a.jsp" becomes "/ctx/views/a.jsp".
			// Relative paths are left to the container.
			final RequestDispatcher dispatcher = super.getRequestDispatcher(path.startsWith("/") ? contextPath + path : path);
			if (dispatcher == null) {
				return null;
			}
			// The returned dispatcher unwraps the request first, so the target does not see the
			// changed paths of this wrapper.
			return new RequestDispatcher() {
				public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
					dispatcher.forward(containerRequest(request), response);
				}

				public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
					dispatcher.include(containerRequest(request), response);
				}
			};
		}
	}

	/** 容器的原始请求: 转发的目标路径不能再经过HttpService和本类的路径换算 */
	static ServletRequest containerRequest(ServletRequest request) {
		// Peels off every ServletRequestWrapper layer down to the container's request.
		while (request instanceof ServletRequestWrapper) {
			request = ((ServletRequestWrapper) request).getRequest();
		}
		return request;
	}
}
