package com.belbelio.libs.page;

/**
 * This exception is thrown if the parameters send with 
 * an internal request were corrupt. All parameters can be 
 * manipulated. Check back for parameters in the case that 
 * this exception is thrown.
 * <p>
 * Typically, it should not occur.
 *  
 */
public class InvalidRequestException extends Exception {
	private static final long serialVersionUID = -133067906088297609L;

	/**
	 * This is checked, so every dispatch path must declare or handle it.
	 */
	public InvalidRequestException(String s) {
		super(s);
	}
}
