/*
 * Holds one servlet's name, class, init parameters and mappings, and creates the servlet instance
 * lazily. The instance passed to setServletBean and the one built by getServlet share the same
 * servletBean field.
 */
package com.ls.pf.base.framework.config;

import java.util.Properties;
import java.util.Set;

import javax.servlet.Servlet;

public class BaseServlet {
	
	private String servletName = null;
	
	private Class servletClass = null;
	
	private Properties initParams = null;
	
	private Set<String> servletMapping = null;

	
	private Servlet servletBean = null;
	
	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	public String getServletName() {
		return servletName;
	}

	public void setServletClass(Class servletClass) {
		this.servletClass = servletClass;
	}

	public Class getServletClass() {
		return servletClass;
	}

	public void setInitParams(Properties initParams) {
		this.initParams = initParams;
	}

	public Properties getInitParams() {
		return initParams;
	}

	public void setServletMapping(Set<String> servletMapping) {
		this.servletMapping = servletMapping;
	}

	public Set<String> getServletMapping() {
		return servletMapping;
	}

	/**
	 * The first call creates servletClass through its no-argument constructor unless a bean was
	 * already set. If that fails, it prints the stack trace and returns null, and the next call
	 * tries again.
	 */
	public Servlet getServlet(){
		
		if ( getServletBean() == null )
			try {
				setServletBean((Servlet)servletClass.newInstance());
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		return getServletBean();
	}

	public void setServletBean(Servlet servletBean) {
		this.servletBean = servletBean;
	}

	public Servlet getServletBean() {
		return servletBean;
	}
}
