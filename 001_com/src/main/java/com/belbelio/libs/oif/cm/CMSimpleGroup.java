package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A group of users with its members.
 */
public class CMSimpleGroup extends CMGroup {

	private final List _memberLogins;

	/**
	 * Creates a group without members.
	 *
	 * @param manager the manager that fetched the group, or null
	 * @param shortTitle the short title (the name)
	 * @param longTitle the real name; if null or empty, the short title is used
	 */
	public CMSimpleGroup(CMGroupManager manager, String name, String shortTitle, String longTitle) {
		this(manager, name, shortTitle, longTitle, Collections.EMPTY_LIST);
	}

	/**
	 * Creates a group.
	 *
	 * @param memberLogins the logins of the members
	 */
	CMSimpleGroup(CMGroupManager manager, String name, String shortTitle, String longTitle, List memberLogins) {
		super(manager, name, shortTitle, longTitle);
		_memberLogins = memberLogins;
	}

	/**
	 * Returns the title: the real name, or the name if there is none.
	 */
	public String getDisplayTitle() {
		return getLongTitleText();
	}

	/**
	 * Returns the handles of the members ({@link CMUserHandle}).
	 */
	public Set getMembers() throws OifException {
		Set members = new LinkedHashSet();
		for (Iterator i = _memberLogins.iterator(); i.hasNext();) {
			members.add(getManager().userHandle((String) i.next()));
		}
		return members;
	}
}
