/*
 * Creates the Spring context for each bundle that the Gemini Blueprint extender finds to be
 * Spring-powered, and returns a FrameWorkApplicationContext built from the discovered
 * configuration locations. Before the context is built, updateFragments looks for Equinox
 * fragments whose host is this bundle while the host reports no fragments. It updates each such
 * fragment and then polls briefly until the host lists fragments. A fragment's host is read
 * through reflection on the private hosts field of BundleFragment, and that Field is cached
 * statically.
 */
package com.ls.pf.base.framework;

import java.lang.reflect.Field;

import org.eclipse.gemini.blueprint.context.DelegatedExecutionOsgiBundleApplicationContext;
import org.eclipse.gemini.blueprint.extender.support.ApplicationContextConfiguration;
import org.eclipse.gemini.blueprint.extender.support.DefaultOsgiApplicationContextCreator;
import org.eclipse.gemini.blueprint.extender.support.scanning.ConfigurationScanner;
import org.eclipse.gemini.blueprint.extender.support.scanning.DefaultConfigurationScanner;
import org.eclipse.gemini.blueprint.util.OsgiStringUtils;
import org.eclipse.osgi.framework.internal.core.BundleFragment;
import org.eclipse.osgi.framework.internal.core.BundleHost;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

/**
 * bundle 额外连编和上下文发现机制
 *
 */
public class FrameworkContextCreator extends DefaultOsgiApplicationContextCreator {
  /**
   * Logs under the superclass's logger category.
   */
  private static final Logger log = LoggerFactory.getLogger(DefaultOsgiApplicationContextCreator.class);

  private ConfigurationScanner configurationScanner = new DefaultConfigurationScanner();
  
  /**
   * Shared by all instances and looked up once; if the lookup fails it stays null, and the next
   * call tries again.
   */
  private static  Field hostsField;
  
/**
 * 获取Bundle fragment host
 * @param bundle
 * @return
 */
 public BundleHost getFragmentHost(Bundle bundle){
	if (hostsField==null){
	 try{
		hostsField=BundleFragment.class.getDeclaredField("hosts");
		hostsField.setAccessible(true);
	 }catch(Exception e){
		e.printStackTrace();
	 }
	}
	BundleHost[] hosts=null;
	try{
	  // For a failed reflective read, the exception is printed and null is returned.
	  hosts=(BundleHost[])hostsField.get(bundle);
	}catch(Exception e){
		e.printStackTrace();
	}
	if (hosts!=null){
		// When a fragment has several hosts, only the first is used.
		return hosts[0];
	}
	return null;
}
  
  
  @Override
  public DelegatedExecutionOsgiBundleApplicationContext createApplicationContext(BundleContext bundleContext) throws Exception {
      Bundle bundle = bundleContext.getBundle();
      ApplicationContextConfiguration config = new ApplicationContextConfiguration(bundle, configurationScanner);

      if (log.isTraceEnabled())
          log.trace("Created configuration " + config + " for bundle " + OsgiStringUtils.nullSafeNameAndSymName(bundle));

      // Bundles without Spring configuration get no context.
      if (!config.isSpringPoweredBundle())
          return null;
      /**
       * 更新关连片段bundleid
       */
      updateFragments(bundleContext,bundle);
      
      log.info("Discovered configurations " + ObjectUtils.nullSafeToString(config.getConfigurationLocations()) + " in bundle ["
              + OsgiStringUtils.nullSafeNameAndSymName(bundle) + "]");

      DelegatedExecutionOsgiBundleApplicationContext applicationContext =new FrameWorkApplicationContext( config.getConfigurationLocations());
      applicationContext.setBundleContext(bundleContext);
      applicationContext.setPublishContextAsService(config.isPublishContextAsService());

      return applicationContext;
  }
 
  private void updateFragments(BundleContext bundleContext,Bundle bundle) throws BundleException{
    // Only Equinox host bundles are handled; any other bundle is left as it is.
    if (bundle instanceof BundleHost){
      int fragmentCount=0;	    	  
      BundleHost hostBundle=(BundleHost)bundle;
      for (Bundle b:bundleContext.getBundles()){
          if (b instanceof BundleFragment){
          	BundleHost host=getFragmentHost(b);
        	  // Hosts are matched by bundle id, and a fragment is updated only while the host
        	  // still reports no fragments.
        	  if (host!=null&&host.getBundleId()==bundle.getBundleId()){
        		  if (host.getFragments()==null){
        			fragmentCount++;
        			System.out.println("---- Update Fragment  "+b.getSymbolicName()+" !!!!");  
      			    b.update();
        		  }
        	  }        	  
          }
      }//end for
      if (fragmentCount>0){
        //等待fragmentCount
	      for(int i=0;i<1000&&(hostBundle.getFragments()==null);i++){
       			try{
    		      Thread.sleep(10);
    		    }catch(Exception e){
    		    }
		  }
      }
    }  
  }
  
  }
