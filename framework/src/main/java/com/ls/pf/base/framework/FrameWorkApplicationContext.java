/*
 * An OSGi web application context for one bundle that adds framework-wide bean definitions to the
 * bundle's XML configuration and then scans the bundle for annotated classes. loadBeanDefinitions
 * resolves the bundle's BundleConfig to decide which framework files apply, then delegates to the
 * superclass for the bundle's own locations. postProcessBeanFactory runs
 * BundleBeanDefinitionScannerScanner over the bundle after the superclass step.
 */
package com.ls.pf.base.framework;

import com.ls.pf.base.framework.config.deploy.BundleConfig;
import com.ls.pf.base.framework.config.deploy.BundleType;
import com.ls.pf.base.framework.listener.BundleConfigManager;

import java.io.IOException;
import java.net.URL;

import org.eclipse.gemini.blueprint.io.OsgiBundleResource;
import org.eclipse.gemini.blueprint.util.BundleDelegatingClassLoader;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

public class FrameWorkApplicationContext  extends OsgiBundleXmlWebApplicationContext {

	public FrameWorkApplicationContext() {
		this((String[]) null);
	}

	public FrameWorkApplicationContext(String[] configLocations) {
		super(configLocations);
	}

	/**
	 * Load the bean definitions with the given XmlBeanDefinitionReader.
	 * <p>
	 * For available bundles the framework bundle's
	 * META-INF/framework-spring.xml is loaded first, and for web or full
	 * modules also META-INF/framework-face-spring.xml, before the bundle's
	 * own configuration locations.
	 * 
	 * @throws org.springframework.beans.BeansException
	 *             in case of bean registration errors
	 * @throws java.io.IOException
	 *             if the required XML document isn't found
	 */
	@Override
	protected void loadBeanDefinitions(XmlBeanDefinitionReader reader) throws BeansException, IOException {
		try {
		  // A config registered by BundleConfigManager is preferred; otherwise one is built from
		  // the bundle. A failure while building leaves it null, and the outer catch then skips
		  // the framework files.
		  BundleConfig config=BundleConfigManager.getBundleConfig(getBundle());
		  try{
			  if (config==null){
				  config=BundleConfig.createBundleConfig(getBundle());
			  }
		  }catch(Exception e){
		  }	
		  if (config.isAvailable()){
		  	// The framework files are read from the bundle that loaded
		  	// BundleDelegatingClassLoader, not from the bundle being configured.
		  	Bundle frameWorkBundle=FrameworkUtil.getBundle(BundleDelegatingClassLoader.class);
		  	URL  url=frameWorkBundle.getEntry("META-INF/framework-spring.xml");
		  	if (url!=null){
		  	  OsgiBundleResource res=new OsgiBundleResource(frameWorkBundle,"META-INF/framework-spring.xml");	 
		      reader.loadBeanDefinitions(res);		  
		  	}
		  	if (config.getType() == BundleType.WEBMODULE || BundleType.FULLMODULE == config.getType()) { 
		  		url=frameWorkBundle.getEntry("META-INF/framework-face-spring.xml");
		  		if (url!=null){
		  		 OsgiBundleResource face_res=new OsgiBundleResource(frameWorkBundle,"META-INF/framework-face-spring.xml");	 
			     reader.loadBeanDefinitions(face_res);		  
			  	}

		  	}
		  }
		} catch (Throwable e) {
		}
		 // Runs whether or not the framework files loaded, so the bundle's definitions are always
		 // registered after the framework's.
		 super.loadBeanDefinitions(reader);
	}
	
	@Override
	protected void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory){
	    super.postProcessBeanFactory(beanFactory);
	    // Adds the bundle's annotated classes as bean definitions; the cast requires a bean
	    // factory that is also a BeanDefinitionRegistry.
	    new BundleBeanDefinitionScannerScanner((BeanDefinitionRegistry) beanFactory, getBundle()).scan();
	}


}
