package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.IllegalInputException;
import com.belbelio.libs.page.InvalidRequestException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * This kind of input field has only one value. A single valued input field maintains both, a raw
 * value and a parsed value. The raw value is the input it self, a String. The parsed value can be
 * derived object after validating the raw input.
 */
public abstract class SingleValuedInputField extends AbstractField {

    /**
     * The raw input gives you access to the last input that had been entered. The value for this
     * field, though, may not have been derived from this raw input if the input has not been
     * validated yet.
     */
    private String _rawValue;

    /**
     * The result of validating the input is available as <code>_value</code>. That is, this value
     * is undefined if the input has not been validated yet.
     */
    private Object _value;

    /** The value that has been derived from the input is valid. */
    private boolean _validated;

    /** The description for the most resent error. If everything went ok, this field is null. */
    private LocalizedString _lastError;

    /**
     * Create a new <code>SingleValuedInputField</code> with the given <code>label</code> and
     * <code>initialValue</code>.
     *
     * @param name         The name is used to identify this field on different levels.
     * @param label        The label is used to describe this field for users.
     * @param initialValue The initial value is used to construct the raw input.
     */
    protected SingleValuedInputField(String name, LocalizedString label, String initialValue) {
        super(name, label);
        // The field starts as validated, so getParsedValue works before the first update and
        // returns null until processInput runs.
        _validated = true;
        // A null initial value becomes "" because setRawValue rejects null.
        setRawValue((initialValue == null) ? "" : initialValue);
    }

    /**
     * Get the raw value, that is the input exactly as it has been received.
     *
     * @return The raw input is basically a <code>String</code> value, the one received from the
     *         Html form input.
     */
    protected String getRawValue() {
        return _rawValue;
    }

    /**
     * Set the raw value only. Clients may choose to make a call on this method if the input has the
     * form they expect.
     *
     * @param rawValue The raw value, input for the validation. Must not be <code>null</code>.
     */
    protected void setRawValue(String rawValue) {
        if (rawValue == null) {
            throw new IllegalArgumentException("raw value must not be null");
        }
        _rawValue = rawValue;
    }

    /**
     * Get the parsed value.
     *
     * @return The return value is the validation object of the input received.
     * @throws IllegalStateException If the input has not been validated.
     */
    protected final Object getParsedValue() throws IllegalStateException {
        // update clears the flag, so the parsed value cannot be read between an update and the
        // next validateInput.
        if (!_validated) {
            throw new IllegalStateException("The input in field '" + getName()
                    + "' has not been validated yet.");
        }
        return _value;
    }

    /**
     * Set the parsed value only. Clients may call this method if the input has the form they expect
     * and has led to a valid result.
     *
     * @param value The Object value parsed from the raw input.
     */
    protected final void setParsedValue(Object value) {
        _value = value;
    }

    /**
     * This method is the central validator for the currently received raw value.
     *
     * @return <code>true</code> if the input is valid.
     */
    public final boolean validateInput() {
        // The flag is set before processing. A failed input therefore does not block
        // getParsedValue, which then keeps returning the previous parsed value.
        _validated = true;
        try {
            _value = processInput();
        } catch (IllegalInputException e) {
            // The error is not cleared here but only in update. Calling validateInput twice
            // without an update keeps an earlier error.
            setLastError(e.getDescription());
        }
        // This also reports errors that processInput set through setLastError without throwing.
        return !isErroneous();
    }

    /**
     * The last error that had been encountered during processing of the input.
     *
     * @return The method returns the description for the last error. If the last processing of the
     *         input worked okay, <code>null</code> is returned.
     */
    public final LocalizedString getLastError() {
        return _lastError;
    }

    /**
     * Set the last error of this field. This is basically a setter only. Subclasses are made
     * responsible to assess the comprehensive validation result.
     *
     * @param lastError Set the last error that has been occurred. This may be <code>null</code> if
     *                  no error has occurred.
     */
    public final void setLastError(LocalizedString lastError) {
        _lastError = lastError;
    }

    /**
     * The field is errornous if the last error was set.
     *
     * @return <code>True</code> if any error was occurred your last validation.
     */
    public boolean isErroneous() {
        return (getLastError() != null);
    }

    /**
     * Template method which translates the raw input into the parsed value. This value can be
     * anything either String or a complex object.
     *
     * @return The Object result of the translation.
     * @throws IllegalInputException In case of invalid input.
     */
    protected abstract Object processInput() throws IllegalInputException;

    /**
     * Every concrete target of any pagelet has to implement the way it gets the current Html value.
     * The value can be retrieved out of the request context.
     *
     * @param ctx The Http request context.
     * @throws InvalidRequestException If the request has an invalid format (e.g. session expired).
     * @throws IOException             In case of I/O problems.
     */
    public void update(RequestContext ctx) throws InvalidRequestException, IOException {
        // Validation state and error are reset before the new request value is read.
        _validated = false;
        setLastError(null);
        // The request parameter is looked up by the fully qualified name. If it is absent,
        // computeRawValueFromRequest throws IllegalStateException.
        String rawValue = computeRawValueFromRequest(
        ctx.getParameters().get(getFullyQualifiedName(ctx)));
        // This is set directly rather than through setRawValue, so only computeRawValueFromRequest
        // keeps the raw value non-null.
        _rawValue = rawValue;
        // The superclass update runs only after the new raw value is stored.
        super.update(ctx);
    }

    /**
     * Retrieves a string out of an Html input field.
     *
     * @param newValue The value otherwise received out of the input field.
     * @return The string retrieved out of the Html field.
     * @throws IllegalStateException If the passed object is <code>null</code>.
     */
    protected String computeRawValueFromRequest(Object newValue) throws IllegalStateException {
        // A null means the parameter was not in the request at all; an empty input arrives as "".
        if (newValue == null) {
            throw new IllegalStateException("Missing input field value for '" + getName()
                + "'. A possible cause might be that it has not been rendered.");
        }
        // A parameter value that is not a String throws ClassCastException here.
        return (String)newValue;
    }

}
