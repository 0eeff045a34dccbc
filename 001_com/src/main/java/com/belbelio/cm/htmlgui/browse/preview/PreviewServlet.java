/*
 * Serves previews of content-management objects over HTTP and builds the URLs that reach them. The
 * static helpers assemble a URL from the context URL, servlet name, session id or "-", browse page
 * name, master template, a mode bit set and the object path, taking defaults from the session's
 * user preferences. doGet wraps each request in a PreviewRequest and installs its system info in
 * CMSystemInfo, clearing it again in finally. It then runs the preview and answers 304 or streams
 * the data. HTML is passed through a callback parser with a converter callback, while other text
 * and binary data are copied unchanged. A missing session leads to a redirect or a 401, a missing
 * object to a 404, an unreadable one to a 403, and any other failure to a 500 with a localized
 * message.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.CMSystemInfo;
import com.belbelio.cm.htmlgui.browse.DispatchPageServlet;
import com.belbelio.cm.htmlgui.browse.GuiPages;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.fileutil.CopyShop;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlparser.Callback;
import com.belbelio.libs.htmlparser.CallbackException;
import com.belbelio.libs.htmlparser.CallbackParser;
import com.belbelio.libs.htmlparser.ParseException;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedLocalizableException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMPreview;
import com.belbelio.libs.oif.cm.ContentDoesNotExistException;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.LocalizableException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses can change behaviour through the protected hooks loginOnDemand, handleError,
 * handleMissing, handleRestricted, processHtmlResponse and createHtmlParserCallback.
 */
public class PreviewServlet extends HttpServlet {
    private static final Log _log = LogFactory.getLog(PreviewServlet.class);

    /**
     * Bundle base for the keys used below: not_logged_in, internal_error, content_not_found,
     * object_not_found and object_not_readable.
     */
    protected final static String LOCALIZER_BASE = "com.belbelio.cm.htmlgui.browse.preview.Preview";

    /**
     * Used as the path segment directly after the web application context for full previews.
     */
    public final static String FULL_PREVIEW_SERVLET_NAME = "preview";

    /**
     * Put into the URL in place of a session id when withSession is false.
     */
    static final String INVALID_SESSION_ID = "-";

    /**
     * getPreviewUrlPrefix also puts this in the URL when the browse page name is null.
     */
    static final String INVALID_BROWSE_PAGE_NAME = "-";

    /**
     * Distinct bits, so they can be combined in one int mode that is written as a decimal URL
     * segment; getPreviewMode only ever sets the two lowest.
     */
    static final int MODE_PREFER_EDITED_CONTENTS = 0x01;

    static final int MODE_PREFER_EDITED_TEMPLATES = 0x02;

    static final int MODE_SHOW_EDIT_BUTTONS = 0x04;

    static final int MODE_ENABLE_PM_SUPPORT = 0x08;

    /**
     * Released content is exported unless the user prefers edited contents, so the export path
     * follows the same preference that later sets the mode bit.
     */
    public static String getPreviewUrl(HttpServletRequest request, String template,
            CMObjectHandle handle, boolean withSession)
            throws OifException {
        boolean wantsReleased =
                ! SessionData.getInstance().getPreferences().getBoolean("preferEditedContents");
        String path = handle.fetchObject(true).getExportPath(wantsReleased);
        return getPreviewUrl(request, template, path, withSession);
    }

    public static String getPreviewUrl(HttpServletRequest request, String template,
            String path, boolean withSession) {
        UserPreferences prefs = SessionData.getInstance().getPreferences();
        // A null template falls back to the user's defaultTemplate preference.
        if (template == null) {
            template = (String) prefs.get("defaultTemplate");
        }
        int mode = getPreviewMode(prefs.getBoolean("preferEditedTemplates"),
                prefs.getBoolean("preferEditedContents"));
        return getPreviewUrl(request, FULL_PREVIEW_SERVLET_NAME, INVALID_BROWSE_PAGE_NAME, path,
                template, mode, withSession);
    }

    public static String getPreviewUrl(HttpServletRequest request, String servletName,
            String browsePageName, String path, String masterTemplate, int mode,
            boolean withSession) {
        // With withSession true, getSession(true) creates a session if none exists, so the URL
        // always carries a real id; otherwise it carries "-".
        return getPreviewUrl(
                getBaseUrl(request) + request.getContextPath(),
                servletName,
                withSession ? request.getSession(true).getId(): INVALID_SESSION_ID,
                browsePageName,
                masterTemplate,
                mode,
                path
        );
    }

