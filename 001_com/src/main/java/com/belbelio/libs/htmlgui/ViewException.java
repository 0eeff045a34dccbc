/*
 * Abstract base for view errors; each constructor chains down to pass a message and argument array
 * to LocalizableException.
 */
package com.belbelio.libs.htmlgui;

import com.belbelio.libs.util.LocalizableException;

public abstract class ViewException extends LocalizableException {

	private static final long serialVersionUID = 3952727349680411295L;

	protected ViewException() {
		// Leaves both the message and the arguments null.
		this(null);
  	}
  	
  	protected ViewException(String message) {
  	    this(message, null);
  	}
  
	protected ViewException(String message, Object[] arguments) {
	    super(message, arguments);
	}
}
