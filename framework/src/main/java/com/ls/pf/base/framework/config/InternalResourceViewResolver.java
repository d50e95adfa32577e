/*
 * Builds views the same way as Spring's resolver, then collapses repeated slashes in the URL path.
 */
package com.ls.pf.base.framework.config;

import org.springframework.web.servlet.view.AbstractUrlBasedView;

public class InternalResourceViewResolver extends
		org.springframework.web.servlet.view.InternalResourceViewResolver {

	@Override
	protected AbstractUrlBasedView buildView(String viewName) throws Exception {
		AbstractUrlBasedView view = super.buildView(viewName);

		if (view != null) {
			String url = view.getUrl();
			if (url.indexOf("//") >= 0) {
				// collapse repeated slashes in the path, leaving the query string untouched
				int pos = url.indexOf("?");

				// Example: "/WEB-INF//jsp/a.jsp?u=a//b" becomes "/WEB-INF/jsp/a.jsp?u=a//b". A "?"
				// at index 0 is not treated as the start of a query, so the whole URL is
				// collapsed.
				if (pos > 0) {
					url = url.substring(0, pos).replaceAll("/+", "/")
							+ url.substring(pos);
				} else {
					url = url.replaceAll("/+", "/");
				}

				view.setUrl(url);
			}

		}

		return view;
	}
}