    /**
     * Passes a null template so the defaultTemplate preference applies, and encodes the result
     * with encodeURL so the container can add a session id to it.
     */
    public static String getEncodedPreviewUrl(RequestContext context,
        CMObjectHandle handle) throws OifException {
        return context.getResponse().encodeURL(
            getPreviewUrl(context.getRequest(), null, handle, true));
    }

    public static String getEncodedPreviewUrl(
            RequestContext context,
            String servletName,
            String browsePageName,
            String path,
            String masterTemplate,
            int mode) {
        return context.getResponse().encodeURL(getPreviewUrl(
            context.getRequest(), servletName, browsePageName, path, masterTemplate, mode, true));
    }

    private static String getBaseUrl(HttpServletRequest request) {
        String url = new StringBuffer(request.getRequestURL()).toString();
        String uri = request.getRequestURI();
        if (url.endsWith(uri)) {
            url = url.substring(0, url.length() - uri.length());
        }
        return url;
    }

    static String getSessionPreviewUrlPrefix(String contextUrl, String servletName,
            String sessionId) {
        StringBuffer result = new StringBuffer();
        result.append(contextUrl);
        if ((result.length() == 0 || result.charAt(result.length() - 1) != '/')
                && !servletName.startsWith("/")) {
            result.append('/');
        }
        result.append(servletName);
        result.append('/');
        result.append(sessionId);
        _log.debug("session previewUrlPrefix: " + result.toString());
        return result.toString();
    }

    static String getPreviewUrlPrefix(String contextUrl, String servletName, String sessionId,
            String browsePageName, String masterTemplate, int mode) {
        String result = getSessionPreviewUrlPrefix(contextUrl, servletName, sessionId)
                        + "/"
                        + (browsePageName == null ? INVALID_BROWSE_PAGE_NAME : browsePageName)
                        + "/"
                        + masterTemplate
                        + "/"
                        + mode;
        _log.debug("previewUrlPrefix: " + result);
        return result;
    }

    static String getPreviewUrl(String contextUrl, String servletName, String sessionId,
            String browsePageName, String masterTemplate, int mode, String path) {
        StringBuffer result = new StringBuffer();
        result.append(getPreviewUrlPrefix(contextUrl, servletName, sessionId, browsePageName,
                masterTemplate, mode));
        // The path is appended without a separator, so it must start with '/' to form its own
        // segment after the mode.
        result.append(path);
        // A trailing slash is dropped unless the path is a single character. For example, "/docs/"
        // ends the URL with "/3/docs", while "/" alone keeps "/3/".
        if (path.length() > 1 && result.charAt(result.length() - 1) == '/') {
            result.setLength(result.length() - 1);
        }
        _log.debug("previewUrl: " + result.toString());
        return result.toString();
    }

    public static int getPreviewMode(boolean preferEditedTemplates, boolean preferEditedContents) {
        // Addition equals bitwise OR here because the flags are distinct bits, e.g. (true, true)
        // gives 3 and (true, false) gives 2.
        return (preferEditedTemplates ? MODE_PREFER_EDITED_TEMPLATES : 0) +
                (preferEditedContents ? MODE_PREFER_EDITED_CONTENTS : 0);
    }

    /**
     * When true, a request without a session is redirected to the start page to log in; when
     * false, it gets a 401.
     */
    protected boolean loginOnDemand() {
        return true;
    }

