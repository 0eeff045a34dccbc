/*
 * Defines the view page for one user attribute: it fetches the attribute's fields, answers
 * page-template keys and chooses which action buttons to show. getFetchKeys supplies the base
 * keys, and getValues reads the attribute's type first so that enum and multienum attributes also
 * fetch their "values". The edit permission comes from a global permission of the current user.
 * addButtonsToForm adds the new and delete buttons for permitted users, plus an edit button only
 * for enum-like attributes. Localized strings are looked up through the inherited localizer, with
 * this page as context.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cache.CMCachedUserData;
import com.belbelio.libs.jif.um.UMUserAttributeAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ecs.html.Form;

public abstract class UMUserAttributeViewPageServlet
		extends UMViewPage {

	protected static final String PAGE_USER_ATTRIBUTE_LIST =
			"UMUserAttributeListPage.jsp";

	protected static final String PAGE_USER_ATTRIBUTE_DELETE =
			"UMUserAttributeDeletePage.jsp";

	protected static final String PAGE_USER_ATTRIBUTE_EDIT =
			"UMUserAttributeEditPage.jsp";

	protected static final String LCL_HEADER_TITLE_USER_ATTRIBUTE_VIEW =
			"header_title_user_attribute_view";

	protected static final String LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_VIEW =
			"header_subtitle_user_attribute_view";



	/**
	 * Fetches the attribute related to the view page's object id. In case of
	 * enum-attributes a list of valid enum-values is fetched as well.
	 *
	 * @param keysList   a list of keys for which the values of the specified
	 *                   object should be fetched.
	 * @return Map fetched data
	 *
	 * @throws FatalErrorException   if data fetching fails.
	 */
	protected Map getValues(List keysList)
			throws FatalErrorException {

		// A new accessor is built on every call from the shared XML API configuration and the
		// current user's client.
		UMUserAttributeAccessor accessor =
				new UMUserAttributeAccessor(SystemInfo.getInstance()
						.getXmlapiConfig(), getUserInfo().getClient());

		try {
			// The type is read on its own before the bulk fetch because it decides whether the
			// "values" key is needed; for example, type "multienum" turns the keys [name,
			// displayTitle, type] into [name, displayTitle, type, values].
			String type = (String)accessor.get(getObjectId(), "type");
			if (type.equals("enum") || type.equals("multienum")) {
				// This changes the caller's list in place, so the list must be growable; the
				// Vector from getFetchKeys allows this.
				keysList.add("values");
			}

			return accessor.mget(getObjectId(), keysList);
		}
		catch (LocalizableException e) {
			// Any accessor failure, from either the type lookup or the bulk fetch, is rethrown as
			// a fatal page error.
			throw new FatalErrorException(e);
		}
	}

	protected boolean retrieveIfCurrentUserHasPermToPerformEdit() {
		CMCachedUserData userData = getUserInfo().getUserData();

		// Editing depends only on this global permission and not on the particular attribute being
		// viewed.
		return userData.hasGlobalPermission("permissionGlobalUserAttributeEdit");
	}

	protected List getFetchKeys() {
		// The fixed-size list from Arrays.asList is copied into a Vector so that getValues can
		// append "values".
		List<String> keysList = new Vector<String>(Arrays.asList(new String[] {
				"name",
				"displayTitle",
				"type"
			}));

		return keysList;
	}

	protected void addButtonsToForm(Form form) {
		if (currentUserHasPermToPerformEdit) {

			form.addElement(getNewButtonAsHTML());

			// Only enum and multienum attributes have an edit action, because their value list is
			// what gets edited.
			if (isEnumAttribute()) {
				form.addElement(getEditButtonAsHTML());
			}

			form.addElement(getDeleteButtonAsHTML());
		}
	}

	protected String getEditPageName() {
		return PAGE_USER_ATTRIBUTE_EDIT;
	}

	protected String getDeletePageName() {
		return PAGE_USER_ATTRIBUTE_DELETE;
	}

	protected String getListPageName() {
		return PAGE_USER_ATTRIBUTE_LIST;
	}

	/**
	 * checks if current attribute is an enum attribute
	 * @return boolean
	 */
	protected boolean isEnumAttribute() {
		// "type" is not one of the keys handled below, so it is resolved by super.get.
		String type = (String)get("type");
		return type.equals("enum") || type.equals("multienum");
	}

	protected Object get(String key) {
		// Answers the template keys for this page, and passes every other key to the parent.
		if (key.equals("selectedLocalNavigationTabView")) {
			return "viewTabUserAttributeList";
		}
		if (key.equals("headerTitle")) {
			return getLocalizedString(
					LCL_HEADER_TITLE_USER_ATTRIBUTE_VIEW);
		}
		if (key.equals("headerSubtitle")) {
			return getLocalizedString(
					LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_VIEW,
					new String[] { getDisplayValue("displayTitle") });
		}
		return super.get(key);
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
