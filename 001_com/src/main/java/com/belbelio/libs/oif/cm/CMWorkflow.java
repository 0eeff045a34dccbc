package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

/**
 * The definition of a workflow, by its name and title.
 */
public class CMWorkflow {

	private final String _name;
	private final LocalizedString _title;
	private final LocalizedString _displayTitle;

	/**
	 * Creates the workflow.
	 *
	 * @param displayTitle the title, with the name where there is none
	 */
	CMWorkflow(String name, LocalizedString title, LocalizedString displayTitle) {
		_name = name;
		_title = title;
		_displayTitle = displayTitle;
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the title in the installed languages; empty where there is none.
	 */
	public LocalizedString getTitle() {
		return _title;
	}

	/**
	 * Returns the title in the installed languages; the name where there is none.
	 */
	public LocalizedString getDisplayTitle() {
		return _displayTitle;
	}
}
