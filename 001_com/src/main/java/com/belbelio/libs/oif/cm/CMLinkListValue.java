package com.belbelio.libs.oif.cm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A value of a link list attribute: a list of {@link CMLinkData}; a changed list holds
 * {@link CMModifableLinkData}, of which deleted ones are dropped when the list is stored.
 */
public class CMLinkListValue extends CMAttributeValue {

	/**
	 * Creates the value of an attribute of a content.
	 */
	CMLinkListValue(CMDetailedContent content, String name, List links) {
		super(content, name, links);
	}

	/**
	 * Returns the links ({@link CMLinkData} elements).
	 */
	public List getLinks() {
		return (List) getDisplayValue();
	}

	/**
	 * Replaces the links.
	 */
	public void setValue(List links) {
		super.setValue(links);
	}

	/**
	 * Returns the links that are not deleted, as they are sent to the CM.
	 */
	Object getWireValue() {
		List wire = new ArrayList();
		for (Iterator i = getLinks().iterator(); i.hasNext();) {
			CMLinkData link = (CMLinkData) i.next();
			if (!link.isDeleted()) {
				wire.add(link.toWire());
			}
		}
		return wire;
	}
}
