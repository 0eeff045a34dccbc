package com.belbelio.libs.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;

/**
 * The response to a request of {@link HttpHelper}. The body is read from the open connection;
 * {@link #close()} releases it.
 */
public class HttpResponse {

	private final HttpMethodBase _method;
	private final HttpState _state;
	private final InputStream _body;

	HttpResponse(HttpMethodBase method, HttpState state) throws IOException {
		_method = method;
		_state = state;
		_body = method.getResponseBodyAsStream();
	}

	/**
	 * Returns the status code.
	 */
	public int getState() {
		return _method.getStatusCode();
	}

	/**
	 * Returns the status text.
	 */
	public String getMessage() {
		return _method.getStatusText();
	}

	/**
	 * Tells whether the response has a body.
	 */
	public boolean isValid() {
		return _body != null;
	}

	/**
	 * Returns the content type, or null if the response has none.
	 */
	public String getContentType() {
		Header header = _method.getResponseHeader("Content-Type");
		return header == null ? null : header.getValue();
	}

	/**
	 * Returns the body; an empty stream if the response has none.
	 */
	public InputStream getInputStream() {
		return _body != null ? _body : new ByteArrayInputStream(new byte[0]);
	}

	/**
	 * Returns the body as characters, in the charset of the content type (ISO-8859-1 if it names
	 * none).
	 */
	public Reader getReader() throws IOException {
		return new InputStreamReader(getInputStream(), _method.getResponseCharSet());
	}

	/**
	 * Returns the headers: each name, in the order of the response, to its values
	 * (<code>String[]</code>).
	 */
	public Map getHeaders() {
		Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();
		Header[] headers = _method.getResponseHeaders();
		for (int i = 0; i < headers.length; i++) {
			List<String> values = lists.get(headers[i].getName());
			if (values == null) {
				values = new ArrayList<String>();
				lists.put(headers[i].getName(), values);
			}
			values.add(headers[i].getValue());
		}
		Map<String, String[]> result = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, List<String>> entry : lists.entrySet()) {
			result.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
		}
		return result;
	}

	/**
	 * Returns the cookies held after the request: those sent with it and those the response set,
	 * less the ones it removed. Never null.
	 */
	public Cookie[] getCookies() {
		org.apache.commons.httpclient.Cookie[] cookies = _state.getCookies();
		Cookie[] result = new Cookie[cookies.length];
		for (int i = 0; i < cookies.length; i++) {
			result[i] = new Cookie(cookies[i].getName(), cookies[i].getValue());
			result[i].setDomain(cookies[i].getDomain());
			result[i].setPath(cookies[i].getPath());
			result[i].setSecure(cookies[i].getSecure());
		}
		return result;
	}

	/**
	 * Releases the connection.
	 */
	public void close() {
		_method.releaseConnection();
	}
}