    /**
     * POST is served exactly like GET.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        doGet(req, res);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Stays null if the PreviewRequest constructor throws, in which case getErrorLocale falls
        // back to English.
        PreviewRequest request = null;
        try {
            request = new PreviewRequest(req, res);
            CMSystemInfo.setInstance(request.getSystemInfo());
            createResponse(req, res, request);
        } catch (NoSessionException e) {
            handleNoSession(req, res, e);
        } catch (WrappedLocalizableException e) {
            _log.error("Exception during preview.", e);
            Locale locale = getErrorLocale(request);
            // The wrapped exception carries a message key and arguments, so the text is looked up
            // in the user's locale; other exceptions below show their raw message.
            LocalizableException le = e.getLocalizableException();
            LocalizedString message = DispatchPageServlet.guessLocalizedStringForKey(le.getMessage(),
                le.getArguments(), Collections.singletonList(locale));
            handleError(request, res, le, locale, message);
        } catch (Exception e) {
            _log.error("Exception during preview.", e);
            Locale locale = getErrorLocale(request);
            handleError(request, res, e, locale, new LocalizedText(e.getMessage()));
        } finally {
            // Cleared on every path, so the system info installed for this request is not left in
            // place after it.
            CMSystemInfo.setInstance(null);
        }
    }

    private void createResponse(HttpServletRequest req, HttpServletResponse res,
            PreviewRequest request)
            throws OifException, IOException, NoSessionException, PreviewConfigException,
                UnsupportedEncodingException, ServletException {
        CMPreview preview;
        try {
            preview = request.execute();
            // A 304 is sent only for cachable data that has not changed since the
            // If-Modified-Since date the browser sent.
            if (request.isCachable() && ! isModified(req, preview)) {
                _log.debug("Data '" + request.getRequestedPath() +
                        "' not modified. Sending code 304.");
                res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            } else {
                // no-cache makes the browser revalidate each time, so the Last-Modified and
                // If-Modified-Since pair decides between a 304 and a full body.
                res.addHeader("Cache-Control", "private, no-cache");
                if (request.isCachable()) {
                    _log.debug("Data '" + request.getRequestedPath() +
                            "' have modification time " + preview.getCreationTime() +
                            ". Sending it to the browser.");
                    res.setDateHeader("Last-Modified", preview.getCreationTime());
                } else {
                    _log.debug("Data '" + request.getRequestedPath() +
                            "' must not be cached by the browser.");
                    res.addHeader("Expires", "0");
                }
                if (request.isBinary()) {
                    res.setContentType(request.getMimeType());
                    InputStream in = preview.getInputStream();
                    try {
                        writeBinaryResponse(res, in);
                    } finally {
                        in.close();
                    }
                } else {
                    // The same export charset decodes the stored bytes and is declared in the
                    // Content-Type, which the container uses to encode the output of getWriter.
                    String charset = request.getSystemInfo().getExportCharset();
                    res.setContentType(request.getMimeType() + ";charset=" + charset);
                    Reader in = new InputStreamReader(preview.getInputStream(), charset);
                    try {
                        writeTextResponse(res, request, in);
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (NoReadPermissionException e) {
            // A read-permission failure becomes a 403, and a missing object or content becomes a
            // 404, without going through the 500 path in doGet.
            handleRestricted(e, request);
        } catch (DoesNotExistException e) {
            _log.warn("Object or content not found: " + request.getRequestedPath());
            handleMissing(e, request, request.wantsEditedContent());
        }
    }

    private void handleNoSession(HttpServletRequest req, HttpServletResponse res,
            NoSessionException e) throws IOException {
        // For example, a URI of "/ctx/preview/x", a query of "a=1" and session id "s1" redirect to
        // "/ctx/preview/x;jsessionid=s1?a=1".
        StringBuffer myUrl = new StringBuffer(req.getRequestURI());
        String queryString = req.getQueryString();
        if (queryString != null) {
            queryString = '?' + queryString;
        } else {
            queryString = "";
        }
        // A URL that carries the session id already names no session; sending it again would
        // redirect for ever.
        if (e.getSessionId() != null && myUrl.indexOf(";jsessionid=") < 0) {
            myUrl.append(";jsessionid=");
            myUrl.append(e.getSessionId());
            myUrl.append(queryString);
            res.sendRedirect(myUrl.toString());
        } else if (loginOnDemand()) {
            // The requested URL, query included, is stored under "gotourl" in a session that is
            // created if necessary, so that the start page can return to it after login.
            HttpSession session = req.getSession(true);
            myUrl.append(queryString);
            session.setAttribute("gotourl", myUrl.toString());
            String url = res.encodeRedirectURL(req.getContextPath() + GuiPages.START_PAGE_URI);
            res.sendRedirect(url);
        } else {
            Locale locale = PreviewRequest.getLocale(req.getSession(false));
            res.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                new LocalizedMessage("not_logged_in", LOCALIZER_BASE).get(locale));
        }
    }

    protected void handleError(PreviewRequest request,
        HttpServletResponse res, Throwable exception, Locale locale,
        LocalizedString message) throws IOException {
        // The localized cause is passed as an argument of the internal_error message and sent in
        // the user's locale with status 500.
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                new LocalizedMessage("internal_error", LOCALIZER_BASE,
                new Object[] { message }).get(locale));
    }

    protected void handleMissing(DoesNotExistException e, PreviewRequest request,
        boolean wantedEditedContent) throws IOException {
        Locale locale = getErrorLocale(request);
        // ContentDoesNotExistException selects content_not_found; any other DoesNotExistException
        // selects object_not_found. In both cases the requested path is the message argument.
        boolean content = e instanceof ContentDoesNotExistException;
        LocalizedString message =
                new LocalizedMessage(content ?
                    "content_not_found" : "object_not_found",
                 LOCALIZER_BASE, new String[] { request.getRequestedPath() });
        request.getServletResponse().sendError(HttpServletResponse.SC_NOT_FOUND,
            message.get(locale));
    }

    protected void handleRestricted(NoReadPermissionException e, PreviewRequest request)
        throws IOException {
        // Sends a 403 whose message names the requested path in the user's locale.
        Locale locale = getErrorLocale(request);
        LocalizedString message =
                new LocalizedMessage("object_not_readable",
                 LOCALIZER_BASE, new String[] { request.getRequestedPath() });
        request.getServletResponse().sendError(HttpServletResponse.SC_FORBIDDEN,
            message.get(locale));
    }

    private void writeBinaryResponse(HttpServletResponse res, InputStream in)
            throws IOException {
        try {
            OutputStream out = res.getOutputStream();
            try {
                // The output stream is closed before the input stream, and each is closed even if
                // the copy fails.
                CopyShop.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void writeTextResponse(HttpServletResponse res, PreviewRequest request,
            Reader in) throws IOException, NoSessionException, OifException,
            ServletException {
        try {
            Writer out = res.getWriter();
            try {
                processTextResponse(request, in, out);
            } finally {
                out.close();
            }
        } finally {
           in.close();
        }
    }

    private void processTextResponse(PreviewRequest request, Reader in, Writer out)
            throws IOException, NoSessionException, OifException, ServletException {
        // Only the exact type "text/html" is parsed; every other text type is copied character for
        // character.
        if ("text/html".equals(request.getMimeType())) {
            processHtmlResponse(request, in, out);
        } else {
            CopyShop.copy(in, out);
        }
    }

    protected void processHtmlResponse(PreviewRequest request, Reader in, Writer out)
        throws ServletException, NoSessionException, OifException {
        // Both parse and I/O errors are wrapped in ServletException, so doGet reports them through
        // handleError as a 500.
        try {
            Callback callback = createHtmlParserCallback(request, out);
            CallbackParser parser = new CallbackParser(in);
            parser.setCallback(callback);
            parser.parse();
        } catch (ParseException e) {
            throw new ServletException(e);
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    protected Callback createHtmlParserCallback(PreviewRequest request, Writer out)
            throws NoSessionException, OifException {
        // Default callback: a PreviewConverter that writes the converted HTML to out and has the
        // servlet request and response to work with.
        return new PreviewConverter(out, request.getServletRequest(), request.getServletResponse());
    }

    /**
     * Returns true if the contents identified by the given preview should be
     * sent to the browser.
     */
    private boolean isModified(HttpServletRequest req, CMPreview preview) {
        // After truncation, a time of 1234567 ms becomes 1234000, which is not newer than a header
        // value of 1234000, so the browser gets a 304.
        long lastModified = preview.getCreationTime();
        // The header data has only seconds accuracy.
        lastModified -= lastModified % 1000;
        try {
            // getDateHeader returns -1 when the header is absent, so any real creation time counts
            // as modified. An unparsable value throws, and the data is then sent in full.
            long lastDelivered = req.getDateHeader("If-Modified-Since");
            return lastModified > lastDelivered;
        } catch (Exception e) {
            _log.warn("ignoring invalid header If-Modified-Since: " +
                    req.getHeader("If-Modified-Since"), e);
            return true;
        }
    }

    protected Locale getErrorLocale(PreviewRequest request) {
        // English is used when there is no request or no session to take a locale from.
        Locale locale = Locale.ENGLISH;
        if (request != null) {
            try {
                locale = PreviewRequest.getLocale(request.getSession());
            } catch (NoSessionException e) {
                // ignore
            }
        }
        return locale;
    }
}
