/*
 * A base for input fields that hold one value, kept both as a raw string and as a parsed object.
 * setFieldValue sets both forms together, using computeRawValue from the subclass, and it enforces
 * the required flag. render writes the field frame and label and leaves the input itself to
 * renderInputCell.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.List;

/**
 * {@link InputField} with one single value.
 *
 */
public abstract class AbstractSingleValuedField extends SingleValuedInputField {

    /**
     * Shared message for a required field left empty; subclasses can use it as their default
     * message.
     */
    protected final static LocalizedString EMPTY_BUT_REQUIRED = new LocalizedMessage(
            "error_field_is_empty", "com.belbelio.cm.htmlgui.browse.localizer");

    private boolean _inputRequired = false;
    private boolean _wantsBreakAfterLabel = false;

    public AbstractSingleValuedField(String name, LocalizedString label,
    String initialRawValue) {
        super(name, label, initialRawValue);
    }

    /**
     * Returns the parsed form, not the raw string.
     */
    public final Object getFieldValue() {
        return getParsedValue();
    }

    /**
     * Whether to force a break after the label of the field.
     * @param wantsBreak Default is <code>false</code>.
     */
    public void setWantsBreakAfterLabel(boolean wantsBreak) {
        _wantsBreakAfterLabel = wantsBreak;
    }

    /**
     * Tells, whether the field should be filled (and cannot be emptied) by the user.
     * @param required Default is <code>false</code>.
     */
    public void setRequired(boolean required) {
        _inputRequired = required;
    }

    protected boolean isRequired() {
        return _inputRequired;
    }

    public final void setFieldValue(Object value) throws IllegalArgumentException {
        // Any earlier error is cleared before the new value is applied, even if the value is
        // rejected afterward.
        setLastError(null);
        if (value == null) {
            // The raw value is already cleared when a required field rejects null. The parsed
            // value is updated only when no exception is thrown.
            setRawValue("");
            if (_inputRequired) {
                throw new IllegalArgumentException("Cannot set null for required field.");
            }
        } else {
            setRawValue(computeRawValue(value));
        }
        setParsedValue(value);
    }

    protected abstract String computeRawValue(Object value) throws IllegalArgumentException;

    /** Whether field should be rendered with line break. */
    protected boolean getIsMultiLine() {
        return false;
    }

    public void render(RequestContext context, HtmlWriter out)
    throws java.io.IOException {
        // The error is read before rendering, so renderFieldEnd marks the field as failed whenever
        // a message is present.
        LocalizedString lastError = getLastError();
        List locales = context.getPreferredLocales();
        Html.renderFieldStart(
                locales, out, this, _wantsBreakAfterLabel, getIsMultiLine(), true);
        // Without a label, the mark cannot be shown next to the label text, so it is rendered here
        // instead.
        if (getLabel() == null && isMarked()) {
            Html.renderMark(out);
        }
        renderInputCell(context, out);
        Html.renderFieldEnd(out, wantsTableCellRendering(), lastError != null);
    }

    protected abstract void renderInputCell(RequestContext context, HtmlWriter out)
            throws IOException;

}
