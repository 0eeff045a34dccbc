package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.Set;

/**
 * A user of the CM: login, real name, e-mail address, owner, groups and global permissions.
 */
public class CMUser extends CMPeople {

	private final String _login;
	private final String _realName;
	private final String _emailAddress;
	private final boolean _superUser;
	private final String _owner;
	private final Set _groupHandles;
	private final Set _globalPermissions;

	/**
	 * Creates a user without an owner.
	 *
	 * @param manager the manager that fetched the user, or null
	 * @param shortTitle the short title (the login)
	 * @param superUser whether the user holds the global root permission
	 * @param defaultGroup the handle of the user's default group, or null (not kept)
	 * @param groupHandles the handles of the user's groups ({@link CMGroupHandle})
	 * @param globalPermissions the user's global permissions ({@link GlobalPermission})
	 */
	public CMUser(CMUserManager manager, String login, String realName, String shortTitle, String emailAddress,
			boolean superUser, CMGroupHandle defaultGroup, Set groupHandles, Set globalPermissions) {
		this((CMGroupManager) manager, login, realName, shortTitle, emailAddress, superUser, (String) null,
				groupHandles, globalPermissions);
	}

	/**
	 * Creates a user.
	 *
	 * @param owner the login of the user or the name of the group that owns the user, or null
	 */
	CMUser(CMGroupManager manager, String login, String realName, String shortTitle, String emailAddress,
			boolean superUser, String owner, Set groupHandles, Set globalPermissions) {
		super(manager, shortTitle, realName);
		_login = login;
		_realName = realName;
		_emailAddress = emailAddress;
		_superUser = superUser;
		_owner = owner;
		_groupHandles = groupHandles;
		_globalPermissions = globalPermissions;
	}

	/**
	 * Returns the login.
	 */
	public String getLogin() {
		return _login;
	}

	/**
	 * Returns the real name, or null.
	 */
	public String getRealName() {
		return _realName;
	}

	/**
	 * Returns the title: the real name, or the login if there is none.
	 */
	public String getDisplayTitle() {
		return getLongTitleText();
	}

	/**
	 * Returns the e-mail address, or null.
	 */
	public String getEmailAddress() {
		return _emailAddress;
	}

	/**
	 * Tells whether the user holds the global root permission.
	 */
	public boolean isSuperUser() {
		return _superUser;
	}

	/**
	 * Returns the handle of the user that owns this user, or null if the owner is a group or
	 * there is none.
	 */
	public CMUserHandle getOwner() throws OifException {
		return getManager() == null ? null : getManager().toUserHandle(_owner);
	}

	/**
	 * Returns the handle of the user.
	 */
	public CMUserHandle getHandle() {
		return getManager() == null ? null : getManager().userHandle(_login);
	}

	/**
	 * Returns the handles of the user's groups ({@link CMGroupHandle}).
	 */
	public Set getGroupHandles() {
		return _groupHandles;
	}

	/**
	 * Returns the user's global permissions ({@link GlobalPermission}), own ones and those of
	 * the user's groups.
	 */
	public Set getGlobalPermissions() {
		return _globalPermissions;
	}
}
