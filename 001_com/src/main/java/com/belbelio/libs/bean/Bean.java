package com.belbelio.libs.bean;

/**
 * A configured object with an id.
 */
public interface Bean {

	/**
	 * Returns the id of the bean, i.e. its name in the bean factory.
	 */
	String getId();
}
