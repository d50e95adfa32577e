/*
 * JSP servlet for a module's web root that prepares Equinox's JspServlet before handing off. It
 * forces JSR-199 compilation on, wraps the ServletContext in a proxy, and builds init parameters
 * with a 1.8 source and target level and a compile classpath from the plugin jars. The proxied
 * context hides the JSP config descriptor and answers the effective-version calls from the plain
 * version. It also serves a tag library map built from TaglibListener's current record of bundles
 * and their .tld paths.
 */
package com.ls.pf.base.framework;

import com.ls.pf.base.framework.listener.TaglibListener;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.eclipse.equinox.jsp.jasper.JspServlet;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * 模块web根目录下JSP的Servlet: 在Equinox的JspServlet外补上GlassFish Jasper在JDK 17上需要的设置,
 * 并交出各bundle带的标签库(TaglibListener)
 */
public class FrameworkJspServlet extends JspServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Attribute name under which the proxied context hands the tag library map to Jasper.
	 */
	static final String TLD_MAP = "com.sun.appserv.tld.map";

	public FrameworkJspServlet(Bundle bundle, String bundleFace) {
		super(bundle, bundleFace);
	}

	@Override
	public void init(final ServletConfig config) throws ServletException {
		// jsp.jasper's activator turns off JSR-199, the only compiler GlassFish Jasper has
		System.setProperty("org.apache.jasper.compiler.disablejsr199", "false");
		// A dynamic proxy answers the calls the bridge's older context lacks without implementing
		// the whole interface.
		final ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ServletContext.class }, new TaglibServletContext(config.getServletContext()));
		final Hashtable<String, String> params = new Hashtable<String, String>();
		// These defaults are put in first, so init parameters copied from the real config
		// afterwards override them.
		params.put("compilerSourceVM", "1.8");
		params.put("compilerTargetVM", "1.8");
		params.put("classpath", compileClasspath());
		// The null check covers a config that returns no enumeration.
		for (Enumeration<?> e = config.getInitParameterNames(); e != null && e.hasMoreElements();) {
			String name = (String) e.nextElement();
			params.put(name, config.getInitParameter(name));
		}
		// The wrapped config gives Jasper the proxied context and the merged parameters, and keeps
		// the original servlet name.
		super.init(new ServletConfig() {
			public String getServletName() {
				return config.getServletName();
			}

			public ServletContext getServletContext() {
				return context;
			}

			public String getInitParameter(String name) {
				return params.get(name);
			}

			public Enumeration<String> getInitParameterNames() {
				return params.keys();
			}
		});
	}

	/**
	 * Jasper's runtime, the JSP, EL and tag library bundles, then the container's servlet API last
	 * (a container jar may hold another Jasper)
	 */
	static String compileClasspath() {
		StringBuilder sb = new StringBuilder();
		// Lists every .jar in the framework web app's WEB-INF/eclipse/plugins, each followed by
		// the platform path separator. A missing directory yields null and so no entries.
		File[] plugins = new File(LocateServiceFactory.getFrameworkContextPath(), "WEB-INF/eclipse/plugins").listFiles();
		for (int i = 0; plugins != null && i < plugins.length; i++) {
			if (plugins[i].getName().endsWith(".jar")) {
				sb.append(plugins[i].getPath()).append(File.pathSeparator);
			}
		}
		// The location that ServletContext was loaded from ends the list, for example
		// "/p/a.jar:/p/b.jar:/lib/servlet-api.jar" on Unix.
		return sb.append(ServletContext.class.getProtectionDomain().getCodeSource().getLocation().getPath()).toString();
	}

	/** the bundle's jar file, from its location under the install area (reference:file:plugins/x.jar) */
	static URI bundleJar(Bundle bundle, String installArea) throws MalformedURLException, URISyntaxException {
		String location = bundle.getLocation();
		// Keeps what follows the first "file:", so "reference:file:plugins/x.jar" gives
		// "plugins/x.jar".
		location = location.substring(location.indexOf("file:") + "file:".length());
		// Drops the trailing slash of a directory location.
		if (location.endsWith("/")) {
			location = location.substring(0, location.length() - 1);
		}
		// Resolved against the install area URL, so a relative location lands under the install
		// area.
		return new URL(new URL(installArea), location).toURI();
	}

	/**
	 * 桥接器的ServletContext早于Servlet 3.0; 另外按GlassFish Jasper的约定(com.sun.appserv.tld.map:
	 * jar -> 其中的tld)交出各bundle带的标签库, 如JSTL
	 */
	static class TaglibServletContext implements InvocationHandler {
		private final ServletContext delegate;

		TaglibServletContext(ServletContext delegate) {
			this.delegate = delegate;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			// With null, Jasper finds no jsp-config to apply.
			if (name.equals("getJspConfigDescriptor")) {
				return null;
			}
			// Covers getEffectiveMajorVersion and getEffectiveMinorVersion, answering each with
			// the delegate's plain major or minor version.
			if (name.startsWith("getEffectiveM")) {
				return name.equals("getEffectiveMajorVersion") ? delegate.getMajorVersion() : delegate.getMinorVersion();
			}
			// The map is rebuilt on each lookup, so it reflects bundles resolved or removed since
			// the last call. Each bundle's jar URI maps to its list of tld paths inside that jar.
			if (name.equals("getAttribute") && TLD_MAP.equals(args[0])) {
				String installArea = FrameworkUtil.getBundle(FrameworkJspServlet.class).getBundleContext().getProperty("osgi.install.area");
				Map<URI, List<String>> tldMap = new HashMap<URI, List<String>>();
				for (Map.Entry<Bundle, List<String>> entry : TaglibListener.getTaglibs().entrySet()) {
					tldMap.put(bundleJar(entry.getKey(), installArea), entry.getValue());
				}
				return tldMap;
			}
			try {
				// Every other call goes to the real context. Unwrapping InvocationTargetException
				// rethrows the delegate's own exception instead of the reflective wrapper.
				return method.invoke(delegate, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}
	}
}
