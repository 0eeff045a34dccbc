/*
 * Base page for confirming and deleting one user-management group, named by the page's object id.
 * getValues reads the keys from getFetchKeys through a UMGroupAccessor built from SystemInfo's XML
 * API configuration and the current user's client. get supplies localized header texts, and
 * deleteObjectWithObjectId removes the group.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.DeletePage;
import com.belbelio.libs.jif.um.UMGroupAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class UMGroupDeletePageServlet extends DeletePage {

    protected static final String LCL_HEADER_TITLE_GROUP_DELETE = "header_title_group_delete";
    protected static final String LCL_HEADER_SUBTITLE_GROUP_DELETE = "header_subtitle_group_delete";

    protected Map getValues(List keys) throws FatalErrorException {

        com.belbelio.libs.htmlgui.SystemInfo info = SystemInfo.getInstance();
        UMGroupAccessor groupAccessor = new UMGroupAccessor(info.getXmlapiConfig(),
            getUserInfo().getClient());

        try {
            // Any LocalizableException from the accessor is wrapped in FatalErrorException.
            return groupAccessor.mget(getObjectId(), keys);
        } catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
    }

    protected List getFetchKeys() {
        // Returned as a mutable Vector, so callers can add keys to it.
        Vector fetchKeys = new Vector(Arrays.asList(new String[] {"name", "displayTitle",
            "realName"}));
        return fetchKeys;
    }

    protected String getClassNameOfObject() {
        return "group";
    }

    /**
     * Deletes the group named by getObjectId. A LocalizableException from the accessor reaches the
     * caller unwrapped, unlike in getValues.
     */
    protected void deleteObjectWithObjectId(String objectId) throws LocalizableException {
        com.belbelio.libs.htmlgui.SystemInfo info = SystemInfo.getInstance();
        UMGroupAccessor groupAccessor = new UMGroupAccessor(info.getXmlapiConfig(), getUserInfo()
            .getClient());
        groupAccessor.delete(getObjectId());
    }

    protected Object get(String key) {
        // The subtitle gets the group's displayTitle as its single parameter, and any key not
        // handled here is answered by the superclass.
        if (key.equals("headerSubtitle")) {
            return getLocalizedString(LCL_HEADER_SUBTITLE_GROUP_DELETE, new String[] {
                getDisplayValue("displayTitle")});
        }
        if (key.equals("headerTitle")) {
            return getLocalizedString(LCL_HEADER_TITLE_GROUP_DELETE);
        }
        return super.get(key);
    }

    /**
     * Each localizer helper passes this page along with the key, and the keyList and paramsList
     * variants hand both lists to the localizer unchanged.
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
