package com.belbelio.libs.http;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * The body of an {@link HttpResponse}; closing it also closes the response.
 */
public class ReleasingInputStream extends FilterInputStream {

	private final HttpResponse _response;

	/**
	 * Creates a stream reading the body of the response.
	 */
	public ReleasingInputStream(HttpResponse response) {
		super(response.getInputStream());
		_response = response;
	}

	/**
	 * Closes the body and releases the response's connection.
	 */
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			_response.close();
		}
	}
}
