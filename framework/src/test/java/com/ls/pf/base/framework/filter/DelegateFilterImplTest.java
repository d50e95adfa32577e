/*
 * Tests DelegateFilterImpl, the singleton that runs registered bundles' filters before the
 * container's own chain. Each bundle's BaseFilter list is registered under a mocked Bundle whose
 * Order-Num header sets its place. Recording filters log name and init count to a shared static
 * list. Because the delegate is a singleton and the list static, each test's bundles, delegate
 * registration and calls are removed afterwards.
 */
package com.ls.pf.base.framework.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ls.pf.base.framework.config.BaseFilter;
import com.ls.pf.base.kernel.bootstrap.OsgiDelegateFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class DelegateFilterImplTest {
	/**
	 * Static because Recording is created from its class by the delegate, so the test cannot hand
	 * it a list.
	 */
	static final List<String> calls = new ArrayList<String>();

	/** records "name#inits" and continues the chain */
	public static class Recording implements Filter {
		private String name;
		private int inits;

		public void init(FilterConfig config) {
			// An empty parameter list logs none; otherwise the name parameter is logged.
			name = Collections.list(config.getInitParameterNames()).isEmpty() ? "none" : config.getInitParameter("name");
			// The count turns a second initialisation into #2, so the logs show whether each
			// filter is initialised once.
			inits++;
		}

		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			calls.add(name + "#" + inits);
			chain.doFilter(request, response);
		}

		public void destroy() {
		}
	}

	private final DelegateFilterImpl delegate = DelegateFilterImpl.getInstance();
	private final List<Bundle> bundles = new ArrayList<Bundle>();
	private final HttpServletResponse response = mock(HttpServletResponse.class);
	private final FilterChain container = mock(FilterChain.class);

	@After
	public void unregister() {
		for (Bundle bundle : bundles) {
			delegate.unregisterFiltersByBundle(bundle);
		}
		// Detaching the delegate keeps it out of later tests that use an OsgiDelegateFilter with
		// no delegate.
		OsgiDelegateFilter.unregisterFilterDelegate(delegate);
		calls.clear();
	}

	private void register(String name, String orderNum, BaseFilter... filters) {
		Bundle bundle = mock(Bundle.class);
		when(bundle.getSymbolicName()).thenReturn(name);
		Hashtable<String, String> headers = new Hashtable<String, String>();
		// A null order leaves the header out; that bundle is expected to sort between 50 and 200.
		if (orderNum != null) {
			headers.put("Order-Num", orderNum);
		}
		when(bundle.getHeaders()).thenReturn(headers);
		bundles.add(bundle);
		delegate.registerFiltersForBundle(bundle, Arrays.asList(filters));
	}

	private static BaseFilter filter(String name, String... patterns) {
		BaseFilter filter = new BaseFilter();
		filter.setFilterClass(Recording.class);
		Properties params = new Properties();
		params.setProperty("name", name);
		filter.setInitParams(params);
		// Filters without patterns get none set, and the tests expect them to run for any request.
		if (patterns.length > 0) {
			filter.setUrlPatterns(new LinkedHashSet<String>(Arrays.asList(patterns)));
		}
		return filter;
	}

	private static HttpServletRequest request(String uri) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		final Map<String, Object> attributes = new HashMap<String, Object>();
		when(request.getRequestURI()).thenReturn(uri);
		// Attributes live in a real map, so what the delegate sets and removes on the request can
		// be read back.
		when(request.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(request).setAttribute(anyString(), any());
		doAnswer(i -> attributes.remove(i.getArgument(0))).when(request).removeAttribute(anyString());
		return request;
	}

	@Test
	public void bundlesRunInOrderNumOrderThroughTheContainerFilter() throws Exception {
		register("late", "200", filter("late"));
		register("default", null, filter("default"));
		register("early", "50", filter("early"), filter("early2"));
		OsgiDelegateFilter.registerFilterDelegate(delegate);
		OsgiDelegateFilter osgiDelegateFilter = new OsgiDelegateFilter();
		osgiDelegateFilter.init(mock(FilterConfig.class));
		HttpServletRequest request = request("/ctx/a");

		osgiDelegateFilter.doFilter(request, response, container);

		// Early (50), then default (no header), then late (200); early's two filters keep their
		// list order.
		assertEquals(Arrays.asList("early#1", "early2#1", "default#1", "late#1"), calls);
		verify(container).doFilter(request, response);
		// The chain attribute the delegate puts on the request is expected to be gone once the
		// request leaves it.
		assertNull(request.getAttribute(DelegateFilterImpl.WRAP_FILTER_CHAIN));
	}

	@Test
	public void unmatchedFiltersAreSkippedAndEachIsInitialisedOnce() throws Exception {
		register("web", null, filter("jsp", "*.jsp"), filter("module", "/ctx/*"));
		delegate.doFilter(request("/ctx/a.html"), response, container);
		delegate.doFilter(request("/ctx/b.jsp"), response, container);
		delegate.doFilter(request("/other/c.html"), response, container);
		assertEquals(Arrays.asList("module#1", "jsp#1", "module#1"), calls);
	}

	@Test
	public void aFilterWithoutInitParametersListsNone() throws Exception {
		BaseFilter bare = filter("bare");
		bare.setInitParams(null);
		register("bare", null, bare);
		delegate.doFilter(request("/ctx/a"), response, container);
		assertEquals(Arrays.asList("none#1"), calls);
	}

	@Test
	public void withoutFiltersTheContainerChainRuns() throws Exception {
		register("gone", null, filter("gone"));
		delegate.unregisterFiltersByBundle(bundles.get(0));
		HttpServletRequest request = request("/ctx/a");
		delegate.doFilter(request, response, container);
		// no delegate registered with the container's filter
		new OsgiDelegateFilter().doFilter(request, response, container);
		assertTrue(calls.isEmpty());
		// Both the delegate with no filters and OsgiDelegateFilter with no delegate pass the
		// request straight on.
		verify(container, org.mockito.Mockito.times(2)).doFilter(request, response);
	}
}
