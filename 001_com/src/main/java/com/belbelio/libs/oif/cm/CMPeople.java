package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;

/**
 * A user or a group, with a short title (login or group name) and a long one (the real name,
 * or the short title if there is none).
 */
public class CMPeople {

	private final CMGroupManager _manager;
	private final String _shortTitle;
	private final String _longTitle;

	/**
	 * Creates the user or group.
	 *
	 * @param manager the manager that fetched it, or null
	 * @param longTitle the real name; if null or empty, the short title is used
	 */
	protected CMPeople(CMGroupManager manager, String shortTitle, String longTitle) {
		_manager = manager;
		_shortTitle = shortTitle;
		_longTitle = longTitle == null || longTitle.length() == 0 ? shortTitle : longTitle;
	}

	/**
	 * Returns the short title: the login or group name.
	 */
	public LocalizedString getShortTitle() {
		return new LocalizedText(_shortTitle);
	}

	/**
	 * Returns the long title: the real name, or the short title if there is none.
	 */
	public LocalizedString getLongTitle() {
		return new LocalizedText(_longTitle);
	}

	/**
	 * Returns the manager that fetched the user or group, or null.
	 */
	CMGroupManager getManager() {
		return _manager;
	}

	/**
	 * Returns the long title as text.
	 */
	String getLongTitleText() {
		return _longTitle;
	}
}
