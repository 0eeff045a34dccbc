/*
 * Serves inline previews whose pages are rewritten by InlinePreviewConverter, and reports failures
 * as an HTML error page. getEncodedPreviewUrl must run first: it stores a Data object (page URL,
 * theme, style) in the session and encodes the edit flag into the preview mode. The converter
 * later reads both when the preview is requested. Missing objects or contents and other errors all
 * go through displayErrorPage, which picks a localized message.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.browse.ErrorLayout;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Layout;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlparser.Callback;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.ContentDoesNotExistException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Style;
import com.belbelio.libs.page.Theme;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Display a preview page.
 * 
 * This servlet inserts visual markers into the preview page as preparation
 * for content editing.
 */
public class InlinePreviewServlet extends PreviewServlet {
    /**
     * This is only a prefix; the browse page name is appended, so each browse page keeps its own
     * Data.
     */
    public static final String PREVIEW_DATA_ATTRIBUTE = Data.class.getName();

    /**
     * Reads the user preferences to choose the object's export path, the template, the style and
     * the preview mode, then delegates to the inherited URL builder with the preview kind
     * "inline".
     */
    public static String getEncodedPreviewUrl(
            RequestContext context, String browsePageName, CMObjectHandle preview,
            boolean isEditingEnabled) throws OifException {
        UserPreferences prefs = SessionData.getInstance().getPreferences();
        CMObject previewObject = preview.fetchObject(true);
        String path = previewObject.getExportPath(!prefs.getBoolean("preferEditedContents"));
        String template = (String) prefs.get("defaultTemplate");
        Style style = (Style) prefs.get("userStyle");
        int mode = getPreviewMode(prefs.getBoolean("preferEditedTemplates"),
                prefs.getBoolean("preferEditedContents"));
        if (isEditingEnabled) {
            // Adds 4 (bit 2), which InlinePreviewConverter.showEditButtons tests.
            mode += (1 << 2);
        }
        HttpSession session =
            context.getRequest().getSession(false);
        if (session != null) {
            // Data is stored before the URL is returned, because the converter built for that URL
            // requires it and fails without it.
            session.setAttribute(
                PREVIEW_DATA_ATTRIBUTE + browsePageName,
                new Data(context, browsePageName, style));
            return getEncodedPreviewUrl(context, "inline", browsePageName, path, template, mode);
        }
        throw new IllegalStateException("Preview URL cannot be evaluated without a session");
    }

    protected boolean loginOnDemand() {
        return false;
    }

    /**
     * A new converter per request gives every page a fresh map counter and script flag.
     */
    protected Callback createHtmlParserCallback(PreviewRequest request, Writer out)
            throws NoSessionException, OifException {
        return new InlinePreviewConverter(out, request);
    }

    protected void handleError(
            PreviewRequest request, HttpServletResponse response, Throwable error, Locale locale,
            LocalizedString title) throws IOException {
        // The response and locale arguments go unused; displayErrorPage works out its own locale.
        displayErrorPage(error, request, title);
    }

    private static String getMessageKey(boolean wantedEditedContent, boolean objectExists) {
        // If the object is missing, the key is object_not_found. If the object exists and edited
        // content was wanted, it is no_content; otherwise it is content_not_found.
        return ! objectExists
            ? "object_not_found"
            : wantedEditedContent ? "no_content" : "content_not_found";
    }

    protected void handleMissing(DoesNotExistException notExistException, PreviewRequest request,
            boolean wantedEditedContent) throws IOException {
        LocalizedString title = new LocalizedMessage(
            getMessageKey(wantedEditedContent,
                notExistException instanceof ContentDoesNotExistException),
            "com.belbelio.cm.htmlgui.browse.preview.Preview",
            new String[] {request.getRequestedPath()});
        displayErrorPage(notExistException, request, title);
    }

    /**
     * Writes the whole error page through the ErrorLayout: a warning icon, the fixed not_found
     * heading and the given title, all in the error locale.
     */
    protected void displayErrorPage(Throwable error, PreviewRequest request, LocalizedString title)
            throws IOException {
        Locale locale = getErrorLocale(request);
        RequestContext context = new PreviewRequestContext(request);
        Layout layout = new ErrorLayout(error, true);
        HtmlWriter w = new HtmlWriter(request.getServletResponse().getWriter());
        LocalizedString heading =
            new LocalizedMessage("not_found", "com.belbelio.cm.htmlgui.browse.preview.Preview");
        Layout.renderBegin(
            context, w, layout, new LocalizedText(request.getRequestedPath()), 1);
        w.write("<table border='0' cellpadding='0' cellspacing='0'");
        w.writeln("width='75%'>");
        w.writeln("<tr>");
        w.write("<td valign='top'>");
        Html.renderImage(w, "ico_hinweis.png", heading, Collections.singletonList(locale));
        w.write("</td>");
        w.write("<td valign='top'><h1 class='fehler'>");
        w.write(heading, Collections.singletonList(locale));
        w.writeln("</h1>");
        w.write("<div class='fehlertxt'>");
        w.write(title, Collections.singletonList(locale));
        w.write("</div>");
        w.writeln("</td>");
        w.writeln("</tr>");
        w.writeln("</table>");
        Layout.renderEnd(context, w, layout, 1, null);
    }

    /**
     * The request context of an error page, over the request and response of the preview.
     */
    class PreviewRequestContext extends RequestContext {
        PreviewRequestContext(PreviewRequest request) throws IOException {
            super(request.getServletRequest(), request.getServletResponse(), null, 0, false);
        }
    }

    /**
     * Holds what the converter needs from the browse page: values captured when the preview URL
     * was built and kept in the session between requests.
     */
    public static class Data {
        private URI _pageUrl;
        private Theme _theme;
        private Style _style;

        /** @exclude */
        public Data(RequestContext context, String browsePageName, Style style) {
            // The page URL is computed once, here, from the context and the browse page name.
            _pageUrl = getPageUrl(context, browsePageName);
            _theme = context.getTheme();
            _style = style;
        }

        /** @exclude */
        public URI getPageUrl() {
            return _pageUrl;
        }

        /** @exclude */
        public Theme getTheme() {
            return _theme;
        }

        /** @exclude */
        public final Style getStyle() {
            return _style;
        }

        private static URI getPageUrl(
                RequestContext context, String browsePageName) {
            return PageManager.getEncodedPageUrl(context, browsePageName, null);
        }
    }
}
