/*
 * Edits a text value in place through a TextArea on the page's form. initEditor must run before
 * loadData, because loadData fills the text area that initEditor creates. saveData uploads the
 * area's current text back to the same StreamableText, and exit drops both references, so render
 * and saveData work only between loadData and exit.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.ButtonPage;
import com.belbelio.cm.htmlgui.browse.CommonScriptPage;
import com.belbelio.cm.htmlgui.browse.StreamingServlet;
import com.belbelio.cm.htmlgui.browse.component.TextArea;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.oif.cm.CMTextAreaSpec;
import com.belbelio.libs.oif.cm.StreamableText;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;

public class InternalEditor extends Editor {

    private static final LocalizedString TITLE = new LocalizedMessage(
            "internal_title",
            "com.belbelio.cm.htmlgui.browse.localizer");

    static final String ID = "internal";
    
    private TextArea _textArea;
    private StreamableText _value;


    @Override
    public String getInitScript() {
        return CommonScriptPage.getAutoFocusScript();
    }

    public LocalizedString getTitle() {
        return TITLE;
    }

    @Override
    protected boolean getNeedsRenderingAtBodyLevel() {
        return false;
    }

    @Override
    protected void initEditor(ButtonPage page, CMEditFieldSpec spec) {
        // The spec must be a CMTextAreaSpec or this fails with ClassCastException; its rows,
        // columns and resizable flag size the area.
        _textArea = new TextArea(
                "textArea",
                null,
                "",
                ((CMTextAreaSpec) spec).getRows(),
                ((CMTextAreaSpec) spec).getColumns(),
                true);
        _textArea.setIsResizable(((CMTextAreaSpec) spec).isResizable());
        _textArea.setStyle("width: 99%; height: 95%");
        // The area is registered on the page's form so its value is there when saveData reads
        // getFieldValue.
        page.getForm().add(_textArea);
    }

    @Override
    protected boolean loadData(StreamingServlet.Data data)
    throws IOException, OifException {
        // Keeps the value for saveData; a value that is not StreamableText fails here with
        // ClassCastException.
        _value = (StreamableText) data.getValue();
        // The whole content is read into memory, and the reader is closed even if reading fails.
        try (Reader reader = _value.downloadValue()) {
            _textArea.setFieldValue(IOUtils.toString(reader));
        }
        return true;
    }

    @Override
    protected boolean saveData() throws OifException, IOException {
        String content = (String) _textArea.getFieldValue();
        // The edited text goes to uploadValue as a reader over the in-memory string.
        Reader in = new StringReader(content);
        _value.uploadValue(in);
        return false;
    }

    public void exit(HttpSession session) {
        _value = null;
        _textArea = null;
    }

    public void render(RequestContext context, HtmlWriter out) throws IOException {
        _textArea.render(context, out);
    }

    public String getId() {
        return ID;
    }

}
