/*
 * Blueprint bundle application context that also serves as a Spring WebApplicationContext. Its
 * ServletContext comes from a ServletConfig set after construction.
 */
package com.ls.pf.base.framework;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.eclipse.gemini.blueprint.context.support.OsgiBundleXmlApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * 同时是Spring WebApplicationContext的OSGi bundle上下文, ServletContext来自分发Servlet的配置
 */
public class OsgiBundleXmlWebApplicationContext extends OsgiBundleXmlApplicationContext implements WebApplicationContext {
	private ServletConfig servletConfig;

	public OsgiBundleXmlWebApplicationContext(String[] configLocations) {
		super(configLocations);
	}

	public void setServletConfig(ServletConfig servletConfig) {
		this.servletConfig = servletConfig;
	}

	public ServletContext getServletContext() {
		// Null until setServletConfig has been called, so anything that needs the servlet context
		// must come after that call.
		return servletConfig == null ? null : servletConfig.getServletContext();
	}
}
