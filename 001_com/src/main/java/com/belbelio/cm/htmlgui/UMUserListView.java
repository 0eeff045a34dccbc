/*
 * Describes a user list view by overriding CMListView methods: it supplies UMUserListRowView for
 * rows, "login" as the primary key name, the JSP template name and localized singular and plural
 * labels.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.views.ListRowView;

public class UMUserListView extends CMListView {

    protected static final String JSP_VIEW_USER_LIST_VIEW = "UMUserListJSPView.jsp";

    protected static final String LCL_USER = "user";

    protected static final String LCL_USERS = "users";

    /**
     * These keys are public, unlike the protected ones above, so classes outside this package and
     * hierarchy can use them.
     */
    public static final String LCL_USER_LOGIN = "user_login";

    public static final String LCL_USER_REAL_NAME = "user_real_name";

    public static final String LCL_USER_EMAIL = "user_email";

    public static final String LCL_USER_GROUPS = "user_groups";

    public UMUserListView(StatelessPage page) {
        super(page);
    }

    protected ListRowView getListRowView() {
        return new UMUserListRowView();
    }

    /**
     * A literal field name, not a localization key like the labels below.
     */
    protected String getPrimaryKeyName() {
        return "login";
    }

    protected String getJSPViewName() {

        return JSP_VIEW_USER_LIST_VIEW;
    }

    /**
     * Looks up the singular label under LCL_USER; getObjectsName does the same for the plural
     * under LCL_USERS.
     */
    protected String getObjectName() {
        return getLocalizedString(LCL_USER);
    }

    protected String getObjectsName() {
        return getLocalizedString(LCL_USERS);
    }

}
