package com.belbelio.libs.jif.cache;

import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What the CM says about one user, asked once and kept until {@link #invalidate()}.
 */
public class CMCachedUserData {

	private static final Log _log = LogFactory.getLog(CMCachedUserData.class);

	private final String _login;

	private final CMUserProxyAccessor _accessor;

	private final Map _globalPermissions = new HashMap();

	/**
	 * Creates the cache for a user.
	 *
	 * @param login the user
	 * @param accessor the accessor the data is read through
	 */
	public CMCachedUserData(String login, CMUserProxyAccessor accessor) {
		_login = login;
		_accessor = accessor;
	}

	/**
	 * Tells whether the user has a global permission. An answer the CM cannot give counts as no
	 * and is asked again next time.
	 *
	 * @param permission e.g. <code>permissionGlobalUserEdit</code>
	 */
	public synchronized boolean hasGlobalPermission(String permission) {
		Boolean has = (Boolean) _globalPermissions.get(permission);
		if (has == null) {
			try {
				has = _accessor.hasGlobalPermission(_login, permission);
			} catch (XMLAPIException e) {
				_log.warn("Cannot read permission " + permission + " of " + _login, e);
				return false;
			}
			_globalPermissions.put(permission, has);
		}
		return has.booleanValue();
	}

	/**
	 * Forgets everything read so far.
	 */
	public synchronized void invalidate() {
		_globalPermissions.clear();
	}
}
