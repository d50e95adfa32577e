/*
 * A bundle activator that starts the framework. It first registers a console CommandProvider.
 * Unless a ContextLoader service is already registered, it then adds BundleConfigManager and
 * TaglibListener as bundle listeners, starts the Gemini Blueprint namespace handlers, extender
 * configuration and context loader, and registers the delegate filter with OsgiDelegateFilter.
 * stop removes the listeners and stops the extender parts in reverse start order. Errors during
 * start are logged and printed rather than thrown, so the bundle still starts.
 */
package com.ls.pf.base.framework;

import com.ls.pf.base.framework.command.FrameworkCommandProvider;
import com.ls.pf.base.framework.filter.DelegateFilterImpl;
import com.ls.pf.base.framework.listener.BundleConfigManager;
import com.ls.pf.base.framework.listener.TaglibListener;
import com.ls.pf.base.kernel.bootstrap.OsgiDelegateFilter;

import java.util.Hashtable;

import org.eclipse.gemini.blueprint.blueprint.container.support.BlueprintContainerServicePublisher;
import org.eclipse.gemini.blueprint.extender.internal.activator.ContextLoaderListener;
import org.eclipse.gemini.blueprint.extender.internal.activator.NamespaceHandlerActivator;
import org.eclipse.gemini.blueprint.extender.internal.support.ExtenderConfiguration;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加获上下文
 * 
 */
public class FrameworkContextLoaderListener implements BundleActivator {
	private ContextLoaderListener contextLoaderListener;
	private ExtenderConfiguration extenderConfiguration;
	private NamespaceHandlerActivator namespaceHandlerActivator;

	private BundleConfigManager configManager;
	private TaglibListener tagListener;
	
	/**
	 * Logs under the BlueprintContainerServicePublisher category.
	 */
	private static final Logger log = LoggerFactory	.getLogger(BlueprintContainerServicePublisher.class);

	public void start(BundleContext context) throws Exception {
		try{
		System.out.println("start BundleContext context");
		FrameworkCommandProvider p = new FrameworkCommandProvider(context);
		// register the provider as a console command
		Hashtable<String, String> props = new Hashtable<String, String>();
		// Tags the command provider with this bundle's symbolic name.
		props.put("bundleName", context.getBundle().getSymbolicName());
		
		context.registerService(CommandProvider.class.getName(), p, props);
		
	    ServiceReference ref=context.getServiceReference("com.sgcc.uap.kernel.context.ContextLoader");
	    // If that service is present, only the console command is added and nothing below runs;
	    // stop then finds every field null and does nothing.
	    if (ref!=null) return;//若系统已经启动忽略
	    // A failure setting up BundleConfigManager is ignored and the remaining startup continues.
	    try{
	        configManager = BundleConfigManager.getInstance();
	        configManager.init(context);
	        context.addBundleListener(configManager);
	    }catch(Exception e){
	    }
	    tagListener=new TaglibListener();
        context.addBundleListener(tagListener);
        // Started in the order namespace handlers, extender configuration, context loader; stop
        // shuts them down in the opposite order.
        namespaceHandlerActivator = new NamespaceHandlerActivator();
        namespaceHandlerActivator.start(context);
        extenderConfiguration = new ExtenderConfiguration();
        extenderConfiguration.start(context);
        contextLoaderListener = new ContextLoaderListener(extenderConfiguration);
        contextLoaderListener.start(context); 
		
		// The filter delegate is registered only after the extender parts have started.
		OsgiDelegateFilter.registerFilterDelegate(DelegateFilterImpl.getInstance());
		}catch(Exception e){
			log.error("Error while start!", e);
			e.printStackTrace();
		}
	}

	public void stop(BundleContext context) throws Exception {
		System.out.println("stop BundleContext context");
		if (configManager!=null){
			context.removeBundleListener(configManager);
			configManager.destroy();
		}
		if (tagListener!=null){
			context.removeBundleListener(tagListener);
	    }
		// contextLoaderListener is assigned after the other two extender fields, so when it is
		// set, all three are set.
		if (contextLoaderListener!=null){
			contextLoaderListener.stop(context);
			extenderConfiguration.stop(context);
			namespaceHandlerActivator.stop(context);
			OsgiDelegateFilter.unregisterFilterDelegate(DelegateFilterImpl.getInstance());
		}
	}

}
