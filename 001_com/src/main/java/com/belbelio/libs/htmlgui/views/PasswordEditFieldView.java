package com.belbelio.libs.htmlgui.views;

import org.apache.ecs.html.Input;

/**
 * A password input view. The current password value is never shown in the input field.
 */

public class PasswordEditFieldView extends TextEditFieldView {

    public PasswordEditFieldView(String key) {
        this(key, DEFAULT_SIZE, DEFAULT_MAX_LENGTH);
    }

    public PasswordEditFieldView(String key, int size) {
        this(key, size, DEFAULT_MAX_LENGTH);
    }

    public PasswordEditFieldView(String key, int size, int maxLength) {
        super(key, size, maxLength);
    }

    @Override
    public String editableValueAsHTML() {
        // The value attribute is always empty, so a stored password is never written into the
        // page.
        Input input = new Input("PASSWORD", getRequestParameterName(), "");
        input.setMaxlength(getMaxLength());
        input.setSize(getSize());
        return input.toString();
    }

    /** Returns eight asterisks. */
    @Override
    public String readOnlyValueAsHTML() {
        // Same output whatever the value, even null, so the length is not revealed.
        return "********";
    }

    /*
     * Only null is considered the null value of a password.
     */
    @Override
    public boolean isValueConsideredNull(Object value){
        // An empty string counts as a real value here.
        return value == null;
    }
}
