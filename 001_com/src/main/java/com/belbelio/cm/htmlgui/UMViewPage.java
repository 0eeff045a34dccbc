/*
 * Base for user management view pages: it adds the user management navigation to the header and
 * answers two permission questions. retrieveIfCurrentUserHasPermToPerformEdit asks
 * CMUserProxyAccessor on every call. isUserAdminOfCurrent only reads a Boolean that a subclass has
 * stored in the top-level view under KEY_EDIT_PERMISSION.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.util.LocalizableException;

/**
 * View page base for user management pages
 * 
 */
public abstract class UMViewPage extends CMViewPage {
    /**
     * Key of the per-user edit flag in the top-level view; UMUserViewPageServlet stores it in
     * initDataSources.
     */
    protected static final String KEY_EDIT_PERMISSION = "editPermission";

    /**
     * @return <code>true</code> when the GUI user has the
     *         permissionGlobalUserEdit permission, <code>false</code>
     *         otherwise
     */
    protected boolean retrieveIfCurrentUserHasPermToPerformEdit()
            throws FatalErrorException {
        final UserInfo       userInfo = getUserInfo();
        CMUserProxyAccessor accessor = new CMUserProxyAccessor(SystemInfo
                .getInstance().getXmlapiConfig(), userInfo.getClient());
        try {
            Boolean result = accessor.hasGlobalPermission(
                                        userInfo.getLogin(),
                                        "permissionGlobalUserEdit");
            return result.booleanValue();
        } catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
    }

    /**
     * @return The <code>HeaderView</code> with the user management
     *         navigation registered
     */
    protected HeaderView getHeaderView() {
        HeaderView view = super.getHeaderView();
        view.registerToolbarView(new UMLocalNavigationView(this));
        return view;
    }

    /**
     * Reads the stored flag without asking the accessor again, so it must be called only after the
     * flag has been stored.
     */
    protected boolean isUserAdminOfCurrent() {
        return ((Boolean) getFromTopLevelView(KEY_EDIT_PERMISSION))
                .booleanValue();
    }
}
