package com.ls.pf.base.framework.listener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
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
	private static final Map<Long, List<URL>> taglibs = new ConcurrentHashMap<Long, List<URL>>();

	public TaglibListener() {
		Bundle self = FrameworkUtil.getBundle(TaglibListener.class);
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
			taglibs.remove(event.getBundle().getBundleId());
			break;
		default:
			break;
		}
	}

	private static void addTaglibs(Bundle bundle) {
		if (bundle.getState() == Bundle.UNINSTALLED) {
			return;
		}
		Enumeration<?> entries = bundle.findEntries("/", "*.tld", true);
		if (entries != null) {
			taglibs.put(bundle.getBundleId(), new ArrayList<URL>(Collections.list((Enumeration<URL>) entries)));
		}
	}

	/** 所有bundle的标签库描述文件 */
	public static List<URL> getTaglibs() {
		List<URL> all = new ArrayList<URL>();
		for (List<URL> urls : taglibs.values()) {
			all.addAll(urls);
		}
		return all;
	}
}
