/*
 * Renders a client-side editor component into the page under the id "html", writing its
 * configuration, loader and helper scripts as script tags. loadData only records the data's path,
 * and saveData always reports success. The browser component is given the streaming servlet URL to
 * load its HTML from, and its save is triggered by a generated script function. The user's style
 * colours, role, group names and a locale code picked from the request's preferred locales are
 * embedded in the scripts.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.ButtonPage;
import com.belbelio.cm.htmlgui.browse.EopStreamingServlet;
import com.belbelio.cm.htmlgui.browse.StreamingServlet;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.oif.cm.CMGroupHandle;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Style;
import com.belbelio.libs.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpSession;

public class EopEditor extends DialogEditor {

    /**
     * Matches the "html" key in EditorPage's editor map; getId returns it.
     */
    static final String ID = "html";

    public static final LocalizedString TITLE = new LocalizedMessage( "eop_title", "com.belbelio.cm.htmlgui.browse.localizer" );

    private String _visiblePath;

    public LocalizedString getTitle() {
        return TITLE;
    }

    protected boolean getNeedsRenderingAtBodyLevel() {
        return true;
    }

    /**
     * Must match the function name defined at the end of render; EditorPage uses it as the onclick
     * for both OK and choose-editor.
     */
    public String getSaveFunction() {
        return "npsEopEditorSave";
    }

    protected void initEditor(ButtonPage page, CMEditFieldSpec spec) {
        _visiblePath = null;
    }

    /**
     * Keeps the path for the image base and image_base_path written by render; always returns
     * true, so EditorPage enables OK.
     */
    protected boolean loadData(final StreamingServlet.Data data) {
        _visiblePath = data.getPath();
        return true;
    }

    /**
     * Always true, so EditorPage.accept always goes on to wait for the streamed data.
     */
    protected boolean saveData() {
        return true;
    }

    /**
     * Clears only the stored path; the session argument is not used.
     */
    public void exit(HttpSession session) {
        _visiblePath = null;
    }

    protected URI getLinkDialogUrl(RequestContext context) {
        return PageManager.getPageUri("LinkDialog", null);
    }

    protected URI getImageDialogUrl(RequestContext context) {
        return PageManager.getPageUri("ImageDialog", null);
    }

    /**
     * Script order matters: the component is configured before loadEditor runs, and the role and
     * groups globals are defined before the customization file is included, so code in that file
     * can read them. Most configuration and load steps sit in try/catch blocks that discard
     * browser-side errors.
     */
    public void render(RequestContext context, HtmlWriter out)
            throws IOException {

        out.write("<div class='border'> </div>");

        String streamingUrl = EopStreamingServlet.getUrl(context, getStreamingId());
        String eopDir = SystemInfo.getNpsUri("/eop4/");
        String eopCodeBase = eopDir + "eopro/";
        String eopJSFile = eopCodeBase + "editonpro.js";
        String eopCustomJSFile = eopDir + "eopCustomization.js";
        String eopNpsActionsFile = eopDir + "eopNpsActions.js";
        Set groupHandles;

        // Colours come from the "userStyle" preference, which is cast to Style; the background
        // colour is used both for the start-up screen and for the window face.
        Style style = (Style) SessionData.getInstance().getPreferences().get("userStyle");
        String bgColor = style.getCalculatedProperty("browserBackgroundColor&backgroundColor");
        String fgColor = style.getProperty("browserColor");
        String jreUrl = getJreCodebase();

        out.write(
                "<script type=\"text/javascript\" language=\"javascript\" src=\"" + eopJSFile + "\"></script>\n" +
                "<script type=\"text/javascript\" language=\"javascript\">\n" +
                "try {\n" +
                "var eop = new editOnPro(\"50%\", \"50%\", \"eop\", \"eop\", \"eop\");\n" +
                "eop.setCodebase(\"" + eopCodeBase + "\");\n" +
                "eop.setJREAutoDownloadURL('" + StringUtils.escape(jreUrl) + "');\n" +
                "eop.setUIConfigURL(\"../uiconfig.xml\");\n" +
                "eop.setConfigURL(\"../config.xml\");\n" +
                "eop.setParam(\"OEMServletPath\", \"" + SystemInfo.getNpsUri("/") + "\");\n" +
                "eop.setStartUpScreenBackgroundColor(\"" + bgColor + "\");\n" +
                "eop.setStartUpScreenTextColor(\"" + fgColor + "\");\n" +
                "eop.setParam(\"windowfacecolor\", \"" + bgColor + "\");\n" +
                "eop.setParam(\"innertextcolor\", \"" + fgColor + "\");\n" +
                "eop.setImageBase(\"" + StringUtils.escape(ExportBlobber.getEditorResourceUrl(_visiblePath)) +"\");\n" +
                "eop.setHTMLDataFromURL(\"" + streamingUrl + "\");\n" +
                "eop.setGetHTMLDataURL(\"" + streamingUrl + "\");\n" +
                "eop.setLocaleCode(\"" + getLocaleCode(context) + "\");\n" +
                "eop.setParam(\"button_cancel\", \"" + getLocalText(context, "button_cancel") + "\");\n" +

                "var link_dialog_url=\"" + StringUtils.escape(getLinkDialogUrl(context).toString()) + "?\";\n" +
                "var image_dialog_url=\"" + StringUtils.escape(getImageDialogUrl(context).toString() + "?" + "urp" + "=true") +  "\";\n" +
                "var image_base_path=\"" + StringUtils.escape(_visiblePath) + "\";\n" +
                "} catch(e) {}\n" +
                "</script>\n"
                );

        out.write(
                "<script type=\"text/javascript\" language=\"javascript\">\n" +
                "try {\n" +
                "eop.loadEditor();\n" +
                "} catch(e) {}\n" +
                "</script>\n"
                );

        out.write(
                "<script type=\"text/javascript\" language=\"javascript\" src=\"" + eopNpsActionsFile + "\"></script>\n"
                );

        groupHandles = SessionData.getInstance().getUserInfo().getUser().getGroupHandles();
        String role = SessionData.getInstance().getPreferences().getCurrentRole().getName();

        out.write("<script type=\"text/javascript\" language=\"javascript\">\n");
        out.write("var role = \"" + StringUtils.escape(role) + "\";\n");
        out.write("var groups = new Array(");
        // Puts a comma before every element except the first: groups A and B give new
        // Array("A","B"), and an empty set gives new Array().
        boolean isFirst = true;
        for (Iterator i = groupHandles.iterator(); i.hasNext();) {
            if (!isFirst) out.write(",");
            isFirst = false;

            CMGroupHandle handle = (CMGroupHandle) i.next();
            out.write("\"" + StringUtils.escape(handle.getName()) + "\"");
        }
        out.write(");\n");
        out.write("</script>");

        out.write(
                "<script type=\"text/javascript\" language=\"javascript\" src=\"" + eopCustomJSFile + "\"></script>\n"
                );

        // Defines the save function named by getSaveFunction; it posts the document from the
        // browser component and returns true.
        out.write("<script type=\"text/javascript\" language=\"javascript\">\n");
        // perform save - called by nps-editor
        out.writeln(
                "function npsEopEditorSave(button)");
        out.writeln(
                "{");
        out.writeln(
                "  document.eop.postDocumentToServer()");
        out.writeln(
                "  return true;");
        out.writeln(
                "}");
        out.write("</script>");
    }

    /**
     * Fixed download URL passed to setJREAutoDownloadURL in render.
     */
    protected final String getJreCodebase() {
        return "https://java.sun.com/products/plugin/autodl/jinstall-1_4-windows-i586.cab";
    }


    /**
     * Takes the first preferred locale whose language matches one of the four supported locales,
     * comparing only the language, so the country is ignored. For preferences [ja, de_AT] the
     * result is "de_DE"; fr_CA gives "fr_FR"; with no match the first supported locale, US
     * English, gives "en_US".
     */
    private String getLocaleCode(RequestContext context) {
        final Locale[] supportedLocales = { Locale.US, Locale.GERMANY, Locale.FRANCE, new Locale("es", "ES") };
        Locale locale = null;
        for (Iterator i = context.getPreferredLocales().iterator(); locale == null && i.hasNext();) {
            Locale preferredLocale = (Locale) i.next();
            for (int index = 0; index < supportedLocales.length; index++) {
                if (preferredLocale.getLanguage()
                                                                                .equals(supportedLocales[index].getLanguage())) {
                    locale = supportedLocales[index];
                    break;
                }
            }
        }
        if (locale == null) {
            locale = supportedLocales[0];
        }

        return locale.toString();
    }

    public String getId() {
        return ID;
    }
}
