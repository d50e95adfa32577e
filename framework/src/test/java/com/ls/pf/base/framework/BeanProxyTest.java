/*
 * Unit tests for BeanProxy built on a mocked LocateServiceFactory, context and bundle. One test
 * checks that a local bean missed by the first lookup is still reached by a later call. The other
 * checks that an OSGi service not implementing the interface is called by method name, and that
 * its exceptions arrive as a cause. It also checks that the service is fetched only once until
 * clearTarget.
 */
package com.ls.pf.base.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.eclipse.gemini.blueprint.context.ConfigurableOsgiBundleApplicationContext;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class BeanProxyTest {
	public interface Greeter {
		String greet(String name);
	}

	/** implements no Greeter: e.g. a service whose interface came from another class loader */
	public static class OtherGreeter {
		public String greet(String name) {
			if (name.isEmpty()) {
				throw new IllegalArgumentException("no name");
			}
			return "hi " + name;
		}
	}

	private final LocateServiceFactory factory = mock(LocateServiceFactory.class);
	private final BundleContext bundleContext = mock(BundleContext.class);

	/**
	 * Chains factory to context to bundle to bundleContext, so the proxy's OSGi lookups reach the
	 * mocked bundleContext.
	 */
	public BeanProxyTest() {
		ConfigurableOsgiBundleApplicationContext context = mock(ConfigurableOsgiBundleApplicationContext.class);
		Bundle bundle = mock(Bundle.class);
		when(factory.getContext()).thenReturn(context);
		when(context.getBundle()).thenReturn(bundle);
		when(bundle.getBundleContext()).thenReturn(bundleContext);
	}

	@Test
	public void aLocalBeanFoundLaterIsCalled() {
		Greeter local = name -> "local " + name;
		// The first lookup returns null and later ones return the bean. The assertion passes only
		// if the proxy looks up again instead of keeping the null.
		when(factory.getContextBean(Greeter.class, "g")).thenReturn(null, local);
		Greeter proxy = new BeanProxy<Greeter>(Greeter.class, "g", factory).getProxyObject();
		assertEquals("local a", proxy.greet("a"));
	}

	@Test
	public void anOsgiServiceIsCalledByMethodNameAndLookedUpAgainWhenCleared() throws Exception {
		ServiceReference reference = mock(ServiceReference.class);
		// The filter shows the lookup key: services whose servName property equals the bean name.
		when(bundleContext.getServiceReferences(Greeter.class.getName(), "(servName=g)")).thenReturn(new ServiceReference[] { reference });
		when(reference.getProperty("servBundle")).thenReturn("provider");
		when(bundleContext.getService(reference)).thenReturn(new OtherGreeter());
		BeanProxy<Greeter> beanProxy = new BeanProxy<Greeter>(Greeter.class, "g", factory);
		Greeter proxy = beanProxy.getProxyObject();

		assertEquals("hi b", proxy.greet("b"));
		assertEquals("provider", beanProxy.getBundleName());
		try {
			// An empty name makes OtherGreeter throw, and the test expects that exception as the
			// cause of a RuntimeException.
			proxy.greet("");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
		// getService has been called once so far, so the target was kept across both calls.
		verify(bundleContext, times(1)).getService(reference);
		// After clearing, the next call fetches the service again, which raises the count to two.
		beanProxy.clearTarget();
		assertEquals("hi c", proxy.greet("c"));
		verify(bundleContext, times(2)).getService(reference);
	}
}
