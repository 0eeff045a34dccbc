package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * This single line input field has a width and a variable number of characters that can be entered.
 */
public class TextField extends AbstractTextField {

    protected int _length;
    protected int _maxLength;

    // Common sizes.
    public static final int SIZE_NORMAL = 36;
    /**
     * SIZE_NORMAL and SIZE_SMALL are common values for the length argument.
     */
    public static final int SIZE_SMALL  = 18;

    /**
     * Constructor defines the width and maximal number of entered characters to be displayed in a
     * Text field.
     *
     * @param name         The name is used to identify this field on different levels.
     * @param label        The label is used to describe this field for users.
     * @param initialValue The initial value is used to construct the raw input.
     * @param length       The displayed length of the text input field.
     * @param maxLength    The number of characters that can be entered.
     */
    public TextField(String name, LocalizedString label, String initialValue, int length, int maxLength) {
        super(name, label, initialValue);
        _length = length;
        _maxLength = maxLength;
    }

    public TextField(String name, LocalizedString label, String initialValue) {
        // -1 is passed on unchanged as both the length and the maxLength.
        this(name, label, initialValue, -1, -1);
    }

    protected void renderInputCell(RequestContext ctx, HtmlWriter out) throws IOException {
        // The raw input is rendered, not the parsed value, so invalid input is shown back, flagged
        // through isErroneous().
        Html.renderTextInput(
            ctx, out, getFullyQualifiedName(ctx), getRawValue(), _length, _maxLength, false, isErroneous());
    }

}
