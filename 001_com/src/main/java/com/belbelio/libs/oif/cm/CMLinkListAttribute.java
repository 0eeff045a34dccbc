package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

/**
 * An attribute of type <code>linklist</code>: a list of links.
 */
public class CMLinkListAttribute extends CMAttribute {

	/**
	 * Creates the attribute.
	 */
	CMLinkListAttribute(String name, LocalizedString title, LocalizedString displayTitle,
			LocalizedString helpText, List editFieldSpecs) {
		super(name, "linklist", title, displayTitle, helpText, editFieldSpecs, true);
	}
}
