/*
 * Integer input field built on a single-valued text field: the initial Integer is handed to the
 * parent as its string form, and processInput turns the raw text back into an Integer. Input is
 * trimmed, empty text is rejected only when the field is required, and the parsed number is
 * checked against optional inclusive bounds, each failure raising IllegalInputException with a
 * localized message.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.IllegalInputException;

/**
 * A skeleton implementation of <code>Field</code> providing an optional minimal
 * and maximal value.
 *
 */
public abstract class AbstractIntegerField
    extends AbstractSingleValuedField {

  /**
   * A null bound means no limit on that side; both bounds are inclusive.
   */
  private Integer _maximum;
  private Integer _minimum;

  /**
   * Creates a new field with the given name and without maxima and minima.
   * <p/>
   * The field is initialized with the given label and initial value.
   */
  public AbstractIntegerField(String name,
      LocalizedString label,
      Integer initialValue) {
    super(name,
        label,
        initialValue == null ? null : initialValue.toString());
  }

  public Integer getMaximum() {
    return _maximum;
  }

  public Integer getMinimum() {
    return _minimum;
  }

  public void setMaximum(Integer maximum) {
    _maximum = maximum;
  }

  public void setMinimum(Integer minimum) {
    _minimum = minimum;
  }

  public boolean hasFieldValue() {
    return true;
  }

  /**
   * Only Integer values are accepted; any other type raises IllegalArgumentException naming the
   * type.
   */
  protected String computeRawValue(Object value) {
    assert value != null;
    if (value instanceof Integer) {
      return value.toString();
    }
    throw new IllegalArgumentException("Unsupported value type "
        + value.getClass().getName() + ".");
  }

  protected Object processInput() throws IllegalInputException {
    // Trimming lets input such as " 42 " parse as 42 and makes whitespace-only input count as
    // empty.
    String input = getRawValue().trim();
    if (input.length() == 0) {
      if (isRequired()) {
        throw new IllegalInputException(EMPTY_BUT_REQUIRED);
      } else {
        // An optional empty field yields null rather than an Integer.
        return null;
      }
    }

    // Text that is not a decimal integer, or lies outside the int range such as "3000000000",
    // throws NumberFormatException and is reported as not an integer.
    try {
      Integer result = new Integer(input);
      // The maximum is checked before the minimum; with a maximum of 10, "10" passes and "11"
      // fails with 10 in the message.
      if (_maximum != null && result.intValue() > _maximum.intValue()) {
        throw new IllegalInputException(
            new LocalizedMessage("error_integer_too_large",
                "com.belbelio.cm.htmlgui.browse.localizer",
                new Object[]{_maximum}));
      }
      if (_minimum != null && result.intValue() < _minimum.intValue()) {
        throw new IllegalInputException(
            new LocalizedMessage("error_integer_too_small",
                "com.belbelio.cm.htmlgui.browse.localizer",
                new Object[]{_minimum}));
      }
      return result;
    } catch (NumberFormatException e) {
      throw new IllegalInputException(
          new LocalizedMessage("error_input_not_an_integer",
              "com.belbelio.cm.htmlgui.browse.localizer",
              null));
    }
  }

}
