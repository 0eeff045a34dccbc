package com.belbelio.libs.xmlapi;

import java.util.Iterator;

/**
 * The server answered with an error code. The code, with its error stack, is kept.
 */
public class XMLAPIServerAnswerException extends XMLAPIException {

	private static final long serialVersionUID = -1893305567328813940L;

	private final XMLAPICode _code;

	/**
	 * Creates the exception for an error code of the server; status and message of the code become
	 * the arguments of the key <code>serverAnswer</code>.
	 */
	public XMLAPIServerAnswerException(XMLAPICode code) {
		this("serverAnswer",
				new Object[] { String.valueOf(code.getStatusCode()), code.getErrorMessage() }, code);
	}

	/**
	 * Creates the exception with its own message key.
	 */
	protected XMLAPIServerAnswerException(String key, Object[] arguments, XMLAPICode code) {
		super(key, arguments);
		_code = code;
	}

	/**
	 * Returns the code the server answered with; never null.
	 */
	public XMLAPICode getCode() {
		return _code;
	}

	/**
	 * Returns the status of the code, e.g. 60001.
	 */
	public int getErrorCode() {
		return _code.getStatusCode();
	}

	/**
	 * Tells whether the status of the code or of any entry of its error stack is the given one;
	 * -1 stands for any code.
	 */
	public boolean hasErrorCode(Integer errorCode) {
		if (errorCode == null) {
			return false;
		}
		if (_code.getStatusCode() == errorCode.intValue() || errorCode.intValue() == -1) {
			return true;
		}
		for (Iterator i = _code.getErrorStack().iterator(); i.hasNext();) {
			if (((XMLAPICode.ErrorStackEntry) i.next()).getStatusCode() == errorCode.intValue()) {
				return true;
			}
		}
		return false;
	}
}
