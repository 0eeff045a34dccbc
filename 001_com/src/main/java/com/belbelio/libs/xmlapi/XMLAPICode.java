package com.belbelio.libs.xmlapi;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One <code>&lt;code status="..."&gt;</code> element of an answer: the status (200 = success), the
 * result elements inside it, and for errors a stack of <code>&lt;error status="..."&gt;</code>
 * entries, outermost first.
 */
public class XMLAPICode {

	/** Status of a successful code. */
	static final int STATUS_OK = 200;

	private static final String ATTR_STATUS = "status";
	private static final String ATTR_LEVEL = "level";
	private static final String LEVEL_PAYLOAD = "payload";
	private static final String ELEMENT_CODE = "code";
	private static final String ELEMENT_ERROR = "error";

	private final Element _element;
	private final int _statusCode;
	private final ErrorStack _errorStack = new ErrorStack();

	/**
	 * Reads a code element of an answer.
	 */
	XMLAPICode(Element codeElement) throws XMLAPISyntaxException {
		_element = codeElement;
		_statusCode = parseStatus(codeElement);
		for (Iterator i = XMLAPIUtils.getChildren(codeElement, ELEMENT_ERROR).iterator(); i.hasNext();) {
			Element error = (Element) i.next();
			_errorStack.add(new ErrorStackEntry(parseStatus(error), error.getTextContent()));
		}
	}

	/**
	 * Makes a code with a single error for failures found on the client side.
	 */
	XMLAPICode(int statusCode, String errorMessage, boolean payloadLevel) {
		Document document = XMLAPIUtils.newDocument();
		_element = document.createElement(ELEMENT_CODE);
		document.appendChild(_element);
		_element.setAttribute(ATTR_STATUS, String.valueOf(statusCode));
		if (payloadLevel) {
			_element.setAttribute(ATTR_LEVEL, LEVEL_PAYLOAD);
		}
		Element error = XMLAPIUtils.addElement(_element, ELEMENT_ERROR, errorMessage);
		error.setAttribute(ATTR_STATUS, String.valueOf(statusCode));
		_statusCode = statusCode;
		_errorStack.add(new ErrorStackEntry(statusCode, errorMessage));
	}

	private static int parseStatus(Element element) throws XMLAPISyntaxException {
		String status = element.getAttribute(ATTR_STATUS);
		try {
			return Integer.parseInt(status);
		} catch (NumberFormatException e) {
			throw new XMLAPISyntaxException("invalid status '" + status + "' in <"
					+ element.getTagName() + ">");
		}
	}

	/**
	 * Returns the status, 200 on success.
	 */
	public int getStatusCode() {
		return _statusCode;
	}

	/**
	 * Returns the message of the outermost error, or null for a code without errors.
	 */
	public String getErrorMessage() {
		return _errorStack.isEmpty() ? null : ((ErrorStackEntry) _errorStack.get(0)).getErrorMessage();
	}

	/**
	 * Returns a deep copy of the code element; the results of the request are its children.
	 */
	public Element getCodeElementClone() {
		return (Element) _element.cloneNode(true);
	}

	/**
	 * The code element itself, for the response body.
	 */
	Element getCodeElement() {
		return _element;
	}

	/**
	 * Tells whether this is an error of the whole payload (e.g. authentication) rather than of
	 * one request.
	 */
	public boolean containsPayloadLevelError() {
		return LEVEL_PAYLOAD.equals(_element.getAttribute(ATTR_LEVEL));
	}

	/**
	 * Returns the errors of this code, outermost first; empty for a successful code.
	 */
	public ErrorStack getErrorStack() {
		return _errorStack;
	}

	/**
	 * Returns e.g. <code>code 60009 [60009: object 2002 not found]</code>.
	 */
	public String toString() {
		return "code " + _statusCode + " " + _errorStack;
	}

	/**
	 * The errors of a code, a list of {@link ErrorStackEntry}.
	 */
	public static class ErrorStack extends ArrayList {

		private static final long serialVersionUID = 3386731436359302855L;
	}

	/**
	 * One error: status and message.
	 */
	public static class ErrorStackEntry {

		private final int _statusCode;
		private final String _errorMessage;

		ErrorStackEntry(int statusCode, String errorMessage) {
			_statusCode = statusCode;
			_errorMessage = errorMessage;
		}

		/**
		 * Returns the status of this error.
		 */
		public int getStatusCode() {
			return _statusCode;
		}

		/**
		 * Returns the message of this error.
		 */
		public String getErrorMessage() {
			return _errorMessage;
		}

		/**
		 * Returns e.g. <code>60009: object 2002 not found</code>.
		 */
		public String toString() {
			return _statusCode + ": " + _errorMessage;
		}
	}
}
