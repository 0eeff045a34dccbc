/*
 * Serves an HTML help page that lists the manual PDFs found under the servlet's own path for the
 * user's language. When online help is configured and the request does not turn it off, the page
 * also carries a hidden probe image and an on-load script that check whether the online help
 * server is reachable. init reads the three init-params once. doGet builds the probe and online
 * URLs from the context parameter, renders the dialog layout, and hands the PDF list to
 * renderContent, which gets its entries from getManuals. In online mode the offline row starts
 * hidden and a visible check row comes first.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.jif.cm.CMAuthCodeAccessor;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.version.Version;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Displays information on presently available help.
 * </p><p>
 * Expected init-params are: <dl>
 * <dt><code>onlineHelpUrl</code></dt> <dd>URL of the server, where the html online help is hosted</dd>
 * <dt><code>onlineCheckImage</code></dt> <dd>URL of an image that is supposed to be available in
 *   case the server at <code>onlineHelpUrl</code> is reachable</dd>
 * <dt><code>manualPattern</code></dt> <dd>pattern matching PDFs with <code>group(1)</code> being
 *   the manual name to display in a link's text, and <code>group(2)</code> being the
 *   ISO-639-1 language code that the PDF is written in (eg. /HTMLGui/manuals/cm_admin_chapters-(\w{2}).pdf)</dd>
 * </dl>
 */
public class HelpServlet extends HttpServlet {
	private static final long serialVersionUID = 4745759568707679661L;

    /**
     * This is the mapping the container is supposed to use.
     */
    public static final String SERVLET_MAPPING = "/NPS/doc";

    private static final LocalizedMessage TITLE =
        new LocalizedMessage("manuals_title", "com.belbelio.cm.htmlgui.browse.localizer");

    private static final LocalizedMessage CHECK =
        new LocalizedMessage("manuals_check", "com.belbelio.cm.htmlgui.browse.localizer");

    private static final LocalizedMessage OFFLINE =
        new LocalizedMessage("manuals_offline", "com.belbelio.cm.htmlgui.browse.localizer");

    private static final LocalizedMessage PDFS_MISSING =
        new LocalizedMessage("manuals_pdfsMissing", "com.belbelio.cm.htmlgui.browse.localizer");

