package com.belbelio.libs.page;

import com.belbelio.libs.i18n.LocalizedString;

/**
 * Thrown when the given user input contains illegal values.
 */
public class IllegalInputException extends Exception {
	private static final long serialVersionUID = -6849923181984168303L;
	
	private final LocalizedString _description;

	/**
	 * Construct a new exception with a localized description.
	 * 
	 * @param description localized string
	 */
	public IllegalInputException(LocalizedString description) {
		// The description must be non-null. Its toString becomes the plain message, and
		// getDescription keeps the localized form.
		super(description.toString());
		_description = description;
	}

	public LocalizedString getDescription() {
		return _description;
	}

}
