/*
 * Holds a bundle's web mapping: the context path, the root folder of its web files, and the URL
 * patterns sent to the servlet or served as static resources. createBundleWebConfig fills defaults
 * from the bundle, then each non-blank child of the web element replaces one of them.
 */
package com.ls.pf.base.framework.config.deploy;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.osgi.framework.Bundle;

public class BundleWebConfig {
	private String contextPath ; //虚拟路径
	private String webRoot ; //web根路径
	private String[] servletExtensions ; //由servlet处理的动态请求
	private String[] resourceExtensions ; //由resource处理的静态资源
	
	public static BundleWebConfig createBundleWebConfig(Element node, Bundle bundle) {
		BundleWebConfig config = new BundleWebConfig() ;
		config.contextPath = "/" + bundle.getSymbolicName(); //默认的上下文路径为bundle名
		config.servletExtensions = new String[]{"/*"} ;
		config.resourceExtensions = new String[]{"/*.css","/*.js"} ;
		config.webRoot = "/face" ; //默认的源文件根路径
		
		List<Element> elements = node.elements();
		for(Iterator<Element> it = elements.iterator();it.hasNext();) {
			Element el = it.next() ;
			// Names are compared ignoring case; unknown children are skipped and blank text keeps
			// the default.
			String name = el.getName().trim() ;
			
			if(name.equalsIgnoreCase("context-path")){
				if(el.getTextTrim().length()>0) {
					config.setContextPath(el.getTextTrim()) ;
				}
			}else if(name.equalsIgnoreCase("web-root")) {
				if(el.getTextTrim().length()>0) {
					config.setWebRoot(el.getTextTrim()) ;
				}
			}else if(name.equalsIgnoreCase("servlet-extensions")) {
				if(el.getTextTrim().length()>0) {
					config.setServletExtensions(el.getTextTrim().split(",")) ;
				}
			}else if(name.equalsIgnoreCase("resource-extensions")) {
				if(el.getTextTrim().length()>0) {
					config.setResourceExtensions(el.getTextTrim().split(",")) ;
				}
			}
		}
		return config ;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}


	public String getContextPath() {
		return contextPath;
	}


	public void setWebRoot(String webRoot) {
		this.webRoot = webRoot;
	}


	public String getWebRoot() {
		return webRoot;
	}


	public void setServletExtensions(String[] servletExtensions) {
		this.servletExtensions = servletExtensions;
	}


	public String[] getServletExtensions() {
		return servletExtensions;
	}


	public void setResourceExtensions(String[] resourceExtensions) {
		this.resourceExtensions = resourceExtensions;
	}


	public String[] getResourceExtensions() {
		return resourceExtensions;
	}
}
