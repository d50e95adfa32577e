/*
 * Singleton bundle listener that keeps each bundle's parsed config in a static map keyed by bundle
 * id and starts bundles whose config asks for autostart. init reads all configs before starting
 * any bundle, and bundle events then keep the map current. The static lookups map bundles to
 * context paths and back, falling back to "/" plus the symbolic name. destroy clears the map and
 * the context.
 */
package com.ls.pf.base.framework.listener;

import com.ls.pf.base.framework.config.deploy.BundleConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理所有bundle的config.xml, 随bundle事件更新, 并启动autostart的bundle
 */
public class BundleConfigManager implements BundleListener {
	private static final Logger log = LoggerFactory.getLogger(BundleConfigManager.class);

	/**
	 * Created lazily by getInstance; configs is static, so every instance shares it anyway.
	 */
	private static BundleConfigManager instance;

	private static final Map<Long, BundleConfig> configs = new ConcurrentHashMap<Long, BundleConfig>();

	/**
	 * Set by init and cleared by destroy; getBundleByContextPath returns null while it is null.
	 */
	private BundleContext context;

	public static synchronized BundleConfigManager getInstance() {
		if (instance == null) {
			instance = new BundleConfigManager();
		}
		return instance;
	}

	public void init(BundleContext context) {
		this.context = context;
		// Every config is read before any bundle is started, so each bundle's config is already in
		// the map when others start.
		for (Bundle bundle : context.getBundles()) {
			readConfig(bundle);
		}
		for (Bundle bundle : context.getBundles()) {
			autostart(bundle);
		}
	}

	public void destroy() {
		configs.clear();
		context = null;
	}

	public void bundleChanged(BundleEvent event) {
		Bundle bundle = event.getBundle();
		switch (event.getType()) {
		// A new bundle is read and may start at once; an update only rereads its config, and an
		// uninstall drops the entry.
		case BundleEvent.INSTALLED:
			readConfig(bundle);
			autostart(bundle);
			break;
		case BundleEvent.UPDATED:
			readConfig(bundle);
			break;
		case BundleEvent.UNINSTALLED:
			configs.remove(bundle.getBundleId());
			break;
		default:
			break;
		}
	}

	private void readConfig(Bundle bundle) {
		try {
			// An unreadable config is logged, and any earlier entry for the bundle is left in
			// place.
			configs.put(bundle.getBundleId(), BundleConfig.createBundleConfig(bundle));
		} catch (Exception e) {
			log.error("Error reading config.xml of " + bundle.getSymbolicName(), e);
		}
	}

	private void autostart(Bundle bundle) {
		BundleConfig config = configs.get(bundle.getBundleId());
		// Skips a bundle with no config or with autostart off, a fragment (which cannot be
		// started), and a bundle that is neither installed nor resolved, for example one already
		// active.
		if (config == null || !config.isAutostart() || bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null
				|| (bundle.getState() & (Bundle.INSTALLED | Bundle.RESOLVED)) == 0) {
			return;
		}
		try {
			bundle.start();
		} catch (Exception e) {
			log.error("Error starting " + bundle.getSymbolicName(), e);
		}
	}

	public static BundleConfig getBundleConfig(Bundle bundle) {
		return bundle == null ? null : configs.get(bundle.getBundleId());
	}

	/**
	 * bundle的上下文路径: 有可用配置时用其context-path, 否则用"/"+SymbolicName
	 */
	public static String getContextPath(Bundle bundle) {
		BundleConfig config = getBundleConfig(bundle);
		// Without a usable config, a bundle named "com.x" gets "/com.x".
		return (config != null && config.isAvailable()) ? config.getWebConfig().getContextPath() : "/" + bundle.getSymbolicName();
	}

	/**
	 * 按上下文路径查找bundle
	 */
	public static Bundle getBundleByContextPath(String contextPath) {
		BundleContext context = getInstance().context;
		if (context == null || contextPath == null) {
			return null;
		}
		// A linear scan that returns the first match, so with duplicate paths the order from
		// getBundles decides.
		for (Bundle bundle : context.getBundles()) {
			if (contextPath.equals(getContextPath(bundle))) {
				return bundle;
			}
		}
		return null;
	}
}
