package com.belbelio.libs.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Makes HTTP requests on behalf of the GUI, with the cookies and headers given, and returns the
 * response unread, so that its body can be streamed. All helpers share one pool of connections.
 * The headers are maps of header name to values (<code>String[]</code>); the helper sets
 * Content-Length and Transfer-Encoding itself.
 */
public class HttpHelper {

	/**
	 * No cookies to send.
	 */
	public static final Cookie[] NO_COOKIES = new Cookie[0];

	private static final HttpClient CLIENT = createClient();

	private static HttpClient createClient() {
		MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = manager.getParams();
		// a response can hold its connection for long (a PDF kept open across requests)
		params.setDefaultMaxConnectionsPerHost(params.getMaxTotalConnections());
		return new HttpClient(manager);
	}

	/**
	 * Creates a helper.
	 */
	public HttpHelper() {
	}

	/**
	 * Sends a GET request.
	 *
	 * @param url the URL, with its query
	 * @param cookies the cookies to send where they match the URL
	 * @param headers the request headers
	 * @param followRedirects whether to follow redirects instead of returning them
	 */
	public HttpResponse get(URL url, Cookie[] cookies, Map headers, boolean followRedirects)
			throws IOException {
		GetMethod method = new GetMethod(url.toExternalForm());
		method.setFollowRedirects(followRedirects);
		return execute(method, url, cookies, headers);
	}

	/**
	 * Posts form parameters.
	 *
	 * @param params parameter name to values (<code>String[]</code>)
	 * @param charset the charset to encode the parameters in, or null for ISO-8859-1
	 */
	public HttpResponse post(URL url, Map params, String charset, Cookie[] cookies, Map headers)
			throws IOException {
		PostMethod method = new PostMethod(url.toExternalForm());
		for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
			Map.Entry param = (Map.Entry) i.next();
			String[] values = (String[]) param.getValue();
			for (int j = 0; j < values.length; j++) {
				method.addParameter((String) param.getKey(), values[j]);
			}
		}
		if (charset != null) {
			method.getParams().setContentCharset(charset);
		}
		return execute(method, url, cookies, headers);
	}

	/**
	 * Posts a body.
	 *
	 * @param body the body, read to its end
	 * @param contentType the content type of the body
	 */
	public HttpResponse post(URL url, InputStream body, String contentType, Cookie[] cookies,
			Map headers) throws IOException {
		PostMethod method = new PostMethod(url.toExternalForm());
		method.setRequestEntity(new InputStreamRequestEntity(body, contentType));
		return execute(method, url, cookies, headers);
	}

	private HttpResponse execute(HttpMethodBase method, URL url, Cookie[] cookies, Map headers)
			throws IOException {
		for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
			Map.Entry header = (Map.Entry) i.next();
			String name = (String) header.getKey();
			if ("Content-Length".equalsIgnoreCase(name)
					|| "Transfer-Encoding".equalsIgnoreCase(name)) {
				continue;
			}
			String[] values = (String[]) header.getValue();
			for (int j = 0; j < values.length; j++) {
				method.addRequestHeader(name, values[j]);
			}
		}
		HttpState state = new HttpState();
		for (int i = 0; i < cookies.length; i++) {
			Cookie cookie = cookies[i];
			state.addCookie(new org.apache.commons.httpclient.Cookie(
					cookie.getDomain() != null ? cookie.getDomain() : url.getHost(),
					cookie.getName(), cookie.getValue(),
					cookie.getPath() != null ? cookie.getPath() : "/", null, cookie.getSecure()));
		}
		method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		try {
			CLIENT.executeMethod(null, method, state);
			return new HttpResponse(method, state);
		} catch (IOException e) {
			method.releaseConnection();
			throw e;
		} catch (RuntimeException e) {
			method.releaseConnection();
			throw e;
		}
	}
}
