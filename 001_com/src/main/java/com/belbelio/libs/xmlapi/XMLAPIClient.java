package com.belbelio.libs.xmlapi;

import com.belbelio.libs.http.HttpHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Client of the CM's XML API over HTTP. Payloads are posted to <code>/xmlapi</code>, streams are
 * stored and fetched by ticket at <code>/xmlapi/stream</code>. Every request carries the login,
 * the password (if set) and the session ({@link #getSession()}, asked anew for every request).
 * <p>
 * A client is a Spring bean (host, port, login, password). Copies made with
 * {@link #XMLAPIClient(XMLAPIClient)} share one connection pool, whose size
 * {@link #setMaxConnections(int)} sets, and one {@link HttpHelper}. The methods may be called
 * from several threads at once.
 */
public class XMLAPIClient {

	private static final Log _log = LogFactory.getLog(XMLAPIClient.class);

	private static final String PATH_QUERY = "/xmlapi";
	private static final String PATH_STREAM = "/xmlapi/stream";
	private static final String CONTENT_TYPE_XML = "text/xml; charset=UTF-8";
	private static final String CONTENT_TYPE_BINARY = "application/octet-stream";
	private static final String DEFAULT_CHARSET = "UTF-8";
	private static final int DEFAULT_MAX_CONNECTIONS = 20;

	/**
	 * What all copies of a client share: the connection pool and the HTTP helper.
	 */
	private static class Shared {
		private final MultiThreadedHttpConnectionManager _connectionManager =
				new MultiThreadedHttpConnectionManager();
		private final HttpClient _httpClient;
		private HttpHelper _httpHelper;

		Shared() {
			setMaxConnections(DEFAULT_MAX_CONNECTIONS);
			_httpClient = new HttpClient(_connectionManager);
		}

		void setMaxConnections(int maxConnections) {
			HttpConnectionManagerParams params = _connectionManager.getParams();
			params.setDefaultMaxConnectionsPerHost(maxConnections);
			params.setMaxTotalConnections(maxConnections);
		}

		synchronized HttpHelper getHttpHelper() {
			if (_httpHelper == null) {
				_httpHelper = new HttpHelper();
			}
			return _httpHelper;
		}
	}

	private final Shared _shared;
	private volatile String _host = "localhost";
	private volatile int _port = -1;
	private volatile String _login;
	private volatile String _password;
	private volatile String _session;

	/**
	 * Creates a client for localhost without port, login or password.
	 */
	public XMLAPIClient() {
		_shared = new Shared();
	}

	/**
	 * Creates a client with the settings of the given one (host, port, login, password, session),
	 * sharing its connection pool and HTTP helper.
	 */
	public XMLAPIClient(XMLAPIClient client) {
		_shared = client._shared;
		_host = client._host;
		_port = client._port;
		_login = client._login;
		_password = client._password;
		_session = client._session;
	}

	/**
	 * Sets the host of the CM.
	 */
	public void setHost(String host) {
		_host = host;
	}

	/**
	 * Sets the HTTP port of the CM.
	 */
	public void setPort(int port) {
		_port = port;
	}

	/**
	 * Returns the login the requests are made for.
	 */
	public String getLogin() {
		return _login;
	}

	/**
	 * Sets the login the requests are made for. A password set for another login is dropped.
	 */
	public void setLogin(String login) {
		if (_login == null ? login != null : !_login.equals(login)) {
			_password = null;
		}
		_login = login;
	}

	/**
	 * Sets the password of the login; without one the login is sent alone.
	 */
	public void setPassword(String password) {
		_password = password;
	}

	/**
	 * Sets the session id sent with every request.
	 */
	public void setSession(String session) {
		_session = session;
	}

	/**
	 * Returns the session id to send; called for every request.
	 */
	public String getSession() {
		return _session;
	}

	/**
	 * Returns the URL the payloads are posted to, e.g. <code>http://localhost:8080/xmlapi</code>.
	 */
	public URL getServerUrl() {
		try {
			return new URL("http", _host, _port, PATH_QUERY);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Limits the number of requests to the CM that run at the same time, for this client and all
	 * its copies. Values below 1 count as 1.
	 */
	public void setMaxConnections(int maxConnections) {
		_shared.setMaxConnections(Math.max(1, maxConnections));
	}

	/**
	 * Returns the HTTP helper shared by this client and its copies.
	 */
	public HttpHelper getHttpHelper() {
		return _shared.getHttpHelper();
	}

	/**
	 * Sends the payload and returns the answer. Errors that the CM answers with stay in the
	 * answer, as codes of the responses or as its payload-level code.
	 *
	 * @throws XMLAPIRemoteAccessException if the CM cannot be reached or does not answer with
	 *         HTTP 200
	 * @throws XMLAPISyntaxException if the answer is no payload
	 */
	public XMLAPIResponsePayload query(XMLAPIRequestPayload payload) throws XMLAPIException {
		byte[] body = serialize(payload.createDocumentToSend(_login, _password, getSession()));
		String url = getServerUrl().toExternalForm();
		PostMethod method = new PostMethod(url);
		try {
			method.setRequestEntity(new ByteArrayRequestEntity(body, CONTENT_TYPE_XML));
			int status = _shared._httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				throw new XMLAPIRemoteAccessException("HTTP " + status + " from " + url);
			}
			return new XMLAPIResponsePayload(parse(method.getResponseBodyAsStream()));
		} catch (IOException e) {
			_log.debug("request to " + url + " failed", e);
			throw new XMLAPIRemoteAccessException(e.getMessage() + " (" + url + ")");
		} finally {
			method.releaseConnection();
		}
	}

	private static byte[] serialize(Document document) throws XMLAPISyntaxException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, DEFAULT_CHARSET);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toByteArray();
		} catch (TransformerException e) {
			throw new XMLAPISyntaxException(e.getMessage());
		}
	}

	private static Document parse(InputStream in) throws XMLAPISyntaxException, IOException {
		if (in == null) {
			throw new XMLAPISyntaxException("empty answer");
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (SAXException e) {
			throw new XMLAPISyntaxException(e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new XMLAPISyntaxException(e.getMessage());
		}
	}

	/**
	 * Stores the stream's content on the CM and returns its ticket.
	 *
	 * @param contentType the content type, e.g. <code>text/plain; charset=UTF-8</code>; null for
	 *        binary data
	 */
	public StreamingTicket uploadTicket(InputStream stream, String contentType) throws IOException {
		return upload(new InputStreamRequestEntity(stream, contentTypeOrBinary(contentType)));
	}

	/**
	 * Stores the file's content on the CM and returns its ticket.
	 *
	 * @param contentType the content type; null for binary data
	 */
	public StreamingTicket uploadTicket(File file, String contentType) throws IOException {
		return upload(new FileRequestEntity(file, contentTypeOrBinary(contentType)));
	}

	private static String contentTypeOrBinary(String contentType) {
		return contentType == null ? CONTENT_TYPE_BINARY : contentType;
	}

	private StreamingTicket upload(RequestEntity entity) throws IOException {
		PostMethod method = new PostMethod(getStreamUrl(PATH_STREAM));
		try {
			method.setQueryString(getCredentials());
			method.setRequestEntity(entity);
			checkStatus(method, _shared._httpClient.executeMethod(method));
			return new StreamingTicket(method.getResponseBodyAsString().trim());
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Returns the content of the ticket's stream. Closing the stream, or reading it to its end,
	 * frees the connection.
	 */
	public InputStream downloadStream(StreamingTicket ticket) throws IOException {
		return bodyOf(download(ticket));
	}

	/**
	 * Returns the content of the ticket's stream as text, decoded with the charset of its content
	 * type (UTF-8 if none is given).
	 */
	public Reader downloadReader(StreamingTicket ticket) throws IOException {
		final GetMethod method = download(ticket);
		String charset = DEFAULT_CHARSET;
		Header header = method.getResponseHeader("Content-Type");
		if (header != null) {
			HeaderElement[] elements = header.getElements();
			if (elements.length > 0) {
				NameValuePair parameter = elements[0].getParameterByName("charset");
				if (parameter != null && parameter.getValue() != null) {
					charset = parameter.getValue();
				}
			}
		}
		return new InputStreamReader(bodyOf(method), charset);
	}

	/**
	 * Starts the download; the caller owns the connection.
	 */
	private GetMethod download(StreamingTicket ticket) throws IOException {
		GetMethod method = new GetMethod(
				getStreamUrl(PATH_STREAM + "/" + URIUtil.encodeWithinPath(ticket.getId(), DEFAULT_CHARSET)));
		boolean ok = false;
		try {
			method.setQueryString(getCredentials());
			checkStatus(method, _shared._httpClient.executeMethod(method));
			ok = true;
			return method;
		} finally {
			if (!ok) {
				method.releaseConnection();
			}
		}
	}

	/**
	 * The response body that frees the connection when it is closed.
	 */
	private static InputStream bodyOf(final HttpMethod method) throws IOException {
		InputStream in = method.getResponseBodyAsStream();
		if (in == null) {
			method.releaseConnection();
			return new ByteArrayInputStream(new byte[0]);
		}
		return new FilterInputStream(in) {
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					method.releaseConnection();
				}
			}
		};
	}

	private String getStreamUrl(String path) {
		try {
			return new URL("http", _host, _port, path).toExternalForm();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	private NameValuePair[] getCredentials() {
		List parameters = new ArrayList();
		addParameter(parameters, "login", _login);
		addParameter(parameters, "password", _password);
		addParameter(parameters, "session", getSession());
		return (NameValuePair[]) parameters.toArray(new NameValuePair[parameters.size()]);
	}

	private static void addParameter(List parameters, String name, String value) {
		if (value != null) {
			parameters.add(new NameValuePair(name, value));
		}
	}

	private static void checkStatus(HttpMethod method, int status) throws IOException {
		if (status != HttpStatus.SC_OK) {
			throw new IOException("HTTP " + status + " from " + method.getPath());
		}
	}
}
