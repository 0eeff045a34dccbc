package com.belbelio.cm.htmlgui;

import com.belbelio.libs.collection.SortListOfMaps;
import com.belbelio.libs.htmlgui.views.ListPage;

import java.util.Collections;
import java.util.List;

public abstract class CMListPage extends ListPage {

    private static final String KEY_NAME = "name";
    
	/**
	 * Sorts the given list in place by the primary key, which is "name" unless a subclass
	 * overrides it.
	 */
	protected void sortSearch(List search) {
        String idKey = getPrimaryKeyOfListedObjects();
		SortListOfMaps sort = new SortListOfMaps(idKey);
		Collections.sort(search, sort);
	}

	/**
	 * Returns the key that identifies a specific document
	 */
	protected String getPrimaryKeyOfListedObjects() {
		return KEY_NAME;
	}	

	/**
	 * Returns the name of the form field which contains the object ID,
	 * or null if this page doesn't contain one.
	 */
	public String getFormFieldForObjectId() {
		// Null means the page has no form field carrying an object ID.
		return null;
	}	

}
