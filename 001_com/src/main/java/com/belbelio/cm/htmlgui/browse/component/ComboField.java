/*
 * Gives a text input paired with a select button that opens a named subpage, for fields whose
 * value can be typed or picked. Pressing the button calls enterSubpage, which builds the subpage
 * data from the trimmed input. When the subpage returns, returning stores its result, revalidates
 * and tells an optional listener. Subclasses shape behaviour through processInput,
 * createSubpageData, getSelectButtonImageName and renderAdditional. A warning set during a request
 * is shown beside the input and makes the field count as erroneous until the next update.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.IllegalInputException;
import com.belbelio.libs.page.InvalidRequestException;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for combo field components. A combo field
 * component takes the input from the user, and shows a subpage on request.
 */
public abstract class ComboField extends AbstractSingleValuedField
        implements SubpageField, SubmitButtonListener, PageReturnListener {

    private static final String SELECT_BUTTON_NAME = "combo";

    private SubpageField.Listener _listener;
    /**
     * Child submit button named "combo" whose presses come back to buttonPressed.
     */
    private SubmitButton _button;
    private String _subpageName;
    private int _length;
    private int _maxLength;
    /**
     * Warning shown after the input; while it is non-null, isErroneous is true.
     */
    private LocalizedString _lastWarning;
    private boolean _renderEnabled = true;
    private String _selectFunction;

    public ComboField(String fullyQualifiedName, LocalizedString label,
                      String subpageName, int length, int maxLength) {
        super(fullyQualifiedName, label, "");
        _subpageName = subpageName;
        _length = length;
        _maxLength = maxLength;
        _button = new SubmitButton(SELECT_BUTTON_NAME);
        _button.setPrefersDefaultWidth(false);
        _button.addSubmitButtonListener(this);
        add(_button);
        _listener = null;
    }

    public SubmitButton getButton() { return _button; }

    public void setSelectFunction(String selectFunction) {
        _selectFunction = selectFunction;
    }

    public final void setEnabled(boolean enabled) {
        _renderEnabled = enabled;
    }

    public final void setLength(int length) { _length = length; }

    /**
     * Clears the warning first so one raised in an earlier request is not shown again.
     */
    public void update(RequestContext context)
            throws InvalidRequestException, IOException {
        _lastWarning = null;
        super.update(context);
    }

    public void setListener(SubpageField.Listener listener) {
        _listener = listener;
    }

    public final boolean wantsFallThrough() { return false; }

    public boolean hasFieldValue() {
        return true;
    }

    /**
     * Does nothing without a subpage name. Otherwise the subpage is entered when the input
     * processes to non-null data, or regardless when forceEntrance is set, in which case it may
     * receive null.
     */
    public final void enterSubpage(
            RequestContext context, Page lastSubpage,
            boolean forceEntrance, Collection identicallyNamed)
            throws IOException, PageException {
        if (_subpageName != null) {
            Object data = createSubpageData();
            if (data != null || forceEntrance) {
                Subpage.enter(context, _subpageName, data, this, lastSubpage, null);
            }
        }
    }

    /**
     * Forces entrance so the button opens the subpage even when createSubpageData yields null.
     */
    public void buttonPressed(SubmitButtonEvent event)
            throws IOException, PageException {
        enterSubpage(event.getContext(), null, true, null);
    }

    /**
     * A null result keeps the current value. A non-null one is stored and checked by
     * validateInput, and the listener learns whether a value came back.
     */
    public void returning(PageReturnEvent event)
            throws IOException, PageException {
        Object result = event.getResult();
        if (result != null) {
            setFieldValue(result);
            validateInput();
        }
        if (_listener != null) {
            _listener.returningFromFieldSubpage(event.getContext(),
                    this, result != null);
        }
    }

    protected void setLastWarning(LocalizedString warning) {
        _lastWarning = warning;
    }

    /**
     * A pending warning counts as an error, which also marks the input cell and the field end as
     * erroneous.
     */
    public boolean isErroneous() {
        return super.isErroneous() || _lastWarning != null;
    }

    public void render(RequestContext context, HtmlWriter writer)
            throws IOException {
        List locales = context.getPreferredLocales();
        Html.renderFieldStart(locales, writer, this, false, false, false);
        renderInputArea(context, writer);
        Html.renderFieldEnd(writer, wantsTableCellRendering(), isErroneous(), false);
    }

    /**
     * Input cell, select button and subclass additions are written in that order, followed by any
     * warning.
     */
    protected void renderInputArea(RequestContext context, HtmlWriter writer)
            throws IOException {
        renderInputCell(context, writer);
        renderSelectButton(context, writer);
        renderAdditional(context, writer);
        List locales = context.getPreferredLocales();
        if (_lastWarning != null) {
            writer.write("<span class=\"warning\">");
            writer.write(_lastWarning, locales);
            writer.write("</span>");
        }
    }

    /**
     * Trims the raw value, so "  abc " gives "abc". Blank input gives null, or throws
     * EMPTY_BUT_REQUIRED when the field is required.
     */
    protected Object processInput() throws IllegalInputException {
        String value = getRawValue().trim();
        if (value.length() == 0) {
            if (isRequired()) {
                throw new IllegalInputException(EMPTY_BUT_REQUIRED);
            } else {
                return null;
            }
        } else {
            return value;
        }
    }

    /**
     * Return image name under which the select button image is found. If
     * <code>null</code> is returned (the default), the select button is
     * rendered with the label returned by {@link #getSelectButtonLabel()}.
     */
    protected String getSelectButtonImageName() { return null; }

    /**
     * Create the data object for the subpage; <code>null</code> if the
     * input cannot be processed.
     */
    protected Object createSubpageData() throws IllegalStateException {
        // Invalid input is turned into null rather than propagated, which stops enterSubpage
        // unless entrance is forced.
        Object value;
        try {
            value = processInput();
        }
        catch (IllegalInputException e) {
            value = null;
        }
        return value;
    }

    protected void renderInputCell(RequestContext context, HtmlWriter writer)
            throws IOException {
        Html.renderTextInput(context, writer, getFullyQualifiedName(context),
                getRawValue(), _length, _maxLength, wantsInputFieldReadOnly(),
                isErroneous());
    }

    /**
     * Disabling the field makes the text input read-only and, in image mode, disables the button.
     */
    protected boolean wantsInputFieldReadOnly() { return ! _renderEnabled; }

    /**
     * Without an image name, a plain button labelled by getSelectButtonLabel is rendered. With
     * one, an image input is rendered, aligned to the middle, with an empty alt text, the label as
     * title and the select function passed along.
     */
    protected void renderSelectButton(RequestContext context, HtmlWriter writer)
            throws IOException {
        Map params = new HashMap();
        String imageName = getSelectButtonImageName();
        if (imageName == null) {
            Html.renderButton(context, writer, _button,
                    getSelectButtonLabel(), null, params);
        } else {
            params.put("align", "middle");
            if (wantsInputFieldReadOnly()) {
                params.put("disabled", "disabled");
            }
            LocalizedString alt = new LocalizedText("");
            LocalizedString title = new LocalizedText(getSelectButtonLabel());
            Html.renderImageInput(context, writer, _button, imageName,
                    getSelectButtonLabel(), title, alt, true, params,
                    _selectFunction);
        }
    }

    public String getSelectButtonLabel() { return "..."; }

    protected void renderAdditional(RequestContext context, HtmlWriter writer)
            throws IOException {
        // nothing by default
    }

    public String getPageName() {
        return _subpageName;
    }
}
