/*
 * Exercises the static lookups of LocateServiceFactory against one mocked module context, set up
 * once for the class. InvokeBundleBean finds a context by bundle symbolic name, fetches a bean and
 * calls a method picked by name and argument count. BundleHandlerInterceptor reaches a module's
 * interceptor bean the same way. Every test relies on that static setup having run first.
 */
package com.ls.pf.base.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.eclipse.gemini.blueprint.context.ConfigurableOsgiBundleApplicationContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.web.servlet.HandlerInterceptor;

public class LocateServiceFactoryTest {
	/**
	 * The two overloads differ only in parameter count, so the result shows which one an argument
	 * array selects.
	 */
	public static class Calc {
		public String op(String a) {
			return "one:" + a;
		}

		public String op(String a, String b) {
			return "two:" + a + b;
		}
	}

	/** a module context "calc.bundle" holding the beans "calc" and "guard", known to LocateServiceFactory */
	@BeforeClass
	public static void moduleContext() {
		ConfigurableOsgiBundleApplicationContext context = mock(ConfigurableOsgiBundleApplicationContext.class);
		Bundle bundle = mock(Bundle.class);
		when(bundle.getSymbolicName()).thenReturn("calc.bundle");
		// The bundle answers a mocked BundleContext instead of Mockito's default null.
		when(bundle.getBundleContext()).thenReturn(mock(BundleContext.class));
		when(context.getBundle()).thenReturn(bundle);
		// The context reports a LocateServiceFactory bean under the same name the factory gets
		// from setBeanName below.
		when(context.getBeanNamesForType(LocateServiceFactory.class)).thenReturn(new String[] { "locateServiceFactory" });
		when(context.getBean("calc")).thenReturn(new Calc());
		// refuses: a mock's preHandle answers false
		when(context.getBean("guard")).thenReturn(mock(HandlerInterceptor.class));
		LocateServiceFactory factory = new LocateServiceFactory();
		factory.setBeanName("locateServiceFactory");
		factory.setBeanFactory(new DefaultListableBeanFactory());
		// Name, bean factory and application context are set in the order Spring calls these aware
		// callbacks.
		factory.setApplicationContext(context);
	}

	@Test
	public void methodChosenByNameAndNumberOfParameters() {
		// One argument selects op(String) and two select op(String, String), as the prefixes one:
		// and two: show.
		assertEquals("one:x", LocateServiceFactory.InvokeBundleBean("calc.bundle", "calc", "op", new Object[] { "x" }));
		assertEquals("two:xy", LocateServiceFactory.InvokeBundleBean("calc.bundle", "calc", "op", new Object[] { "x", "y" }));
	}

	@Test
	public void theRefusalOfAModulesInterceptorStopsTheRequest() throws Exception {
		BundleHandlerInterceptor interceptor = new BundleHandlerInterceptor();
		interceptor.setBundleName("calc.bundle");
		interceptor.setBundleBeansName("guard");
		// Null request, response and handler suffice, since only the mocked guard's false is
		// expected to come back.
		assertFalse(interceptor.preHandle(null, null, null));
	}

	@Test
	public void unknownBundleOrMethodIsAnError() {
		// An unknown bundle's message joins the bundle and bean names with a comma; an unknown
		// method's names only the method.
		assertEquals("not find:other,calc", message("other", "op"));
		assertEquals("invoke error not find method nope", message("calc.bundle", "nope"));
	}

	/**
	 * Returns the message of the RuntimeException the call throws, or null if it throws none; the
	 * argument array is null.
	 */
	private static String message(String bundle, String method) {
		try {
			LocateServiceFactory.InvokeBundleBean(bundle, "calc", method, null);
			return null;
		} catch (RuntimeException e) {
			return e.getMessage();
		}
	}
}
