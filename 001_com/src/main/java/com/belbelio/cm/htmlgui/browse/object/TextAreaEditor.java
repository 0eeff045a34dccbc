/*
 * Edits a stored text value in an HTML text area. initEditor builds the area from a text-area
 * spec, afterLoad downloads the stored text and passes it through computeDisplayValue into the
 * area, and save runs the validated field text through computeRawValue before uploading it.
 * Subclasses can override both conversions and the style hooks. beforeExit drops the area, so
 * addToForm and render need initEditor to have run first.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.ButtonPage;
import com.belbelio.cm.htmlgui.browse.CommonScriptPage;
import com.belbelio.cm.htmlgui.browse.component.TextArea;
import com.belbelio.libs.htmlparser.ParseException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.oif.cm.CMTextAreaSpec;
import com.belbelio.libs.oif.cm.StreamableText;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.io.IOUtils;

public abstract class TextAreaEditor extends AbstractEditor {

    private TextArea _textArea;

    @Override
    public String getInitScript() {
        return CommonScriptPage.getAutoFocusScript();
    }

    @Override
    protected void initEditor(ButtonPage page, CMEditFieldSpec spec) {
        // The spec must be a CMTextAreaSpec, or the casts fail; the area starts empty and
        // afterLoad fills it.
        _textArea = new TextArea(
                "textArea",
                null,
                "",
                ((CMTextAreaSpec) spec).getRows(),
                ((CMTextAreaSpec) spec).getColumns(),
                true);
        _textArea.setIsResizable(((CMTextAreaSpec) spec).isResizable());
        _textArea.setStyle(textAreaStyle());
        _textArea.setCssClass(textAreaCssClass());
    }

    protected String textAreaStyle() {
        // Percentages make the area fill most of its container rather than keeping a fixed size.
        return "width: 99%; height: 95%;";
    }
    
    protected String textAreaCssClass() {
        return null;
    }

    @Override
    public void addToForm(Form form) {
        form.add(_textArea);
    }

    @Override
    boolean afterLoad() throws IOException, OifException {
        Reader in = getValue().downloadValue();
        // The downloaded reader is closed in finally whether or not the conversion succeeds.
        try {
            _textArea.setFieldValue(
                    computeDisplayValue(in, getVisiblePath()));
        } catch (ParseException e) {
            _log.error("computing of display value failed", e);
            // A parse failure is logged and reported as false, leaving the area's value unchanged.
            return false;
        } finally {
            in.close();
        }
        return true;
    }

    /**
     * Compute the value that shall be displayed, based on the raw value of the text
     * file. The default implementation just returns it unchanged.
     * 
     * @param in the raw input.
     * @param basePath the base path of visible document (if any).
     */
    protected String computeDisplayValue(Reader in, String basePath) throws ParseException, IOException {
        return IOUtils.toString(in);
    }

    private StreamableText getValue()
    {
        // Null when no data is attached; otherwise the data's value is cast to StreamableText.
        return getData() != null ? (StreamableText) getData().getValue() : null;
    }

    @Override
    public boolean save() throws OifException, IOException {
        try {
            Reader in =
                computeRawValue((String) _textArea.getValidatedFieldValue());
            try {
                // The converted reader is closed in finally even if the upload throws.
                getValue().uploadValue(in);
            } finally {
                in.close();
            }
        } catch (ParseException e) {
            // A parse failure is logged and nothing is uploaded.
            _log.error("computing of raw value failed", e);
        }
        // Returns false whether or not the upload happened.
        return false;
    }

    /**
     * Compute the raw value based on the value that was edited by this editor.
     * The default implementation just returns it unchanged.
     * 
     * @param content the display value.
     */
    protected Reader computeRawValue(String content)
        throws ParseException, IOException
    {
        return new StringReader(content);
    }

    @Override
    public void beforeExit() {
        _textArea = null;
    }

    @Override
    public void render(RequestContext context, HtmlWriter out) throws IOException {
        _textArea.render(context, out);
    }

}
