/*
 * Tests the BundleConfigManager singleton, which reads a BundleConfig for each bundle of a
 * BundleContext, starts autostart modules and finds bundles by context path, then follows bundle
 * events. Bundles come from BundleConfigTest's helper with an id, RESOLVED state and an optional
 * Fragment-Host header. Destroy after each test clears the shared state.
 */
package com.ls.pf.base.framework.listener;

import static com.ls.pf.base.framework.config.deploy.BundleConfigTest.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;

public class BundleConfigManagerTest {
	private final BundleConfigManager manager = BundleConfigManager.getInstance();

	@After
	public void destroy() {
		manager.destroy();
	}

	private static Bundle bundle(long id, String name, String configXml, String fragmentHost) throws Exception {
		Bundle bundle = com.ls.pf.base.framework.config.deploy.BundleConfigTest.bundle(name, configXml);
		when(bundle.getBundleId()).thenReturn(id);
		when(bundle.getState()).thenReturn(Bundle.RESOLVED);
		Hashtable<String, String> headers = new Hashtable<String, String>();
		if (fragmentHost != null) {
			headers.put("Fragment-Host", fragmentHost);
		}
		when(bundle.getHeaders()).thenReturn(headers);
		return bundle;
	}

	@Test
	public void readsEveryBundleStartsAutostartAndFindsByContextPath() throws Exception {
		Bundle web = bundle(1, "web", "<module-config><autostart>true</autostart><web><context-path>/hello</context-path></web></module-config>", null);
		Bundle fragment = bundle(2, "frag", "<module-config><autostart>true</autostart></module-config>", "web");
		Bundle plain = bundle(3, "plain", null, null);
		BundleContext context = mock(BundleContext.class);
		when(context.getBundles()).thenReturn(new Bundle[] { web, fragment, plain });

		manager.init(context);

		verify(web).start();
		// The fragment asks for autostart but names a host, so it is expected not to be started.
		verify(fragment, never()).start();
		assertEquals(web, BundleConfigManager.getBundleByContextPath("/hello"));
		// Plain has no config.xml yet is found under /plain, the default from its symbolic name,
		// while web answers only at its configured /hello.
		assertEquals(plain, BundleConfigManager.getBundleByContextPath("/plain"));
		assertNull(BundleConfigManager.getBundleByContextPath("/web"));
	}

	@Test
	public void bundleEventsKeepTheConfigsCurrent() throws Exception {
		Bundle web = bundle(1, "web", "<module-config/>", null);
		BundleContext context = mock(BundleContext.class);
		// No bundles at init, so the config seen below can only come from the INSTALLED event.
		when(context.getBundles()).thenReturn(new Bundle[0]);
		manager.init(context);

		manager.bundleChanged(new BundleEvent(BundleEvent.INSTALLED, web));
		assertNotNull(BundleConfigManager.getBundleConfig(web));
		manager.bundleChanged(new BundleEvent(BundleEvent.UNINSTALLED, web));
		assertNull(BundleConfigManager.getBundleConfig(web));
	}
}
