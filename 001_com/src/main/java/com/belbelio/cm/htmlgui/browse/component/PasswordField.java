/*
 * A TextField that renders its input cell as a password input. It passes the same qualified name,
 * raw value, length limits and error state as the text field would.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class PasswordField extends TextField {

    /**
     * Creates a new password field.
     */
    public PasswordField(String name, LocalizedString label, String initialValue, int length, int maxLength) {
        super(name, label, initialValue, length, maxLength);
    }

    /**
     * Creates a new password field with no given length or maximum length.
     */
    public PasswordField(String name, LocalizedString label, String initialValue) {
        // -1 for both values stands for no given length and no given maximum length.
        this(name, label, initialValue, -1, -1);
    }

    protected void renderInputCell(RequestContext context, HtmlWriter out) throws IOException {
        // The current raw value is passed to the password input, along with the field's error
        // state.
        Html.renderPasswordInput(context, out, getFullyQualifiedName(context), getRawValue(), _length, _maxLength, isErroneous());
    }
}
