/*
 * Tests ContextPathServletAdaptor, which hands a wrapped request to a target servlet so that the
 * module's alias counts as part of the context path. A mocked container request sits under an
 * HttpServletRequestWrapper, and seenBy captures the request the target receives.
 */
package com.ls.pf.base.framework.helper;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.Test;

public class ContextPathServletAdaptorTest {
	private final ServletResponse response = mock(ServletResponse.class);
	private final HttpServletRequest container = mock(HttpServletRequest.class);
	/** the request as the HttpService hands it on: a wrapper of the container's */
	private final HttpServletRequest request = new HttpServletRequestWrapper(container);

	private HttpServletRequest seenBy(String contextPath) throws Exception {
		Servlet target = mock(Servlet.class);
		final ServletRequest[] seen = new ServletRequest[1];
		// The answer stores service's first argument, the request as the adaptor rewrote it.
		doAnswer(i -> seen[0] = i.getArgument(0)).when(target).service(org.mockito.ArgumentMatchers.any(), org.mockito.ArgumentMatchers.any());
		new ContextPathServletAdaptor(target, contextPath).service(request, response);
		return (HttpServletRequest) seen[0];
	}

	@Test
	public void theDispatcherSeesModuleRelativePaths() throws Exception {
		when(container.getContextPath()).thenReturn("/app");
		when(container.getServletPath()).thenReturn("/hello");
		when(container.getPathInfo()).thenReturn("/greet");
		HttpServletRequest seen = seenBy("/hello");
		// The alias moves from servlet path to context path: /app plus /hello gives /app/hello and
		// an empty servlet path.
		assertEquals("/app/hello", seen.getContextPath());
		assertEquals("", seen.getServletPath());
		assertEquals("/greet", seen.getPathInfo());
	}

	@Test
	public void aJspAliasLosesOnlyTheContextPath() throws Exception {
		when(container.getServletPath()).thenReturn("/hello/views/a.jsp");
		assertEquals("/views/a.jsp", seenBy("/hello").getServletPath());
		when(container.getServletPath()).thenReturn("/helloworld/a.jsp");
		// Only a whole path segment is stripped: /helloworld begins with /hello as text but is
		// kept.
		assertEquals("/helloworld/a.jsp", seenBy("/hello").getServletPath());
	}

	@Test
	public void dispatchingIsWithinTheModuleWithTheContainersRequest() throws Exception {
		RequestDispatcher dispatcher = mock(RequestDispatcher.class);
		when(container.getRequestDispatcher("/hello/views/a.jsp")).thenReturn(dispatcher);
		HttpServletRequest seen = seenBy("/hello");
		seen.getRequestDispatcher("/views/a.jsp").forward(seen, response);
		// The module-relative path is resolved on the container with the alias prefixed, and the
		// forward gets the container's request, not the wrapper.
		verify(dispatcher).forward(container, response);
	}
}
