package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

/**
 * The definition of an attribute: its name, type, titles, help text and the specs of the fields
 * it is edited with.
 */
public class CMAttribute {

	private final String _name;
	private final String _type;
	private final LocalizedString _title;
	private final LocalizedString _displayTitle;
	private final LocalizedString _helpText;
	private final List _editFieldSpecs;
	private final boolean _editable;

	/**
	 * Creates the attribute.
	 *
	 * @param type e.g. <code>string</code>, <code>date</code>, <code>enum</code>; for the body
	 *        <code>html</code>, <code>image</code> or <code>generic</code>
	 * @param title the title, or null
	 * @param displayTitle the title, with the name where there is none
	 * @param helpText the help text, or null
	 * @param editFieldSpecs the specs of the edit fields ({@link CMEditFieldSpec}), possibly empty
	 * @param editable whether users may change the value
	 */
	CMAttribute(String name, String type, LocalizedString title, LocalizedString displayTitle,
			LocalizedString helpText, List editFieldSpecs, boolean editable) {
		_name = name;
		_type = type;
		_title = title;
		_displayTitle = displayTitle;
		_helpText = helpText;
		_editFieldSpecs = editFieldSpecs;
		_editable = editable;
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the type: <code>string</code>, <code>text</code>, <code>html</code>,
	 * <code>date</code>, <code>enum</code>, <code>multienum</code>, <code>linklist</code>,
	 * <code>signature</code>; for the body also <code>image</code> or <code>generic</code>.
	 */
	public String getType() {
		return _type;
	}

	/**
	 * Returns the title, or null if the attribute has none.
	 */
	public LocalizedString getTitle() {
		return _title;
	}

	/**
	 * Returns the title, with the name where there is none.
	 */
	public LocalizedString getDisplayTitle() {
		return _displayTitle;
	}

	/**
	 * Returns the help text, or null if the attribute has none.
	 */
	public LocalizedString getHelpText() {
		return _helpText;
	}

	/**
	 * Returns the specs of the fields the value is edited with ({@link CMEditFieldSpec}); empty
	 * if the type's own field is used.
	 */
	public List getEditFieldSpecs() {
		return _editFieldSpecs;
	}

	/**
	 * Tells whether users may change the value (signatures are given by the workflow).
	 */
	public boolean isEditable() {
		return _editable;
	}
}
