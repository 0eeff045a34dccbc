/*
 * Edit page for an object class's workflow options, built on the shared object class edit page: it
 * gives the keys to load and to save and passes localization to the localizer with itself as
 * context.
 */
package com.belbelio.cm.htmlgui;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public abstract class CMObjClassWorkflowOptionsEditPageServlet
		extends CMObjClassEditPageServlet {

	private static final String KEY_NAME = "name";

	private static final String KEY_TITLE = "title";

	protected List getFetchKeys() {
		Vector fetchKeys = new Vector(Arrays.asList(
				new String[] {KEY_NAME, KEY_TITLE}));
		return fetchKeys;
	}

	/**
	 * title is the only store key, so name is among the fetch keys but not the store keys.
	 */
	protected List getStoreKeys() {
		Vector storeKeys = new Vector(Arrays.asList(new String[] {KEY_TITLE}));
		return storeKeys;
	}

	public String getLocalizedString(String key) {
		return getLocalizer().getLocalizedString(key, this);
	}

	public String getLocalizedString(String key, Object[] params) {
		return getLocalizer().getLocalizedString(key, params, this);
	}

	public List getLocalizedList(List keyList) {
		return getLocalizer().getLocalizedList(keyList, this);
	}

	public List getLocalizedList(List keyList, List paramsList) {
		return getLocalizer().getLocalizedList(keyList, paramsList, this);
	}
}
