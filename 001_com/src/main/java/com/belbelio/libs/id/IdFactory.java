package com.belbelio.libs.id;

/**
 * Creates unique ids.
 */
public interface IdFactory {

	/**
	 * Returns an id that this factory has not returned before.
	 */
	String createId();
}
