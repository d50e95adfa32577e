/*
 * Tests ServiceRegister, which keeps implementations by service name and bundle. A second add for
 * the same name and bundle replaces the first, and a null name is found under the simple class
 * name. Removing a bundle drops its entries under every name.
 */
package com.ls.pf.base.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ServiceRegisterTest {
	@Test
	public void oneImplementationPerNameAndBundle() {
		ServiceRegister<Object> register = new ServiceRegister<Object>();
		register.addImplement("svc", "a", "first");
		register.addImplement("svc", "a", "second");
		register.addImplement(null, "b", 42);
		assertEquals("second", register.getImpl("svc"));
		assertEquals(42, register.getImpl("Integer"));
		assertNull(register.getImpl("other"));
	}

	@Test
	public void removingABundleRemovesItFromEveryName() {
		ServiceRegister<Object> register = new ServiceRegister<Object>();
		register.addImplement("x", "a", "ax");
		register.addImplement("y", "a", "ay");
		register.addImplement("y", "b", "by");
		register.remove("a", null);
		assertNull(register.getImpl("x"));
		assertEquals("by", register.getImpl("y"));
		// By is the only implementation left, and getImpl(null) is expected to return it.
		assertEquals("by", register.getImpl(null));
	}
}
