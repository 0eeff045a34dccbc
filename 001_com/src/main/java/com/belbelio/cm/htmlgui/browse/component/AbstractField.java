package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.FormContainer;

/**
 * A skeleton implementation of <code>Field</code> providing a label and input tooltip.
 *
 */
public abstract class AbstractField extends FormContainer implements Field {

	private LocalizedString _label;
	private HelpLabel _helpButton;

  /* HTML related stuff */
  private boolean _isMarked = false;
  /**
   * A new field is neither marked nor rendered as a table cell.
   */
  private boolean _renderTableCell = false;

  /**
   * Creates a new field with the given name.
   * <p/>
   * The field is initialized with the given label and no
   * helpButton.
   */
  protected AbstractField(String name, LocalizedString label) {
    super(name);
		_label = label;
  }

	public HelpLabel getHelpButton() {
		return _helpButton;
	}

  public LocalizedString getLabel() {
    return _label;
  }
  
	/**
	 * Always null, since setLastError discards what it is given.
	 */
	public LocalizedString getLastError() {
    return null;
  }

  /**
   * Wraps the text in a new HelpLabel that replaces any earlier one. Until this is called,
   * getHelpButton returns null.
   */
  public void setHelpText(LocalizedString helpButton) {
    _helpButton = new HelpLabel(helpButton);
  }

  public void setLabel(LocalizedString label) {
    _label = label;
  }

  public void setLastError(LocalizedString lastError) {
    // ignore, fields are not erroneous
  }

  /**
   * Sets whether this field is marked or not.
   */
  public void setMarked(boolean markField) {
    _isMarked = markField;
  }

  /**
   * Returns whether this field is currently marked or not.
   */
  public boolean isMarked() {
    return _isMarked;
  }

  /**
   * Sets whether this field should be rendered as a HTML table cell.
   */
  public void setWantsTableCellRendering(boolean asTableCell) {
    _renderTableCell = asTableCell;
  }

  /**
   * Returns whether this field wants to be rendered as HTML table cell.
   */
  public boolean wantsTableCellRendering() {
    return _renderTableCell;
  }
}
