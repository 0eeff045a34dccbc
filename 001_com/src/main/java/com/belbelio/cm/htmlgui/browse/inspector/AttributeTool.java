/*
 * Inspector tool for a single attribute that is not a link list, adding a display string to the
 * base attribute data. Constructors take text, boolean or integer values, and each turns its value
 * into display text through one helper.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.i18n.LocalizedMessage;

import java.util.List;

public class AttributeTool extends AbstractAttributeTool {

  private final String _displayValue;

  AttributeTool(String label, String displayValue, String type, boolean isMandatory,
      EditMarkup editMarkup) {
    // For plain text, the display value also serves as the raw value.
    this(label, displayValue, displayValue, type, isMandatory, editMarkup);
  }

  AttributeTool(String label, Object rawValue, String displayValue, String type,
      boolean isMandatory,
          EditMarkup editMarkup) {
    super(label, rawValue, type, isMandatory, editMarkup);
    // Runs after the superclass constructor, so the edit markup it checks is already set.
    _displayValue = computeDisplayValue(displayValue);
    if ("linklist".equals(type))
      throw new IllegalArgumentException(
          "For the linklist '" + label + "' you must use the LinkListTool.");
  }

  AttributeTool(String label, boolean rawValue, boolean isMandatory, EditMarkup editMarkup, List locales) {
    super(label, rawValue, BOOLEAN, isMandatory, editMarkup);
    // Boolean display text is the localized "yes" or "no" for the given locales.
    _displayValue =
        computeDisplayValue(new LocalizedMessage((rawValue ? "yes" : "no"), "com.belbelio.cm.htmlgui.browse.localizer").get(locales));
  }

  AttributeTool(String label, long rawValue, boolean isMandatory, EditMarkup editMarkup) {
    super(label, new Long(rawValue), INTEGER, isMandatory, editMarkup);
    _displayValue =
        computeDisplayValue(Long.toString(rawValue));
  }

  private String computeDisplayValue(String displayValue) {
    // A null value becomes empty, and an empty value with non-empty edit markup becomes the
    // placeholder, e.g. "" with markup gives DISPLAY_VALUE_EMPTY.
    if (displayValue == null)
      displayValue = "";
    if (!isEditMarkupEmpty() && 0 == displayValue.length())
      displayValue = DISPLAY_VALUE_EMPTY;
    return displayValue;
  }

  public String getDisplayValue() {
    logGetter("displayValue");
    return _displayValue;
  }

  public String toString() {
    return _displayValue;
  }

  static AttributeTool getNoReadPermAttributeTool(LocalizedMessage message, List locales) {
    // Builds a string attribute with empty edit markup whose text is the localized
    // no-read-permission message.
    return new AttributeTool(
        message.get(locales),
        new LocalizedMessage("no_read_perm", "com.belbelio.cm.htmlgui.browse.localizer").get(locales),
        "string",
        false,
        EditMarkup.EMPTY_MARKUP);
  }
}
