package com.belbelio.libs.bean;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * A bean that takes its id from its bean name and remembers the application context that
 * created it.
 */
public abstract class AbstractBean implements Bean, BeanNameAware, ApplicationContextAware {

	private String _id;

	private ApplicationContext _applicationContext;

	/**
	 * Stores the bean name as the id.
	 */
	public void setBeanName(String name) {
		_id = name;
	}

	/**
	 * Returns the bean name, or null if the bean was not created by a bean factory.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Stores the application context that created this bean.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		_applicationContext = applicationContext;
	}

	/**
	 * Returns the application context that created this bean, or null.
	 */
	protected ApplicationContext getApplicationContext() {
		return _applicationContext;
	}

	/**
	 * Tells whether the given context is the one that created this bean (and not, for example, a
	 * child context whose events reach this bean too).
	 */
	protected boolean isOwnApplicationContext(ApplicationContext applicationContext) {
		return applicationContext == _applicationContext;
	}
}
