/*
 * Checks that OsgiSpringMvcSupport fails afterPropertiesSet with a RuntimeException when given a
 * plain GenericApplicationContext instead of a module's context.
 */
package com.ls.pf.base.framework;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class OsgiSpringMvcSupportTest {
	@Test(expected = RuntimeException.class)
	public void aContextThatCannotServeTheModuleFailsTheBean() throws Exception {
		OsgiSpringMvcSupport support = new OsgiSpringMvcSupport();
		support.setApplicationContext(new GenericApplicationContext());
		support.afterPropertiesSet();
	}
}
