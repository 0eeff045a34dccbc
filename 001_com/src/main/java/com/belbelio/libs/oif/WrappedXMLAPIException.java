package com.belbelio.libs.oif;

import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Carries a failure of the XML API through methods that declare only {@link OifException}.
 */
public class WrappedXMLAPIException extends OifException {

	private final XMLAPIException _xmlapiException;

	/**
	 * Wraps the given exception; its message for the default locale is this exception's message.
	 */
	public WrappedXMLAPIException(XMLAPIException xmlapiException) {
		super(xmlapiException.getLocalizedMessage(), xmlapiException);
		_xmlapiException = xmlapiException;
	}

	/**
	 * Returns the wrapped exception.
	 */
	public XMLAPIException getXMLAPIException() {
		return _xmlapiException;
	}

	/**
	 * Returns the messages of the server's errors, outermost first, or null if the server sent
	 * none.
	 */
	public Collection getErrorStack() {
		if (!(_xmlapiException instanceof XMLAPIServerAnswerException)) {
			return null;
		}
		XMLAPICode.ErrorStack stack = ((XMLAPIServerAnswerException) _xmlapiException).getCode().getErrorStack();
		if (stack.isEmpty()) {
			return null;
		}
		List messages = new ArrayList(stack.size());
		for (Iterator i = stack.iterator(); i.hasNext();) {
			messages.add(((XMLAPICode.ErrorStackEntry) i.next()).getErrorMessage());
		}
		return messages;
	}

	/**
	 * Returns the wrapped exception's localized message.
	 */
	public String getLocalizedMessage(Localizer localizer) {
		return _xmlapiException.getLocalizedMessage(localizer);
	}
}
