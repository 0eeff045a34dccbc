/*
 * A preview whose bytes come from an HTTP request to the configured dynamic preview server rather
 * than from stored content. Construction takes the servlet request and response bound to the
 * current thread by PreviewSupportFilter; the second constructor also writes the fetched preview's
 * files to the server directory and records its included paths in the session's proxy set.
 * getInputStream forwards the browser's method, query or body, filtered headers and session-kept
 * cookies to the server URL, copies the status and the allowed headers onto the browser response,
 * and saves returned cookies in the session for later calls.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.http.HttpHelper;
import com.belbelio.libs.http.HttpResponse;
import com.belbelio.libs.http.ReleasingInputStream;
import com.belbelio.libs.oif.cm.CMPreview;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;

class ProxyPreview extends CMPreview {

    private final static String POST_METHOD = "POST";

    /**
     * Request headers that are never forwarded; their values are also kept out of the log.
     */
    private final static Set
            FORBIDDEN_REQUEST_HEADERS =
            PreviewRequest.asSet(new String[]{
                "Cookie", "Host", "Connection", "Keep-Alive", "Referer"});

    /**
     * Upstream response headers that are never copied onto the browser response.
     */
    private final static Set
            FORBIDDEN_RESPONSE_HEADERS =
            PreviewRequest.asSet(new String[]{
                "Cookie", "Set-Cookie", "Set-Cookie2", "Content-Length", "Transfer-Encoding", "ETag",
                "Last-Modified"});

    /**
     * Session key of a map of server cookies keyed by name|domain|path, so a later cookie with the
     * same three parts replaces the earlier one.
     */
    private final static String
            SESSION_ATTRIBUTE_COOKIES = HttpClient.class.getName() + "-cookies";
    /**
     * Filled by setThread; outside PreviewSupportFilter these hold null and a new ProxyPreview
     * gets null request and response.
     */
    private final static ThreadLocal
            REQUEST = new ThreadLocal();
    private final static ThreadLocal
            RESPONSE = new ThreadLocal();

    private final String _url;
    private final HttpServletRequest _request;
    private final HttpServletResponse _response;

    static void setThread(final HttpServletRequest req, final HttpServletResponse res) {
        REQUEST.set(req);
        RESPONSE.set(res);
    }

    ProxyPreview(final String urlPrefix, final String visiblePath) throws PreviewConfigException {
        super(visiblePath);
        _url = new StringBuffer()
                .append(getServerUrl())
                .append(urlPrefix)
                .append(visiblePath)
                .toString();
        _request = (HttpServletRequest)REQUEST.get();
        _response = (HttpServletResponse)RESPONSE.get();
    }


    /**
     * Stores the files first, then replaces the whole proxy set with this preview's includes, and
     * registers the directory with deleteOnUnbind of the session data.
     */
    ProxyPreview(final String urlPrefix, final CMPreview preview) throws IOException, PreviewConfigException {
        this(urlPrefix, preview.getVisiblePath());

        final File dir
                = getServerDir(urlPrefix);

        // Store in preview directory and remember included paths in session
        preview.storeAll(dir);
        final Set cache = PreviewRequest.getProxyCache();
        cache.clear();
        cache.addAll(preview.getIncludedVisiblePaths());
        SessionData.getInstance().deleteOnUnbind(dir);
    }

    /**
     * A form-encoded POST is forwarded as its parameter map with the request encoding, any other
     * POST as its raw body with its content type, and every other method as a GET with the
     * original query string appended.
     */
    public InputStream getInputStream() throws IOException {
        try {
            PreviewRequest._log.debug("Fetching preview data via HTTP from " + _url);

            final HttpHelper helper = SystemInfo.getInstance().createClient().getHttpHelper();
            final Map headers = getHeaders(_request);
            final Cookie[] cookies = getCookies();
            final HttpResponse response;

            if (POST_METHOD.equals(_request.getMethod())) {
                final String contentType = _request.getContentType();
                if ("application/x-www-form-urlencoded".equals(contentType)) {
                    response = helper.post(
                            new URL(_url),
                            _request.getParameterMap(),
                            _request.getCharacterEncoding(),
                            cookies,
                            headers);
                }
                else {
                    response = helper.post(
                            new URL(_url),
                            _request.getInputStream(),
                            contentType,
                            cookies,
                            headers);
                }
            }
            else {
                final String queryString = _request.getQueryString();
                response = helper.get(
                        new URL(queryString == null ? _url : _url + "?" + queryString),
                        cookies, headers, false);
            }

            // Status, headers and cookies are handled before the stream is returned, so the
            // browser response is set up before any body is read.
            copyResponseHeaders(response);
            storeCookies(response);
            return new ReleasingInputStream(response);
        }
        catch (Throwable t) {
            PreviewRequest._log.error("An error occured while fetching preview.", t);
            if (t instanceof IOException) {
                throw (IOException)t;
            }
            final IOException e = new IOException(String.valueOf(t.getMessage()));
            e.initCause(t);
            throw e;
        }
    }

    /**
     * Merges the response cookies into the session map, which is put back even when it was just
     * created.
     */
    private void storeCookies(final HttpResponse response) {
        Map cookies = (Map)SessionData.getInstance()
                .get(SESSION_ATTRIBUTE_COOKIES);

        if (cookies == null) {
            cookies = new HashMap();
        }

        final Cookie[] responseCookies = response.getCookies();
        for (int i = 0; i < responseCookies.length; ++i) {
            final Cookie cookie = responseCookies[i];
            final String key = new StringBuffer()
                    .append(cookie.getName())
                    .append("|")
                    .append(cookie.getDomain())
                    .append("|")
                    .append(cookie.getPath())
                    .toString();
            cookies.put(key, cookie);
        }

        SessionData.getInstance()
                .put(SESSION_ATTRIBUTE_COOKIES, cookies);
    }

    private Cookie[] getCookies() {
        final Map cookies = (Map)SessionData.getInstance()
                .get(SESSION_ATTRIBUTE_COOKIES);

        return cookies != null
                ? (Cookie[])cookies.values().toArray(new Cookie[0])
                  : new Cookie[0];
    }

    /**
     * Each header name gets an entry holding all its values; a forbidden name still gets an entry,
     * with an empty array.
     */
    private static Map getHeaders(final HttpServletRequest request) {
        final Map result = new HashMap();
        final Enumeration headers = request.getHeaderNames();
        while (headers.hasMoreElements()) {
            final String name = (String)headers.nextElement();
            final Enumeration enumAttr = request.getHeaders(name);
            final Collection values = new ArrayList();
            while (enumAttr.hasMoreElements()) {
                final String value = (String)enumAttr.nextElement();
                if (FORBIDDEN_REQUEST_HEADERS.contains(name)) {
                    // Value not logged, it may hold session cookies
                    log("[>>] " + name);
                    continue;
                }
                log(">>>> " + name + ": " + value);
                values.add(value);
            }
            result.put(name, values.toArray(new String[0]));
        }
        return result;
    }

    /**
     * Sets the upstream status first, then adds each value of every allowed header, so
     * multi-valued headers keep all their values.
     */
    private void copyResponseHeaders(final HttpResponse response) {
        _response.setStatus(response.getState());
        
        final Map headers = response.getHeaders();
        final Iterator i = headers.keySet().iterator();
        while(i.hasNext()) {
            final String name = (String)i.next();
            final String[] values = (String[])headers.get(name);
            if (FORBIDDEN_RESPONSE_HEADERS.contains(name)) {
                log("[<<] " + name + ": " + values);
                continue;
            }
            log("<<<< " + name + ": " + values);
            for (int j = 0; j < values.length; j++) {
                _response.addHeader(name, values[j]);
            }
        }
    }

    private static void log(final String message) {
        PreviewRequest._log.debug(message);
    }

    /**
     * The configured value is trimmed and one trailing slash is removed; an empty value throws
     * PreviewConfigException.
     */
    private String getServerUrl() throws PreviewConfigException {
        String url = (String)SystemInfo.getInstance()
                .getSystemPreferences().getConfig("dynamicPreviewUrl");
        if ((url = url.trim()).length() == 0) {
            throw new PreviewConfigException("No preview URL configured.");
        }
        return url.charAt(url.length()-1) == '/' ? url.substring(0, url.length()-1) : url;

    }

    /**
     * Trimmed like the server URL; the URL prefix becomes a subdirectory below it, so each prefix
     * of session, page, template and mode gets its own directory.
     */
    public static File getServerDir(final String urlPrefix) throws PreviewConfigException {
        // directory for preview content
        String dir = (String)SystemInfo.getInstance()
                .getSystemPreferences().getConfig("dynamicPreviewDirectory");
        if ((dir = dir.trim()).length() == 0) {
            throw new PreviewConfigException("No preview directory configured.");
        }
        if (dir.charAt(dir.length()-1) == '/') {
            dir = dir.substring(0, dir.length()-1);
        }
        return new File(dir, urlPrefix);
    }
}
