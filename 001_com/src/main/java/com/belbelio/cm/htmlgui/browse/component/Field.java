package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.FormComponent;

/**
 * Generic interface for user input fields.
 *
 */
public interface Field extends FormComponent, Drawable {

	/**
	 * Null is accepted in practice: FieldWithHistory clears the wrapped field's label this way and
	 * shows the label on its own selection.
	 */
	void setLabel(LocalizedString label);

	LocalizedString getLabel();

	/**
	 * Does this field have a value?
	 * <p>A field always has a value if it is not required. It might have one
	 * otherwise. This method is provided to support {@link TableField}s which may
	 * contain a placeholder field that in turn contains no value.</p>
	 */
	boolean hasFieldValue();

	/**
	 * Get the value entered into this field.
	 */
	Object getFieldValue();

	/**
	 * Sets the field value.
	 *
	 * @param value
	 *          <code>null</code> values are currently allowed i.e. it is required
	 *          that implementations of <code>setFieldValue</code> will render
	 *          this case as with an empty field.
	 * @throws IllegalArgumentException
	 *          if the value is not supported by the field.
	 */
	void setFieldValue(Object value);

	/**
	 * Mark the status of this field.
	 */
	void setMarked(boolean marked);

	/**
	 * @return
	 *			Whether the status of this field has been marked as per
	 *			{@link #setMarked(boolean)}.
	 */
	boolean isMarked();

	/**
	 * Has the user to enter a value?
	 */
	void setRequired(boolean required);

	/**
	 * FontField ignores this and always returns null from getLastError().
	 */
	void setLastError(LocalizedString lastError);

	LocalizedString getLastError();

	void setHelpText(LocalizedString helpText);

	/**
	 * May be null; FontField returns null until setHelpText() has been called.
	 */
	HelpLabel getHelpButton();

	/**
	 * Does <code>this</code> want rendering wrapped in "td" or "tr" tags.
	 *
	 * @return
	 *			<code>true</code> if rendering requires using td or tr tags
	 */
	boolean wantsTableCellRendering();

	/**
	 * Set whether rendering requires using tr or td tags.
	 *
	 */
	void setWantsTableCellRendering(boolean asTableCell);
}
