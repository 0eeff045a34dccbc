package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.version.Version;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AboutPage extends GuiSubpage {
    private static final LocalizedMessage LOGO_TITLE =
            new LocalizedMessage("about_link_to_belbelio_title", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString TITLE =
            new LocalizedMessage("about_title", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString LOGO_ALT =
            new LocalizedMessage("about_logo_alt", "com.belbelio.cm.htmlgui.browse.localizer");

    public AboutPage(String name) {
        // Starts with no buttons, because initForm chooses the real one once it is known whether
        // the page runs as a subdialog.
        super(name, true, false, NO_BUTTON, null);
        setLayout(new DialogWithoutHelpLayout());
    }

    protected void initForm() throws OifException, PageException {
        // A subdialog gets a back button and a standalone dialog gets a close button. The buttons
        // are set before the base initialization runs.
        setButtons(isSubdialog() ? BACK_BUTTON : CLOSE_BUTTON);
        super.initForm();
    }

    protected String getTopPanelClass() {
        return null;
    }

    protected void entered(RequestContext context,
                           BasicInputData dataObject) throws IOException, PageException {
        super.entered(context, dataObject);

        setTitle(TITLE);
    }

    protected void renderPanel(RequestContext context,
                               HtmlWriter out) throws IOException, PageException {
        super.renderPanel(context, out);

        renderLogoArea(context, out);
    }

    protected void renderFields(RequestContext context,
                                HtmlWriter out) throws IOException {
        // Each box opens with a localized legend, lists its rows and closes, and only the first
        // box is followed by vertical spacing.
        List locales = context.getPreferredLocales();
        SystemInfo info = SystemInfo.getInstance();

        renderBoxStart(out, locales, "about_nps");
        renderKeyValuePair(out, locales, "about_nps_version", Version.getFullVersionWithPatchAndRevision());
        // The host and port shown are those of the server URL of the client that SystemInfo
        // creates.
        URL serverURL = info.createClient().getServerUrl();
        // URL.getPort() returns -1 when the server URL has no explicit port, so the protocol's
        // default port is shown then.
        int port = serverURL.getPort() == -1 ? serverURL.getDefaultPort() : serverURL.getPort();
        renderKeyValuePair(out, locales, "about_nps_cmhost", serverURL.getHost() + ":" + port);
        // A missing User-Agent header yields null, which encodeHtmlText returns unchanged.
        renderKeyValuePair(out, locales, "about_nps_browser", context.getRequest().getHeader("User-Agent"));
        renderKeyValuePair(out, locales, "userLogin", SessionData.getInstance().getUserInfo().getLogin());
        renderBoxEnd(context, out, true);

        renderBoxStart(out, locales, "about_server");
        renderKeyValuePair(out, locales, "about_server_info", SystemInfo.getInstance().getServletContext().getServerInfo());
        // The Java and OS values are read from system properties of the server JVM, so they
        // describe the server machine rather than the browser's.
        renderKeyValuePair(out, locales, "about_server_java",
                           System.getProperty("java.vm.name") + " " + System.getProperty("java.version"));
        renderKeyValuePair(out, locales, "about_server_os",
                           System.getProperty("os.name") + " " + System.getProperty("os.version"));
        renderBoxEnd(context, out, false);
    }

    protected void renderBottomArea(RequestContext context,
                                    HtmlWriter out) throws IOException {
        out.write(Version.getHtmlCopyright());
    }

    private void renderBoxStart(HtmlWriter out, List locales, String key) throws IOException {
        out.write("<fieldset><legend>");
        // The legend text is a message key resolved in the browse localizer bundle for the given
        // locales.
        out.write(new LocalizedMessage(key, "com.belbelio.cm.htmlgui.browse.localizer"), locales);
        out.writeln("</legend>");
        out.writeln("<table class='ov'>");
    }

    private void renderBoxEnd(RequestContext context, HtmlWriter out, boolean appendVerticalSpacing) throws IOException {
        out.writeln("</table>");
        out.writeln("</fieldset>");
        if (appendVerticalSpacing){
            Html.renderVerticalSpacing(out);
        }
    }

    private void renderKeyValuePair(HtmlWriter out, List locales, String key, String value) throws IOException {
        out.writeln("<tr>");
        out.write("<td class='ov' style='width: 12em;'>");
        out.write(new LocalizedMessage(key, "com.belbelio.cm.htmlgui.browse.localizer"), locales);
        out.write(":</td>\n<td class='ov'>");
        // The label is localized while the value is escaped, because values come from request
        // headers, system properties and the login.
        out.write(encodeHtmlText(value));
        out.writeln("</td>\n</tr>");
    }

    /**
     * Escapes the five HTML-significant characters; null stays null. For example, a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String encodeHtmlText(String text) {
        if (text == null) {
            return null;
        }
        // The buffer is sized to the input length, and escaped characters only make the result
        // longer.
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&#39;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    private void renderLogoArea(RequestContext context, HtmlWriter out) throws IOException {
        List locales = context.getPreferredLocales();
        boolean de = false;
        // Scans the preferred locales in order, and the first locale whose language is German or
        // English decides. German selects the German site and image, while anything else,
        // including no match or an empty list, falls back to the com site and English image. For
        // example, [fr, de, en] gives German and [fr, en, de] gives English.
        for(Iterator i = locales.iterator(); i.hasNext(); ) {
            Locale locale = (Locale) i.next();
            if (locale.getLanguage().equals("de")) {
                de = true;
                break;
            }
            if (locale.getLanguage().equals("en"))
                break;
        }
        String href = "http://www.vendor-" + (de ? "de" : "com") + ".example/product";
        String image = "pic_about" + (de ? "de" : "en") + ".png";
        out.write("<table");
        Html.renderParam(out, "class", "ov");
        Html.renderParam(out, "style", "width: 100%; margin-bottom: 2em; margin-left: 1em; margin-right: 1em;");
        out.write(">");
        out.write("<tr>");
        out.write("<td style='width: 500px; margin: 0; padding: 0;'><a");
        Html.renderParamEncoded(out, "href", href);
        Html.renderParam(out, "target", "_blank");
        Html.renderParam(out, "title", LOGO_TITLE, locales);
        out.write(">");
        // The logo is rendered at 510 by 203 with localized alt text and title.
        Html.renderImage(out, image, LOGO_ALT, LOGO_TITLE, "510", "203", null, locales, null);
        out.write("</a></td>");
        out.write("<td");
        // The second cell takes the remaining width and is filled with a background image. The
        // style is written encoded because it embeds the image URI.
        Html.renderParamEncoded(out, "style",
                                "width: auto; background: url('" + BrowseUtil.getImageUri("hg_about.png") + "'); margin: 0; padding: 0;");
        out.write("></td></tr>");
        out.write("</table>");
    }

    /**
     * The about page shows no nodes, so any offered nodes are filtered to an empty list, and final
     * keeps subclasses from changing that.
     */
    protected final List filterAffectedNodes(List nodes){
        return Collections.EMPTY_LIST;
    }
}
