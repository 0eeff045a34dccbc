package com.belbelio.libs.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Posts form parameters to one URL, one request at a time, and gives access to the response of
 * the last request until {@link #releaseRequest()}.
 */
public class HttpClient {

	private final URL _url;
	private final org.apache.commons.httpclient.HttpClient _client;
	private PostMethod _method;

	/**
	 * Creates a client for the given URL.
	 *
	 * @param url where the requests go
	 * @param timeout timeout in milliseconds for connecting and for reading; 0 for none
	 */
	public HttpClient(URL url, int timeout) {
		_url = url;
		_client = new org.apache.commons.httpclient.HttpClient();
		HttpConnectionManagerParams params = _client.getHttpConnectionManager().getParams();
		params.setConnectionTimeout(timeout);
		params.setSoTimeout(timeout);
	}

	/**
	 * Releases the previous request and posts the parameters with the headers.
	 *
	 * @param headers header name to value, both Strings
	 * @param params parameter name to value, both Strings
	 * @throws NoConnectionException if no connection can be made
	 * @throws HttpException if the HTTP protocol is violated
	 */
	public void doPost(Map headers, Map params)
			throws NoConnectionException, HttpException, IOException {
		releaseRequest();
		_method = new PostMethod(_url.toExternalForm());
		for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
			Map.Entry header = (Map.Entry) i.next();
			_method.setRequestHeader((String) header.getKey(), (String) header.getValue());
		}
		for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
			Map.Entry param = (Map.Entry) i.next();
			_method.addParameter((String) param.getKey(), (String) param.getValue());
		}
		try {
			_client.executeMethod(_method);
		} catch (ConnectException e) {
			throw new NoConnectionException(_url + ": " + e.getMessage(), e);
		} catch (UnknownHostException e) {
			throw new NoConnectionException(_url + ": unknown host " + e.getMessage(), e);
		} catch (ConnectTimeoutException e) {
			throw new NoConnectionException(_url + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the status code of the last response.
	 */
	public int getResponseCode() {
		return _method.getStatusCode();
	}

	/**
	 * Returns the content type of the last response, or null if it has none.
	 */
	public String getResponseContentType() {
		Header header = _method.getResponseHeader("Content-Type");
		return header == null ? null : header.getValue();
	}

	/**
	 * Returns the body of the last response, or null if it has none.
	 */
	public InputStream getResponseBodyAsStream() throws IOException {
		return _method.getResponseBodyAsStream();
	}

	/**
	 * Releases the connection of the last request, if any.
	 */
	public void releaseRequest() {
		if (_method != null) {
			_method.releaseConnection();
			_method = null;
		}
	}
}