    private static final LocalizedMessage MESSAGE =
        new LocalizedMessage("manuals_message", "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * The relative URL of the help page.
     */
    public static final String PARAM_HELP_CONTEXT = "context";
    /**
     * The optional request paramter for forcing offline mode.
     * Setting this to true makes the request ignore any online access to online help.
     */
    public static final String PARAM_OFFLINE = "offline";
    /**
     * The name of the init-parameter containing the regex for finding manuals.
     */
    public static final String INIT_PARAM_MANUAL_PATTERN = "manualPattern";
    /**
     * The optional name of the init-parameter containing the base URL for online help.
     */
    public static final String INIT_PARAM_ONLINE_HELP_URL = "onlineHelpUrl";
    /**
     * The optional name of the init-parameter containing the base URL for online availablity check
     */
    public static final String INIT_PARAM_ONLINE_CHECK_IMAGE_URL = "onlineCheckImage";

    /**
     * Builds the URL of this servlet, optionally for the given help context.
     * Returns null if no valid URI can be built.
     */
    public static URI getHelpUrl(String helpContext) {
        // The help context is appended unencoded, so a value that is illegal in a URI, such as "a
        // b", makes the URI constructor throw and the method returns null.
        try {
            String url = SystemInfo.getInstance().getContextPath() + SERVLET_MAPPING;
            if (helpContext != null) {
                url = url + "?" + PARAM_HELP_CONTEXT + "=" + helpContext;
            }
            return new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private final Log _log = LogFactory.getLog(getClass());
    /**
     * These three fields are set only in init and only read by requests afterwards; a null URL
     * field forces offline mode.
     */
    private String _onlineHelpUrl;
    private String _onlineCheckImageUrl;
    private Pattern _pdfPattern;

    @Override
    public void init() throws ServletException {
        _onlineHelpUrl = getInitParameter(INIT_PARAM_ONLINE_HELP_URL);
        _onlineCheckImageUrl = getInitParameter(INIT_PARAM_ONLINE_CHECK_IMAGE_URL);
        // Pattern.compile throws on a null pattern, so manualPattern is required, while the two
        // URL params may be absent.
        _pdfPattern = Pattern.compile(getInitParameter(INIT_PARAM_MANUAL_PATTERN));
    }

    /**
     * Responds to a GET request and displays information on online and/or offline help.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The page can embed a per-user version ID, so private keeps shared caches from storing
        // it.
        response.setContentType("text/html; charset=UTF-8");
        response.setHeader("Cache-Control", "private");

        // evaluate request parameters
        String context = request.getParameter(PARAM_HELP_CONTEXT);
        // new Boolean(String) is true only for "true" in any case, and a missing parameter gives
        // false; missing URL init-params make the page offline whatever the request says.
        boolean offline = _onlineHelpUrl == null || _onlineCheckImageUrl == null
                || new Boolean(request.getParameter(PARAM_OFFLINE));
        _log.debug("Get help: " + context);

        // render page
        RequestContext requestContext = new RequestContext(request, response, null);
        // An anonymous layout for this page only: it renders no online-help part and turns off
        // keep-alive and the tooltip library script.
        Layout layout = new DialogLayout(true) {
            @Override
            public void renderOnlineHelp(RequestContext requestContext, HtmlWriter out) throws IOException {
                // no online help
            }

            @Override
            protected boolean wantsKeepAlive() {
                return false;
            }

            @Override
            protected boolean requiresTooltipLibraryScript() {
                return false;
            }
        };

        HtmlWriter out = new HtmlWriter(response.getWriter());

        String onLoadScript = null;
        String onlineCheckImageUrl = _onlineCheckImageUrl;
        if (_onlineCheckImageUrl != null) {
            if (context != null) {
                onlineCheckImageUrl = onlineCheckImageUrl + '?' + PARAM_HELP_CONTEXT + '=' + encodeComponent(context);
            }
            // The code is null when no user is in the session or the lookup fails, and then
            // versionId is left out.
            String versionId = createAuthCode(request);
            if (versionId != null) {
                _log.debug("Version ID available");
                onlineCheckImageUrl = onlineCheckImageUrl + (context == null ? '?' : '&') + "versionId=" + versionId;
            }
            if (!offline) {
                String onlineHelpUrl = createOnlineUrl(request, context);
                _log.debug("Online help URL: " + onlineHelpUrl);
                // The online URL is placed in single quotes inside the script; in offline mode no
                // on-load script is passed.
                onLoadScript = "nps.onlineCheck('onlineCheck','" + onlineHelpUrl + "')";
            }
        }

        // renderBegin must run before the table rows are written and renderEnd after them, with
        // the same layout.
        Layout.renderBegin(requestContext, out, layout, TITLE, 0, null, onLoadScript, null, null);

        if (offline) {
            out.write("<tr id='offline' class='main'>");
        } else {
            // This logs the configured image URL, not the one extended with query parameters.
            _log.debug("Online check: " + _onlineCheckImageUrl);
            out.write("<tr id='check' class='main'><td class='main dialog'>\n");
            out.write("<img name='onlineCheck' src='" + onlineCheckImageUrl + "' style='display:none;'/>");
            out.write(CHECK, Collections.singletonList(request.getLocale()));
            // The relative href replaces the whole query, so the reloaded page has offline=true
            // but no context.
            out.write("<br/>(<a href='?offline=true'>");
            out.write(OFFLINE, Collections.singletonList(request.getLocale()));
            out.write("</a>)\n");
            out.write("</td></tr>\n");

            out.write("<tr id='offline' class='main' style='display: none;'>");
        }
        out.write("<td class='main dialog'>\n");

        // The manuals are looked up in the directory named by the servlet path, and their language
        // comes from the request context's locale.
        renderContent(
                out, context, requestContext.getLocale(), request.getServletPath(), request.getContextPath());

        out.write("</td></tr>\n");

        Layout.renderEnd(requestContext, out, layout, 0, null);
    }

    /**
     * Builds an accessor from the XML API config and the session user's client and returns its
     * auth code, or null if there is no user or an XMLAPIException is logged.
     */
    private String createAuthCode(HttpServletRequest request) {
        UserInfo userInfo = SessionData.getInstance().getUserInfo();
        try {
            return userInfo == null
                ? null
                : new CMAuthCodeAccessor(SystemInfo.getInstance().getXmlapiConfig(), userInfo.getClient()).getAuthCode();
        } catch (XMLAPIException e) {
            _log.warn("Cannot get versionId" + e.getMessage());
            return null;
        }
    }

    /**
     * The context is encoded segment by segment into the path and also as a single component for
     * the campaign value, where '/' becomes %2F. The full version is appended to utm_source
     * unencoded. Without a context, the base URL is used and utm_campaign is empty.
     */
    private String createOnlineUrl(HttpServletRequest request, String context) {
        return (context == null
                ? _onlineHelpUrl
                : _onlineHelpUrl + "/" + encodePath(context))
            + "?"
            + "utm_medium=fiona_online_help"
            + "&utm_source="
            + Version.getFullVersion()
            + "&utm_campaign="
            + (context == null ? "" : encodeComponent(context));
    }

    private static String encodeComponent(String value) {
        try {
            // URLEncoder does form encoding and turns spaces into '+', so these are replaced by
            // %20 for use in paths and queries. UTF-8 is a charset every Java platform must
            // support.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static String encodePath(String path) {
        StringBuilder result = new StringBuilder();
        // A limit of -1 keeps empty segments, so "a//b/" splits into "a", "", "b", "" and joins
        // back to "a//b/" with its slashes in place.
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                result.append('/');
            }
            result.append(encodeComponent(segments[i]));
        }
        return result.toString();
    }

    private void renderContent(
            HtmlWriter out,
            String context,
            Locale locale,
            String path,
            String contextPath) throws IOException {
		out.write("<p>");
		List<Locale> locales = Collections.singletonList(locale);
		out.write(MESSAGE, locales);
		out.write("</p>\n");

		// The map's keys are display names and its values are resource paths, in the order the
		// container returns them.
		Map<String, String> pdfs = getManuals(path, locale.getLanguage());
		if (pdfs.isEmpty()) {
			out.write("<p>");
			out.write(PDFS_MISSING, locales);
			out.write("</p>\n");
        } else {
            out.write("<ul>");
            for (Map.Entry<String, String> pdf : pdfs.entrySet()) {
                // Resource paths are relative to the web application, so the context path is
                // prefixed to make a working link.
                out.write("<li><a href='" + contextPath + pdf.getValue() + "'>");
                out.write(pdf.getKey());
                out.write("</a></li>\n");
            }
            out.write("</ul>\n");
        }
    }

    /**
     * Returns manual name to resource path for each resource directly under path whose name
     * matches the pattern with group 2 equal to the language. The pattern needs at least two
     * groups.
     */
    Map<String, String> getManuals(String path, String language) {
        Map<String, String> pdfs = new LinkedHashMap<String, String>();

        // getResourcePaths returns null when nothing is under the directory, and the loop then
        // runs over an empty set.
        Set<?> paths = getServletContext().getResourcePaths(path + '/');
        for (Iterator<?> iterator = paths == null ? Collections.emptySet().iterator() : paths.iterator();
                iterator.hasNext(); ) {
            // Stripping the directory leaves a leading slash, which the matcher skips. Example:
            // path "/doc", entry "/doc/guide-en.pdf" and pattern "(\w+)-(\w{2})\.pdf" with
            // language "en" map "guide" to "/doc/guide-en.pdf".
            String name = ((String) iterator.next()).substring(path.length());
            Matcher matcher = _pdfPattern.matcher(name.substring(1));
            // getLanguage returns a lowercase code that must equal group 2 exactly. Two files with
            // the same group 1 keep only the later path.
            if (matcher.matches() && language.equals(matcher.group(2))) {
                pdfs.put(matcher.group(1), path + name);
            }
        }

        return pdfs;
    }
}
