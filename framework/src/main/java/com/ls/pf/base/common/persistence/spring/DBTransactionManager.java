/*
 * Transaction manager that, when no DataSource property was set, takes the DataSource bean from
 * its own bean factory before the superclass checks run.
 */
package com.ls.pf.base.common.persistence.spring;

import javax.sql.DataSource;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * 模块的事务管理器: TransactionConifg按类名注册它而不设属性, 所以数据源取自模块上下文中的DataSource
 */
public class DBTransactionManager extends DataSourceTransactionManager implements BeanFactoryAware {
	private static final long serialVersionUID = 1L;

	private transient BeanFactory beanFactory;

	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	@Override
	public void afterPropertiesSet() {
		if (getDataSource() == null) {
			// A lookup by type, which fails when the factory holds no DataSource or more than one.
			setDataSource(beanFactory.getBean(DataSource.class));
		}
		// Runs after the data source is filled in, so the superclass check finds it set.
		super.afterPropertiesSet();
	}
}
