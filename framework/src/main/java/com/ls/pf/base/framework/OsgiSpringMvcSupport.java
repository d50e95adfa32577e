/*
 * Opens a SpringMVCServiceTracker over the bean's application context once properties are set,
 * unless the context's class is the one named by UAP_APPLICATION_CONTEXT, and closes it in
 * destroy. The context must be a FrameWorkApplicationContext, or the cast fails and
 * afterPropertiesSet rethrows it wrapped in a RuntimeException.
 */
package com.ls.pf.base.framework;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 用于配置Spring MVC.
 *  
 */
public class OsgiSpringMvcSupport implements ApplicationContextAware,
		InitializingBean {

	private final static String UAP_APPLICATION_CONTEXT = "com.sgcc.uap.kernel.spring.support.ModuleXMLWebApplicationContext";

	private String contextConfigLocation;
	private String pathSpec;
	private String jspPattern;
	private ApplicationContext applicationContext;

	public void setJspPattern(String jspPattern) {
		this.jspPattern = jspPattern;
	}

	public String getContextConfigLocation() {
		return contextConfigLocation;
	}

	public String getPathSpec() {
		return pathSpec;
	}

	public void setPathSpec(String pathSpec) {
		this.pathSpec = pathSpec;
	}

	public void setContextConfigLocation(String contextConfigLocation) {
		this.contextConfigLocation = contextConfigLocation;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		try {
			this.initSpringMVC();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 跟Spring结合
	private SpringMVCServiceTracker tracker;

	/**
	 * Relies on Spring calling setApplicationContext before afterPropertiesSet, so
	 * applicationContext is already set here.
	 */
	public final void initSpringMVC() throws Exception {
		try {
			if (!applicationContext.getClass().getName()
					.equals(UAP_APPLICATION_CONTEXT)) {
				this.tracker = new SpringMVCServiceTracker(
						(FrameWorkApplicationContext) applicationContext,
						null);
				this.tracker.open();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * tracker stays null when the context was the excluded class or opening failed, so closing is
	 * skipped.
	 */
	public final void destroy() throws Exception {
		if (this.tracker != null) {
			this.tracker.close();
		}
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext=applicationContext;
	}

}
