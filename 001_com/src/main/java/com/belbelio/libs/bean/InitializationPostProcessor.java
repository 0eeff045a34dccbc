package com.belbelio.libs.bean;

import com.belbelio.libs.xmlapi.XMLAPIException;

/**
 * A bean that finishes its set-up once the application is initialized, i.e. once the connection
 * to the CM works.
 */
public interface InitializationPostProcessor {

	/**
	 * Called after each successful initialization of the application.
	 *
	 * @throws XMLAPIException if the CM cannot be asked
	 */
	void initialized() throws XMLAPIException;
}
