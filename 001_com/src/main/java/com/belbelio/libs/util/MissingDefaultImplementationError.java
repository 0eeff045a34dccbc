package com.belbelio.libs.util;

/**
 * Thrown when a default implementation that every runtime has is missing or misconfigured, e.g.
 * a JAXP factory or the UTF-8 encoding.
 */
public class MissingDefaultImplementationError extends Error {

	private static final long serialVersionUID = -1406950224419185367L;

	public MissingDefaultImplementationError(String message) {
		super(message);
	}
}
