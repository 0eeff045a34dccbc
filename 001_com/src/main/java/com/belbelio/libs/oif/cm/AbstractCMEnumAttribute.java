package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

/**
 * An attribute whose value is one (<code>enum</code>) or several (<code>multienum</code>) of a
 * list of values.
 */
public abstract class AbstractCMEnumAttribute extends CMAttribute {

	private final List _possibleValues;
	private final List _possibleValuesTitles;

	/**
	 * Creates the attribute.
	 *
	 * @param possibleValues the values (String)
	 * @param possibleValuesTitles their titles (LocalizedString), or null if the values are shown
	 */
	AbstractCMEnumAttribute(String name, String type, LocalizedString title, LocalizedString displayTitle,
			LocalizedString helpText, List editFieldSpecs, List possibleValues, List possibleValuesTitles) {
		super(name, type, title, displayTitle, helpText, editFieldSpecs, true);
		_possibleValues = possibleValues;
		_possibleValuesTitles = possibleValuesTitles;
	}

	/**
	 * Returns the values (String), in their order.
	 */
	public List getPossibleValues() {
		return _possibleValues;
	}

	/**
	 * Returns the titles of the values (LocalizedString) in the order of the values, or null if
	 * the values are shown as they are.
	 */
	public List getPossibleValuesTitles() {
		return _possibleValuesTitles;
	}
}
