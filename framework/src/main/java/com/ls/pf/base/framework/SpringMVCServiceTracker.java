/*
 * Tracks HttpService instances and, for each one, publishes one bundle's web content under a
 * single context path. It registers static resources, a JSP servlet and a Spring DispatcherServlet
 * bound to the bundle's application context, plus any BaseServlet, BaseFilter and
 * HttpSessionListener beans that context holds. The constructor fixes the context path and web
 * root once. addingService records every HttpService alias it registers in aliasSet, so that
 * removedService can unregister exactly those aliases and then drop the bundle's filters and
 * session listeners. open starts tracking with trackAllServices set to false.
 */
package com.ls.pf.base.framework;

import com.ls.pf.base.framework.config.BaseFilter;
import com.ls.pf.base.framework.config.BaseServlet;
import com.ls.pf.base.framework.config.deploy.BundleConfig;
import com.ls.pf.base.framework.filter.DelegateFilterImpl;
import com.ls.pf.base.framework.helper.BundleEntryHttpContext;
import com.ls.pf.base.framework.helper.ContextPathServletAdaptor;
import com.ls.pf.base.framework.listener.BundleConfigManager;
import com.ls.pf.base.kernel.bootstrap.DelegateSessionListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.gemini.blueprint.blueprint.container.support.BlueprintContainerServicePublisher;
import org.eclipse.osgi.framework.internal.core.BundleHost;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class SpringMVCServiceTracker extends ServiceTracker {

    /**
     * File-name pattern passed to Bundle.findEntries when scanning fragments for JSPs.
     */
    static final String JSP_PATTERN = "*.jsp";
    static final String JSP_PATTERN_PATH = "/*.jsp";

    private final static Logger logger = LoggerFactory.getLogger(BlueprintContainerServicePublisher.class); //$NON-NLS-1$


    /**
     * Default web root inside the bundle; the bundle config's web root replaces it when the
     * constructor finds an available config.
     */
    private String BUNDLE_FACE_PATH = "/face";

    private BundleContext context;

    private String bundleFace = BUNDLE_FACE_PATH;

    private String bundleContextPath;

    /**
     * Every alias addingService registers; removedService iterates it to unregister, and the set
     * keeps a repeated alias only once.
     */
    private Set<String> aliasSet;

    private FrameWorkApplicationContext applicationContext;

    /**
     * Filled only by registerFragmentJsps, one alias per fragment JSP; these aliases are kept
     * apart from aliasSet.
     */
    private List<String> fragmentJspPaths;

    /**
     * Starts empty so removedService can always pass it to DelegateSessionListener, even when the
     * context has no listener beans.
     */
    private List<HttpSessionListener> sessionListenerList = new ArrayList<HttpSessionListener>();

    public String getBundleFace() {
        return bundleFace;
    }

    public void setBundleFace(String bundleFace) {
        this.bundleFace = bundleFace;
    }

    /**
     * Builds a new JSP servlet on each call, serving from the given bundle under the given web
     * root.
     */
    private static Servlet newJspServlet(
            Bundle bundle,
            String bundleFace) {


        return new FrameworkJspServlet(bundle, bundleFace);

    }

    /**
     * The context path is chosen in order: an explicit bundleWebContextPath wins; else an
     * available bundle config supplies both path and web root; else "/" plus the symbolic name,
     * e.g. bundle "a.web" gives "/a.web". Services are tracked by HttpService class name with no
     * customizer.
     */
    public SpringMVCServiceTracker(FrameWorkApplicationContext applicationContext, String bundleWebContextPath) {
        super(applicationContext.getBundleContext(), HttpService.class.getName(), null);
        this.context = applicationContext.getBundleContext();
        this.applicationContext = applicationContext;
        aliasSet = new HashSet<String>();

        BundleConfig config = BundleConfigManager.getBundleConfig(context.getBundle());
        if (bundleWebContextPath == null) {
            if (config != null && config.isAvailable()) {
                bundleContextPath = config.getWebConfig().getContextPath();
                setBundleFace(config.getWebConfig().getWebRoot());
            } else {
                bundleContextPath = "/" + applicationContext.getBundle().getSymbolicName();
            }
        } else {
            bundleContextPath = bundleWebContextPath;
        }
    }

    /**
     * DispatcherServlet built on the bundle's existing context rather than creating its own; on
     * init it publishes that context as the servlet context's root web application context and
     * hands it the ServletConfig.
     */
    final class FrameworkDispatcherServlet extends DispatcherServlet {

        private static final long serialVersionUID = 1L;


        private FrameWorkApplicationContext applicationContext;

        public FrameworkDispatcherServlet(FrameWorkApplicationContext applicationContext) {
            super(applicationContext);

            this.applicationContext = applicationContext;
        }

        @Override
        public void init(ServletConfig config) throws ServletException {
            super.init(config);
            // Lets code that looks up the root WebApplicationContext through the servlet context
            // find this bundle's context.
            getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, applicationContext);
            applicationContext.setServletConfig(config);

        }

        @Override
        protected void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {
            super.doService(request, response);

        }

        @Override
        protected void initStrategies(ApplicationContext context) {
            super.initStrategies(context);

        }

        /**
         * Returns the supplied context as is, so no new web context is created or refreshed by the
         * servlet.
         */
        protected WebApplicationContext initWebApplicationContext() {
            return applicationContext;
        }

        /** The bundle's context is closed with the bundle, not when the HttpService goes away. */
        @Override
        public void destroy() {
        }

    }


    /**
     * Registers everything against the newly found HttpService. Any exception is printed, and the
     * service is still returned, so the tracker keeps it. Aliases registered before the failure
     * stay in aliasSet and are unregistered on removal.
     */
    public Object addingService(ServiceReference reference) {
        HttpService httpService = (HttpService) context
                .getService(reference);
        try {
            // One HttpContext, resolving names against the web root, is shared by resources, the
            // JSP servlet, the dispatcher and the custom servlets.
            final HttpContext commonContext = new BundleEntryHttpContext(
                    context.getBundle(), getBundleFace());
            BundleConfig config = BundleConfigManager.getBundleConfig(context.getBundle());
            if (config != null && config.isAvailable()) {
                for (String ext : config.getWebConfig().getResourceExtensions()) {
                    httpService.registerResources(bundleContextPath + ext, "/",
                            commonContext);
                    aliasSet.add(bundleContextPath + ext);
                }
            } else {
                // Without an available config, only JavaScript and CSS files are served as
                // resources.
                httpService.registerResources(bundleContextPath + "/*.js", "/",
                        commonContext);
                aliasSet.add(bundleContextPath + "/*.js");

                httpService.registerResources(bundleContextPath + "/*.css", "/",
                        commonContext);
                aliasSet.add(bundleContextPath + "/*.css");
            }

            Servlet adaptedJspServlet = new ContextPathServletAdaptor(
                    newJspServlet(context.getBundle(), getBundleFace()), bundleContextPath);
            // Register the internal JSP servlet
            httpService.registerServlet(bundleContextPath + JSP_PATTERN_PATH, adaptedJspServlet, null, commonContext);
            aliasSet.add(bundleContextPath + JSP_PATTERN_PATH);


            FrameworkDispatcherServlet dispatcherServlet = new FrameworkDispatcherServlet(applicationContext);

            Servlet adaptedActionServlet = new ContextPathServletAdaptor(dispatcherServlet, bundleContextPath);
            // Strategies are initialised with the bundle's context before the servlet is
            // registered.
            dispatcherServlet.initStrategies(applicationContext);
            Dictionary initparams = new Hashtable();
            // The dispatcher takes the bare context path as its alias, with empty init params.
            httpService.registerServlet(bundleContextPath, adaptedActionServlet, initparams, commonContext);
            aliasSet.add(bundleContextPath);


            //Register custom servlets
			 Map<String, BaseServlet> customServlets =applicationContext.getBeansOfType(BaseServlet.class);
            if(customServlets!=null &&customServlets.size()>0){
                for(Map.Entry<String,BaseServlet> entry:customServlets.entrySet() ){
                    BaseServlet customServlet = entry.getValue();
                    // Each custom servlet is wrapped once and registered under every mapping it
                    // declares, each mapping prefixed by the context path and given the bean's
                    // init params.
                    Servlet adaptedCustomServlet = new ContextPathServletAdaptor(customServlet.getServlet(),bundleContextPath);
                    Dictionary dic = customServlet.getInitParams();
                    for(String mapping:customServlet.getServletMapping()){
                        httpService.registerServlet(bundleContextPath+mapping,adaptedCustomServlet,dic,commonContext);
                        aliasSet.add(bundleContextPath+mapping);
                    }
                }
            }

            //Register custom filters
        	 Map<String, BaseFilter> customFilters =applicationContext.getBeansOfType(BaseFilter.class);
            if(customFilters!=null &&customFilters.size()>0){
                // Filters are not registered with HttpService; they go to the DelegateFilterImpl
                // singleton keyed by this bundle.
                DelegateFilterImpl.getInstance().registerFiltersForBundle(applicationContext.getBundle(),new ArrayList<BaseFilter>(customFilters.values()));
            }

            Map<String,HttpSessionListener> customListeners =  applicationContext.getBeansOfType(HttpSessionListener.class);
            if(customListeners!=null &&customListeners.size()>0){
                // Replaces the list so that removedService removes exactly the listeners added
                // here.
                sessionListenerList = new ArrayList<HttpSessionListener>();
                for(Map.Entry<String,HttpSessionListener> entry:customListeners.entrySet()){
                    sessionListenerList.add(entry.getValue());
                }
                // Listeners are added globally; removedService removes them again.
                DelegateSessionListener.addDelegateSessionListener(sessionListenerList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpService;
    }

    /**
     * Only for an Equinox BundleHost: each attached fragment is searched recursively under the web
     * root for JSPs. The web root prefix is stripped to form the alias, e.g. entry "/face/a/b.jsp"
     * becomes "/app/a/b.jsp". Each JSP gets its own host-bundle JSP servlet, but it is served
     * through the fragment's HttpContext.
     */
    private void registerFragmentJsps(HttpService httpService) throws ServletException, NamespaceException {
        Bundle bundle = context.getBundle();
        Bundle[] fragments = (bundle instanceof BundleHost) ? ((BundleHost) bundle).getFragments() : null;


        if (fragments != null) {
            fragmentJspPaths = new ArrayList<String>();
            for (Bundle fragment : fragments) {
                HttpContext httpContext =
                        new BundleEntryHttpContext(fragment, getBundleFace());

                for (Enumeration entryPaths =
                     fragment.findEntries(getBundleFace(),
                             JSP_PATTERN, true);
                     entryPaths != null && entryPaths.hasMoreElements(); ) {

                    String path =
                            ((URL) entryPaths.nextElement()).getPath();
                    String registerPath = path.substring(getBundleFace().length());
                    Servlet adaptedJspServlet = new ContextPathServletAdaptor(
                            newJspServlet(context.getBundle(), getBundleFace()), bundleContextPath);
                    httpService.registerServlet(bundleContextPath + registerPath, adaptedJspServlet, null,
                            httpContext);
                    fragmentJspPaths.add(bundleContextPath + registerPath);
                }
            }

        }
    }


    /**
     * Unregisters each recorded alias, then the bundle's filters and session listeners, and only
     * then lets the superclass release the service.
     */
    public void removedService(ServiceReference reference, Object service) {
        logger.debug("removedService(ServiceReference reference, Object service)");
        HttpService httpService = (HttpService) service;
        for (String alias : aliasSet) {
            httpService.unregister(alias);
        }
        DelegateFilterImpl.getInstance().unregisterFiltersByBundle(applicationContext.getBundle());
        DelegateSessionListener.removeDelegateSessionListener(sessionListenerList);
        super.removedService(reference, service);
    }

    public void open() {
        super.open(false);
    }

}
