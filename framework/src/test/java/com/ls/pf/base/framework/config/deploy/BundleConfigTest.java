/*
 * Tests BundleConfig.createBundleConfig, which reads a module's config.xml from a bundle into
 * type, autostart, web and spring settings. The static helper builds the mocked bundle, with the
 * XML in a temporary file whose URL every lookup returns; BundleConfigManagerTest reuses it.
 * Missing or blank elements fall back to defaults, and a wrong root or no file gives an
 * unavailable config.
 */
package com.ls.pf.base.framework.config.deploy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class BundleConfigTest {
	/** a bundle named "m" whose config.xml holds the text, or that has none */
	public static Bundle bundle(String symbolicName, String configXml) throws Exception {
		Bundle bundle = mock(Bundle.class);
		when(bundle.getSymbolicName()).thenReturn(symbolicName);
		// With null XML nothing is stubbed, so every entry, resource and findEntries call answers
		// null.
		if (configXml != null) {
			File file = File.createTempFile("config", ".xml");
			file.deleteOnExit();
			Files.write(file.toPath(), configXml.getBytes("UTF-8"));
			URL url = file.toURI().toURL();
			// With anyString, the file answers whatever path BundleConfig asks for.
			when(bundle.getEntry(anyString())).thenReturn(url);
			when(bundle.getResource(anyString())).thenReturn(url);
			// A new enumeration per call, since an Enumeration is used up once read.
			when(bundle.findEntries(anyString(), anyString(), anyBoolean())).thenAnswer(i -> Collections.enumeration(Collections.singleton(url)));
		}
		return bundle;
	}

	@Test
	public void readsEveryElementOfAModuleConfig() throws Exception {
		BundleConfig config = BundleConfig.createBundleConfig(bundle("m", "<module-config><type>webmodule</type><autostart>true</autostart>"
				+ "<web><context-path>/hello</context-path><web-root>/pages</web-root><servlet-extensions>/*.do</servlet-extensions>"
				+ "<resource-extensions>/*.js,/*.png</resource-extensions></web><spring><config-location>/spring</config-location></spring></module-config>"));
		assertTrue(config.isAvailable());
		assertEquals(BundleType.WEBMODULE, config.getType());
		assertTrue(config.isAutostart());
		assertEquals("/hello", config.getWebConfig().getContextPath());
		assertEquals("/pages", config.getWebConfig().getWebRoot());
		assertArrayEquals(new String[] { "/*.do" }, config.getWebConfig().getServletExtensions());
		// The comma-separated list becomes an array in written order.
		assertArrayEquals(new String[] { "/*.js", "/*.png" }, config.getWebConfig().getResourceExtensions());
		assertEquals("/spring", config.getSpringConfig().getConfigLocation());
	}

	@Test
	public void emptyElementsKeepTheDefaults() throws Exception {
		// A capitalised Module-Config root is still accepted, and the unknown type falls back to
		// FULLMODULE.
		BundleConfig config = BundleConfig.createBundleConfig(bundle("m", "<Module-Config><type>unknown</type><web/><spring><config-location> </config-location></spring></Module-Config>"));
		assertTrue(config.isAvailable());
		assertEquals(BundleType.FULLMODULE, config.getType());
		assertFalse(config.isAutostart());
		// The default context path is / plus the symbolic name, here /m.
		assertEquals("/m", config.getWebConfig().getContextPath());
		assertEquals("/face", config.getWebConfig().getWebRoot());
		assertArrayEquals(new String[]{"/*.css", "/*.js"}, config.getWebConfig().getResourceExtensions());
		// A blank config-location keeps the default /config.
		assertEquals("/config", config.getSpringConfig().getConfigLocation());
	}

	@Test
	public void anotherRootOrNoFileIsNotAvailable() throws Exception {
		assertFalse(BundleConfig.createBundleConfig(bundle("m", "<beans/>")).isAvailable());
		assertFalse(BundleConfig.createBundleConfig(bundle("m", null)).isAvailable());
	}
}
