package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.IllegalInputException;
import com.belbelio.libs.page.InvalidRequestException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * Defining the base behaviour of "StringInputField"-Components 
 * <p>
 * This base class is multi line aware: if the property "MultiLine" is
 * true, the input is kept unchanged, including linebreak characters;
 * otherwise it is trimmed.
 */
public abstract class AbstractTextField extends AbstractSingleValuedField
                                        implements StringValuedInputField {

    /** 
     * The message displayed to the user if this field is required 
     * but left empty.
     */
    private LocalizedString _emptyMessage = null;

    /** flag telling if the input is kept untrimmed (see above) */
    private boolean _isMultiLine = false;

    protected AbstractTextField(
        String name, LocalizedString label, String initialValue) {
        super(name, label, initialValue);
    }

    protected void setMultiLine(boolean isMultiLine) {
        _isMultiLine = isMultiLine;
    }

    /**
     * Always reports a value, even when it is an empty string.
     */
    public boolean hasFieldValue() {
        return true;
    }

    public void update(RequestContext context)
            throws InvalidRequestException, IOException {
        super.update(context);
    }

    /**
     * Makes the field required with a custom message. A null message falls back to
     * EMPTY_BUT_REQUIRED.
     */
    public void setRequired(LocalizedString message) {
        setRequired(true);
        _emptyMessage = message;
    }

    /**
     * Only String values are accepted. Any other type raises IllegalArgumentException.
     */
    protected String computeRawValue(Object value) {
        assert value != null;
        if (value instanceof String) {
            return (String) value;
        }
        throw new IllegalArgumentException("Unsupported value type " +
        value.getClass().getName() + ".");
    }
    
    protected Object processInput() throws IllegalInputException {
        String rawValue = getRawValue();
        // Single-line input is trimmed, so whitespace alone counts as empty. Multi-line input
        // keeps the whitespace, so it passes the required check.
        if (!_isMultiLine) {
            rawValue = rawValue.trim();
        }
        if (isRequired() && rawValue.length() == 0) {
            LocalizedString empty = _emptyMessage;
            if (empty == null) {
                empty = EMPTY_BUT_REQUIRED;
            }
            throw new IllegalInputException(empty);
        }
        // A field that is not required and left empty yields "" rather than null.
        return rawValue;
    }

    protected boolean getIsMultiLine() {
        return _isMultiLine;
    }
}
