package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

/**
 * An attribute of type <code>enum</code> or <code>multienum</code>.
 */
final class CMEnumAttribute extends AbstractCMEnumAttribute {

	/**
	 * Creates the attribute.
	 *
	 * @param possibleValues the values (String)
	 * @param possibleValuesTitles their titles (LocalizedString), or null if the values are shown
	 */
	CMEnumAttribute(String name, String type, LocalizedString title, LocalizedString displayTitle,
			LocalizedString helpText, List editFieldSpecs, List possibleValues, List possibleValuesTitles) {
		super(name, type, title, displayTitle, helpText, editFieldSpecs, possibleValues, possibleValuesTitles);
	}
}
