/*
 * A bean factory post-processor that adds annotation-driven transactions to a Spring context that
 * lacks them. On the first postProcessBeanFactory call it loads the framework's transaction
 * manager class. If no bean of that type is defined, it registers a manager, an auto-proxy
 * creator, a transaction interceptor and an advisor, all wired together. The registry callback
 * does nothing.
 */
package com.ls.pf.base.framework.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;

public class TransactionConifg implements BeanDefinitionRegistryPostProcessor {

	private static final String LONGSHINE_TRANSACTION_MANAGER_ID = "longshine.transactionManager";

	private static String TRANSACTION_MANAGER_CLASS = "com.ls.pf.base.common.persistence.spring.DBTransactionManager";

	private static String DEFAULTADVISORAUTOPROXYCREATOR_CLASS = "org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator";

	private static String TRANSACTIONATTRIBUTESOURCEADVISOR_CLASS = "org.springframework.transaction.interceptor.TransactionAttributeSourceAdvisor";

	private static String TXINTERCEPTOR_CLASS = "org.springframework.transaction.interceptor.TransactionInterceptor";

	private static String ANNOTATION_TRANSACTION_ATTRIBUTE_SOURCE_CLASS = "org.springframework.transaction.annotation.AnnotationTransactionAttributeSource";

	private boolean isinitTransactionConifg = false;

	public TransactionConifg() {
		System.out.println("TransactionConifg Create");
	}

	/**
	 * Builds the chain advisor → interceptor → (manager, annotation attribute source). The manager
	 * and interceptor definitions are registered under their own names and are also set as
	 * property values of other definitions. The factory must also be a BeanDefinitionRegistry, or
	 * the cast throws ClassCastException.
	 */
	public static void configureAutoProxyCreator(
			ConfigurableListableBeanFactory beanFactory) {

		RootBeanDefinition transManagerDef = new RootBeanDefinition(
				TRANSACTION_MANAGER_CLASS);

		RootBeanDefinition autoproxyDef = new RootBeanDefinition(
				DEFAULTADVISORAUTOPROXYCREATOR_CLASS);

		RootBeanDefinition atrDef = new RootBeanDefinition(
				ANNOTATION_TRANSACTION_ATTRIBUTE_SOURCE_CLASS);

		RootBeanDefinition tsaDef = new RootBeanDefinition(
				TRANSACTIONATTRIBUTESOURCEADVISOR_CLASS);

		RootBeanDefinition txiDef = new RootBeanDefinition(TXINTERCEPTOR_CLASS);

		txiDef.getPropertyValues().add("transactionManager", transManagerDef);

		txiDef.getPropertyValues().add("transactionAttributeSource", atrDef);

		tsaDef.getPropertyValues().add("transactionInterceptor", txiDef);

		BeanDefinitionRegistry registry = (BeanDefinitionRegistry) beanFactory;

		registry.registerBeanDefinition(LONGSHINE_TRANSACTION_MANAGER_ID,
				transManagerDef);
		// The auto-proxy creator applies the advisor registered below. It proxies beans whose
		// methods carry the transaction annotations read by the attribute source.
		registry.registerBeanDefinition("autoproxy", autoproxyDef);
		registry.registerBeanDefinition("txInterceptor", txiDef);
		registry.registerBeanDefinition("transactionAttributeSourceAdvisor",
				tsaDef);
	}

	/**
	 * The flag is set before any work, so a failure does not lead to another attempt on this
	 * instance. The manager class is loaded through the thread's context class loader. If it
	 * cannot be found, or anything else throws, the error is swallowed and nothing is registered.
	 */
	private void initTransactionConifg(
			ConfigurableListableBeanFactory beanFactory) {
		try {
			if (isinitTransactionConifg)
				return;
			isinitTransactionConifg = true;
			ClassLoader classLoader = Thread.currentThread()
					.getContextClassLoader();
			Class<?> managerClass = classLoader.loadClass(TRANSACTION_MANAGER_CLASS);

			// register the transaction infrastructure only if no transaction manager is defined yet
			String[] names = beanFactory.getBeanNamesForType(managerClass);
			// Example: a context that already defines one DBTransactionManager bean gets a names
			// array of length 1 and is left unchanged.
			if (names == null || names.length == 0) {
				TransactionConifg.configureAutoProxyCreator(beanFactory);
			}
		} catch (Throwable e) {

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.springframework.beans.factory.config.BeanFactoryPostProcessor#postProcessBeanFactory
	 * (org.springframework.beans.factory.config.ConfigurableListableBeanFactory
	 * )
	 */
	public void postProcessBeanFactory(
			ConfigurableListableBeanFactory beanFactory) throws BeansException {
		this.initTransactionConifg(beanFactory);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor
	 * #postProcessBeanDefinitionRegistry(org.springframework.beans.factory.
	 * support.BeanDefinitionRegistry)
	 */
	public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry)
			throws BeansException {
	}

}
