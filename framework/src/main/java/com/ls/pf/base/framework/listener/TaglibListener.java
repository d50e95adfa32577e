/*
 * Keeps a static map from each bundle to the .tld paths found anywhere in it. The constructor
 * scans every installed bundle, resolved events add a bundle's entry, and unresolved or
 * uninstalled events remove it. getTaglibs hands FrameworkJspServlet a copy.
 */
package com.ls.pf.base.framework.listener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkUtil;

/**
 * 记录各bundle中的标签库描述文件(*.tld), 供FrameworkJspServlet使用
 */
public class TaglibListener implements BundleListener {
	private static final Map<Bundle, List<String>> taglibs = new ConcurrentHashMap<Bundle, List<String>>();

	public TaglibListener() {
		Bundle self = FrameworkUtil.getBundle(TaglibListener.class);
		// Outside an OSGi framework there is no bundle or context, so the initial scan is skipped.
		if (self != null && self.getBundleContext() != null) {
			for (Bundle bundle : self.getBundleContext().getBundles()) {
				addTaglibs(bundle);
			}
		}
	}

	public void bundleChanged(BundleEvent event) {
		switch (event.getType()) {
		case BundleEvent.RESOLVED:
			addTaglibs(event.getBundle());
			break;
		case BundleEvent.UNRESOLVED:
		case BundleEvent.UNINSTALLED:
			taglibs.remove(event.getBundle());
			break;
		default:
			break;
		}
	}

	static void addTaglibs(Bundle bundle) {
		if (bundle.getState() == Bundle.UNINSTALLED) {
			return;
		}
		// A recursive search that also covers attached fragments; it returns null when nothing
		// matches.
		Enumeration<?> entries = bundle.findEntries("/", "*.tld", true);
		List<String> names = new ArrayList<String>();
		while (entries != null && entries.hasMoreElements()) {
			// The leading slash is dropped, so "/META-INF/c.tld" becomes "META-INF/c.tld".
			names.add(((URL) entries.nextElement()).getPath().substring(1));
		}
		// A bundle without tlds gets no entry, and any list already stored for it is kept.
		if (!names.isEmpty()) {
			taglibs.put(bundle, names);
		}
	}

	/** bundle -> 其中标签库描述文件的路径(如META-INF/c.tld) */
	public static Map<Bundle, List<String>> getTaglibs() {
		// A copy, so callers iterate a snapshot while events change the map.
		return new HashMap<Bundle, List<String>>(taglibs);
	}
}
