/*
 * Base for inspector tools that expose one attribute's label, type, raw value, mandatory flag and
 * edit markup to templates. Each getter logs its name at debug level before returning.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

public abstract class AbstractAttributeTool extends AbstractTool {

  public static final String BOOLEAN = "boolean";

  public static final String INTEGER = "integer";

  public static final String HREF = "href";

  /**
   * Placeholder display text for empty values of editable attributes, written as HTML with entity
   * references and non-breaking spaces.
   */
  protected static final String DISPLAY_VALUE_EMPTY = "&lsaquo;\u00a0.\u00a0.\u00a0.\u00a0&rsaquo;";
  
  private final String _label;

  private final String _type;

  private final Object _rawValue;

  private final EditMarkup _editMarkup;

  private final boolean _isMandatory;

  protected AbstractAttributeTool(
      String label, Object rawValue, String type,  boolean isMandatory, EditMarkup editMarkup) {
    super("Attribute("+type+")");
    assert type != null;
    // A null markup becomes the empty markup, so the edit getters never see null.
    if (editMarkup == null)
      editMarkup = EditMarkup.EMPTY_MARKUP;
    _label = label;
    _type = type;
    _rawValue = rawValue;
    _isMandatory = isMandatory;
    _editMarkup = editMarkup;
  }
  

  public Object getRawValue() {
    logGetter("rawValue");
    return _rawValue;
  }

  public String getEditMarkupOpen() {
    logGetter("editMarkupOpen");
    // Failures while building the opening markup are logged before being rethrown.
    try {
      return _editMarkup.getEditMarkupOpen();
    } catch (RuntimeException e) {
      _log.error("Cannot create edit markup open", e);
      throw e;
    }
  }

  public String getEditMarkupClose() {
    logGetter("editMarkupClose");
    return _editMarkup.getEditMarkupClose();
  }

  public String getEditButton() {
    logGetter("editMarkupButton");
    return _editMarkup.getEditButtonMarkup();
  }

  public String getLabel() {
    logGetter("label");
    return _label;
  }

  public String getType() {
    logGetter("type");
    return _type;
  }

  public boolean getIsMandatory() {
    logGetter("isMandatory");
    return _isMandatory;
  }

  /**
   * Lets subclasses decide whether an empty value needs the placeholder.
   */
  protected boolean isEditMarkupEmpty() {
    return _editMarkup.isEmpty();
  }
}
