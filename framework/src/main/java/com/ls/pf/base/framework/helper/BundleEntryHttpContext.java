/*
 * HttpContext that serves a module's resources from bundle entries under its web root. The bridge
 * passes an empty name for resources under an extension alias. To handle that, handleSecurity
 * records, per thread, the path requested inside the module and its MIME type, and getResource and
 * getMimeType use that record for an empty or "/" name.
 */
package com.ls.pf.base.framework.helper;

import com.ls.pf.base.framework.listener.BundleConfigManager;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;

/**
 * 从bundle的web根目录(bundlePath)下取资源的HttpContext
 */
public class BundleEntryHttpContext implements HttpContext {
	private Bundle bundle;
	private String bundlePath;
	/**
	 * The bridge's HttpService gives a resource registered under an extension alias ("/ctx/*.js") an
	 * empty name; the name is then the requested path within the module, seen in handleSecurity.
	 */
	private final ThreadLocal<String[]> requested = new ThreadLocal<String[]>();

	public BundleEntryHttpContext(Bundle bundle, String bundlePath) {
		this.bundle = bundle;
		// A null or "/" root becomes "", so names join as "" + "/a.js".
		this.bundlePath = (bundlePath == null || bundlePath.equals("/")) ? "" : bundlePath;
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The path within the web app, for example "/ctx/js/a.js" for URI "/app/ctx/js/a.js" under
		// context "/app".
		String path = request.getRequestURI().substring(request.getContextPath().length());
		String contextPath = BundleConfigManager.getContextPath(bundle);
		// Only requests below this bundle's context path are recorded; "/ctx/js/a.js" records
		// "/js/a.js" and the MIME type of the full path. Other requests clear the thread's
		// previous record, because the thread serves later requests too.
		if (path.startsWith(contextPath + "/")) {
			requested.set(new String[] { path.substring(contextPath.length()), request.getServletContext().getMimeType(path) });
		} else {
			requested.remove();
		}
		// Every request is allowed through.
		return true;
	}

	public URL getResource(String name) {
		if ((name.length() == 0 || name.equals("/")) && requested.get() != null) {
			name = requested.get()[0];
		}
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		// For example, bundlePath "/web" and name "js/a.js" give the entry "/web/js/a.js".
		return bundle.getEntry(bundlePath + name);
	}

	public String getMimeType(String name) {
		// Any other name gets null.
		return (name.length() == 0 || name.equals("/")) && requested.get() != null ? requested.get()[1] : null;
	}
}
