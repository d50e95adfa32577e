package com.ls.pf.base.framework.helper;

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

	public BundleEntryHttpContext(Bundle bundle, String bundlePath) {
		this.bundle = bundle;
		this.bundlePath = (bundlePath == null || bundlePath.equals("/")) ? "" : bundlePath;
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return true;
	}

	public URL getResource(String name) {
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		return bundle.getEntry(bundlePath + name);
	}

	public String getMimeType(String name) {
		return null;
	}
}
