package com.belbelio.libs.oif.cm;

/**
 * A group of users of the CM, by its name.
 */
public class CMGroup extends CMPeople {

	private final String _name;

	/**
	 * Creates the group.
	 *
	 * @param manager the manager that fetched the group, or null
	 * @param shortTitle the short title (the name)
	 * @param longTitle the real name; if null or empty, the short title is used
	 */
	protected CMGroup(CMGroupManager manager, String name, String shortTitle, String longTitle) {
		super(manager, shortTitle, longTitle);
		_name = name;
	}

	/**
	 * Returns the name.
	 */
	String getName() {
		return _name;
	}
}
