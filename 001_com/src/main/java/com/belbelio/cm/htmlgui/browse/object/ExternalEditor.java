/*
 * Edits a content value in a desktop program launched through a Java applet, choosing the program
 * from the user's externalEditors preference by lowercase content type. loadData records the
 * value's MIME type and content type, notes whether it is text, and looks up the program. render
 * then prints either a localized unknown-editor message or the applet plus JavaScript that wires
 * the page's Save and Cancel buttons to the applet. The applet gets the streaming URL for download
 * and upload, so saveData writes nothing itself. initEditor and exit clear the chosen program,
 * which also switches off the button functions.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.ButtonPage;
import com.belbelio.cm.htmlgui.browse.StreamingServlet;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.html.AppletTool;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.oif.cm.StreamableText;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Style;
import com.belbelio.libs.version.Version;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class ExternalEditor extends Editor {

    static final String ID = "external";
    
    private static final LocalizedString TITLE = new LocalizedMessage(
            "external_editor_title",
            "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Program chosen for the current content type; null means none is configured, and hasNoEditor
     * tests exactly that.
     */
    private String _editor;
    private String _mimeType;
    private String _contentType;
    /**
     * True when the value is StreamableText, which makes render pass the encoding preference to
     * the applet.
     */
    private boolean _isText;


    public LocalizedString getTitle() {
        return TITLE;
    }

    @Override
    protected boolean getNeedsRenderingAtBodyLevel() {
        return false;
    }

    @Override
    public String getCancelFunction() {
        // Both button hooks are null while no program is known; otherwise they name the JavaScript
        // functions that render writes.
        return hasNoEditor() ? null : "npsExternalEditorCancel";
    }

    @Override
    public String getSaveFunction() {
        return hasNoEditor() ? null : "npsExternalEditorSave";
    }


    @Override
    protected void initEditor(ButtonPage page, CMEditFieldSpec spec) {
        // Starts each edit with no program; loadData decides whether one applies.
        _editor = null;
    }

    @Override
    protected boolean loadData(StreamingServlet.Data data) {
        _mimeType = data.getMimeType();
        _contentType = data.getContentType();
        _isText = data.getValue() instanceof StreamableText;

        UserPreferences preferences = SessionData.getInstance().getPreferences();
        @SuppressWarnings("unchecked")
        Map<String, String> editors = (Map<String, String>) preferences.get("externalEditors");
        if (null != editors) {
            // Preference keys must be lowercase, because a content type of Text/Plain is looked up
            // as text/plain.
            _editor = editors.get(_contentType.toLowerCase());
        }
        // True only when a program was found for this content type.
        return _editor != null;
    }

    @Override
    protected boolean saveData() {
        // No data is stored here; the result only reflects whether a program was configured.
        return _editor != null;
    }

    public void exit(HttpSession session) {
        _editor = null;
        _mimeType = null;
        _contentType = null;
    }

    public void render(RequestContext context, HtmlWriter out) throws IOException {
        // Without a program the page shows the localized message naming the content type and
        // renders no applet.
        if (hasNoEditor()) {
            out.write(new LocalizedMessage(
                            "external_editor_unknown",
                            "com.belbelio.cm.htmlgui.browse.localizer",
                            new String[] { _contentType }),
                    context.getPreferredLocales());
            return;
        }

        // One streaming URL serves both directions, so the applet reads the current value from the
        // same address it uploads the edited one to.
        String streamingUrl = StreamingServlet.getUrl(context, getStreamingId());
        UserPreferences preferences = SessionData.getInstance().getPreferences();
        Style style = (Style) preferences.get("userStyle");

        Map params = new HashMap();
        params.put("uploadUrl", streamingUrl);
        params.put("downloadUrl", streamingUrl);
        // Turns a CSS colour such as #ffffff into 0xffffff for the applet; only the first # is
        // replaced.
        params.put("bgcolor",
                style.getProperty("backgroundColor").replaceFirst("#", "0x"));
        params.put("editor",
                hasNoEditor() ? "" : _editor);
        params.put("contentType", _contentType);
        params.put("mimeType", _mimeType);
        params.put("lang", context.getLocale().getLanguage());

        // Only text values carry the encoding preference, and non-text values get no encoding
        // parameter.
        if (_isText) {
            params.put("encoding", preferences.get("externalEditorEncoding"));
        }

        // The jar name embeds Version.getFullVersion(), tying the requested applet jar to the
        // running build.
        out.writeln(
                new AppletTool(false, getJreClsId(), getJreCodebase())
                .getApplet(
                        "ExternalEditorApplet",
                        SystemInfo.getNpsUri(""),
                        "belbelio-exed-" + Version.getFullVersion() + ".jar",
                        params,
                        "600",
                        "200",
                        "External Editor"));

        out.writeln("<script language=\"JavaScript1.1\"><!--");
        // Finds the applet element: a single object tag is taken as it is, otherwise the first
        // object whose getClass is a function; if none matches, an alert is shown and undefined is
        // returned.
        out.writeln("function npsExternalEditorApplet()");
        out.writeln("{");
        out.writeln("  var objects = document.getElementsByTagName('object');");
        out.writeln("  if (objects.length == 1) return objects[0];");
        out.writeln("  for (var i = 0; i < objects.length; i++) {");
        out.writeln("    if ((typeof objects[i].getClass) == 'function') {");
        out.writeln("      return objects[i];");
        out.writeln("    }");
        out.writeln("  }");
        out.writeln("  alert('No ExternalEditorApplet object found!');");
        out.writeln("  return ;");
        out.writeln("}");
        // Save and Cancel forward to the applet's upload and cancel handlers and then return true.
        out.writeln("function npsExternalEditorSave(button)");
        out.writeln("{");
        out.writeln("  npsExternalEditorApplet().handleUploadButton()");
        out.writeln("  return true;");
        out.writeln("}");
        out.writeln("function npsExternalEditorCancel(button)");
        out.writeln("{");
        out.writeln("  npsExternalEditorApplet().handleCancelButton()");
        out.writeln("  return true;");
        out.writeln("}");
        out.writeln("//--></script>");
    }

    private boolean hasNoEditor() {
        return _editor == null;
    }

    public String getId() {
        return ID;
    }

}
