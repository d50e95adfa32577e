/*
 * Tests TransactionConifg as a bean factory post-processor. On an empty factory it registers a
 * DBTransactionManager together with auto-proxying, an interceptor and an attribute-source
 * advisor. On a factory that already defines a DBTransactionManager it adds nothing.
 */
package com.ls.pf.base.framework.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ls.pf.base.common.persistence.spring.DBTransactionManager;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

public class TransactionConifgTest {
	@Test
	public void registersTheInfrastructureAroundTheManager() {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		new TransactionConifg().postProcessBeanFactory(factory);
		assertEquals(DBTransactionManager.class.getName(), factory.getBeanDefinition("longshine.transactionManager").getBeanClassName());
		assertTrue(factory.containsBeanDefinition("autoproxy"));
		assertTrue(factory.containsBeanDefinition("txInterceptor"));
		assertTrue(factory.containsBeanDefinition("transactionAttributeSourceAdvisor"));
	}

	@Test
	public void leavesAModuleWithItsOwnManagerAlone() {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		// The existing manager has another bean name, so the check is shown to go by class, not by
		// the name longshine.transactionManager.
		factory.registerBeanDefinition("manager", new RootBeanDefinition(DBTransactionManager.class));
		new TransactionConifg().postProcessBeanFactory(factory);
		// One definition: the module's own manager, with nothing added.
		assertEquals(1, factory.getBeanDefinitionCount());
		assertFalse(factory.containsBeanDefinition("autoproxy"));
	}
}
