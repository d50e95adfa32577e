/*
 * Builds views with a prefix holding a doubled slash. Runs of slashes are expected to collapse to
 * one up to the query string, while slashes after ? stay as they are.
 */
package com.ls.pf.base.framework.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InternalResourceViewResolverTest {
	private String url(String viewName) throws Exception {
		InternalResourceViewResolver resolver = new InternalResourceViewResolver();
		resolver.setPrefix("/WEB-INF//jsp/");
		resolver.setSuffix(".jsp");
		return resolver.buildView(viewName).getUrl();
	}

	@Test
	public void repeatedSlashesCollapseBeforeTheQueryOnly() throws Exception {
		assertEquals("/WEB-INF/jsp/a/b.jsp", url("//a///b"));
		assertEquals("/WEB-INF/jsp/a?x=//y.jsp", url("/a?x=//y"));
	}
}
