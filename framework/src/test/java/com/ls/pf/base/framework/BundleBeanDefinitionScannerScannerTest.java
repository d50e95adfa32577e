/*
 * Checks that BundleBeanDefinitionScannerScanner turns class entries under a bundle's class path
 * into bean definitions of a Spring context. A mocked Bundle supplies the headers, the class
 * loading and the directory entries. The scanner registers definitions, and refresh then builds
 * and wires the beans. Only concrete annotated classes are expected to become beans.
 */
package com.ls.pf.base.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ls.pf.base.api.framework.Inject;
import com.ls.pf.base.api.framework.Service;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.stereotype.Component;

public class BundleBeanDefinitionScannerScannerTest {
	@Component
	public static class Scanned {
		@Inject
		Helper helper;
	}

	@Service
	public static class Helper {
	}

	@Component
	public abstract static class Abstract {
	}

	public static class Plain {
	}

	@Test
	public void annotatedClassesOfDirectoryEntriesBecomeBeansWithInjection() throws Exception {
		Bundle bundle = mock(Bundle.class);
		Hashtable<String, String> headers = new Hashtable<String, String>();
		// The class path names the root, a classes directory and a jar, but only entries of
		// /classes/ are stubbed; other findEntries calls get Mockito's default null.
		headers.put("Bundle-ClassPath", ".,classes,lib/a.jar");
		when(bundle.getHeaders()).thenReturn(headers);
		// Loading goes to the test's own class loader, so each entry resolves to the real nested
		// class its path names.
		when(bundle.loadClass(anyString())).thenAnswer(i -> Class.forName(i.getArgument(0)));
		List<URL> entries = new ArrayList<URL>();
		for (Class<?> c : new Class<?>[] { Scanned.class, Helper.class, Abstract.class, Plain.class }) {
			// Each URL mirrors a binary name: Scanned becomes
			// /classes/com/ls/pf/base/framework/BundleBeanDefinitionScannerScannerTest$Scanned.class.
			entries.add(new URL("file:/classes/" + c.getName().replace('.', '/') + ".class"));
		}
		when(bundle.findEntries("/classes/", "*.class", true)).thenReturn(Collections.enumeration(entries));

		GenericApplicationContext context = new GenericApplicationContext();
		new BundleBeanDefinitionScannerScanner(context, bundle).scan();
		// Refresh creates the beans and performs the @Inject injection; before it, only
		// definitions exist.
		context.refresh();

		assertSame(context.getBean(Helper.class), context.getBean(Scanned.class).helper);
		// Plain has no annotation and Abstract cannot be instantiated, so neither is expected to
		// be registered.
		assertEquals(0, context.getBeanNamesForType(Plain.class).length);
		assertEquals(0, context.getBeanNamesForType(Abstract.class).length);
	}
}
