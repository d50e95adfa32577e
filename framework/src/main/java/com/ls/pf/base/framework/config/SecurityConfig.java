/*
 * Security settings for one bundle: lists of unprotected, HTTP-only and HTTPS-only paths. When
 * Spring passes in the application context, the bean finds its owning OSGi bundle and works out
 * the bundle's web context path. It then registers itself in a static map shared across bundles
 * and bumps a version counter.
 */
package com.ls.pf.base.framework.config;

import com.ls.pf.base.framework.config.deploy.BundleConfig;
import com.ls.pf.base.framework.listener.BundleConfigManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.Bundle;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SecurityConfig implements ApplicationContextAware,BeanNameAware {

	private String scope = "bundle";
	
	private List<String> unprotectedPath = null;
	
	private List<String> forceHttpPath = null;
	
	private List<String> forceHttpsPath = null;
	
	private ApplicationContext context;
	
	private Bundle bundle;
	
	private String bundleName;
	
	private String bundleContextPath;

	public List<String> getForceHttpPath() {
		return forceHttpPath;
	}

	public void setForceHttpPath(List<String> forceHttpPath) {
		this.forceHttpPath = forceHttpPath;
	}

	public List<String> getForceHttpsPath() {
		return forceHttpsPath;
	}

	public void setForceHttpsPath(List<String> forceHttpsPath) {
		this.forceHttpsPath = forceHttpsPath;
	}

	public List<String> getUnprotectedPath() {
		return unprotectedPath;
	}

	public void setUnprotectedPath(List<String> unprotectedPath) {
		this.unprotectedPath = unprotectedPath;
	}

	
	public String getBundleContextPath() {
		return bundleContextPath;
	}
	
	/**
	 * Incremented after each successful registration. A caller that compares a saved value with
	 * getDataVersion can tell whether any registration happened since.
	 */
	private static AtomicInteger dataVersion = new AtomicInteger(0); 
	
	private String beanName;
	
	public static int getDataVersion(){
		return dataVersion.get();
	}
	
	/**
	 * Keyed "beanName@bundleSymbolicName". A second registration under the same key replaces the
	 * first.
	 */
	private static final Map<String,SecurityConfig> registerMap = new ConcurrentHashMap<String,SecurityConfig>();
	
	public static Map<String,SecurityConfig> getRegisterMap(){
		return registerMap;
	}

	@Override
	public void setApplicationContext(ApplicationContext context)
			throws BeansException {
		this.context = context;
		
		// Spring calls setBeanName before this method, so beanName is set by the time the key is
		// built. Any failure, such as a context with no getBundle method, is swallowed. That
		// leaves the bean unregistered, possibly with bundle null and no context path.
		try {
			// OSGi application contexts expose their bundle through getBundle()
			Method method = this.context.getClass().getMethod("getBundle");
			bundle = (Bundle)method.invoke(this.context);
			
			BundleConfig bundleConfig = BundleConfigManager.getBundleConfig(getBundle());
			// The context path comes from the bundle's deployment config when one is available.
			// Otherwise it defaults to "/" plus the symbolic name, for example "/orders".
			if ( bundleConfig != null && bundleConfig.isAvailable()){
				bundleContextPath = bundleConfig.getWebConfig().getContextPath();
			}else{
				bundleContextPath = "/"+getBundle().getSymbolicName();
			}
			bundleName = bundle.getSymbolicName();
			registerMap.put(beanName+"@"+bundleName, this);
			dataVersion.incrementAndGet();
		} catch (Exception e) {

		} 
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public ApplicationContext getContext() {
		return context;
	}

	public void setContext(ApplicationContext context) {
		this.context = context;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public String getBundleName() {
		return bundleName;
	}

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}
	
	public void setBeanName(String beanname){
		this.beanName = beanname;
	}
}
