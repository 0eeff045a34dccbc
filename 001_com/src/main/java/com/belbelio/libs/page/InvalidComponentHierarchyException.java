package com.belbelio.libs.page;

/**
 * This exception is thrown if an object used as argument for a request
 * has not been added to the component hierarchy of a page.
 */
public class InvalidComponentHierarchyException extends RuntimeException {
	private static final long serialVersionUID = -7326253409040260121L;

	/**
	 * This is unchecked, so callers of getFullyQualifiedName need no throws clause.
	 */
	public InvalidComponentHierarchyException(String s) {
		super(s);
	}
}
