/*
 * Defines the confirmation page for deleting one user: it fetches the user's login, display title
 * and real name for display, answers the header keys, and carries out the deletion. Fetching and
 * deleting each build a fresh user accessor from the shared XML API configuration and the current
 * user's client. Accessor failures during fetching become fatal page errors. Failures during
 * deletion are passed on to the caller as localizable exceptions.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.DeletePage;
import com.belbelio.libs.jif.um.UMUserAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class UMUserDeletePageServlet
		extends DeletePage {
	protected static final String LCL_HEADER_TITLE_USER_DELETE =
			"header_title_user_delete";

	protected static final String LCL_HEADER_SUBTITLE_USER_DELETE =
			"header_subtitle_user_delete";

	/**
	 * Fetches the user related to the delete page's object id.
	 *
	 * @param keysList   a list of keys for which the values of the
	 *                   specified object should be fetched.
	 * @return Map fetched data
	 *
	 * @throws FatalErrorException   if data fetching fails.
	 */
	protected Map getValues(List keysList)
			throws FatalErrorException {

		UMUserAccessor userAccessor =	new UMUserAccessor(
				SystemInfo.getInstance().getXmlapiConfig(),
				getUserInfo().getClient());

		Map values = null;

		try {
			// Fetches every requested key in one call; values stays null only if this call throws,
			// and in that case the method exits through the catch.
			values = userAccessor.mget(getObjectId(), keysList);
		}
		catch (LocalizableException e) {
			throw new FatalErrorException(e);
		}

		return values;
	}

	/**
	 * Returns a new Vector on each call, so callers can change it without affecting other calls.
	 */
	protected List getFetchKeys() {
		List<String> keysList = new Vector<String>(Arrays.asList(new String[] {
				"login",
				"displayTitle",
				"realName"
			}));

		return keysList;
	}

	/**
	 * @see com.belbelio.libs.htmlgui.views.DeletePage
	 * #getClassNameOfObject()
	 */
	protected String getClassNameOfObject() {
		// Names the kind of object being deleted for the parent delete page.
		return "user";
	}

	protected Object get(String key) {
		// The subtitle inserts the user's display title; for example, the display title "Jane"
		// fills the single placeholder of header_subtitle_user_delete.
		if (key.equals("headerSubtitle")) {
			return getLocalizedString(
					LCL_HEADER_SUBTITLE_USER_DELETE,
					new String[] { getDisplayValue("displayTitle") });
		}
		if (key.equals("headerTitle")) {
			return getLocalizedString(
					LCL_HEADER_TITLE_USER_DELETE);
		}
		return super.get(key);
	}

	/**
	 * @see com.belbelio.libs.htmlgui.views.DeletePage#
	 * deleteObjectWithObjectId(java.lang.String)
	 */
	protected void deleteObjectWithObjectId(String objectId)
			throws LocalizableException {

		// Deletes the id passed in by the caller, not getObjectId(), and does not catch
		// LocalizableException.
		UMUserAccessor userAccessor = new UMUserAccessor(
				SystemInfo.getInstance().getXmlapiConfig(),
				getUserInfo().getClient());

		userAccessor.delete(objectId);
	}

	/**
	 * These overloads pass this page as the context to the inherited localizer, like the matching
	 * methods on the attribute view page.
	 */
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
