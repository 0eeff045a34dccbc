package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMUserManager;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Base class for editing some aspect of an user.
 */
public abstract class AbstractUserEditPage extends GuiSubpage {


    /** name of query string parameter containing the login of the user, that is modified */
    public static final String PARAM_USER_LOGIN = "login";

    /** Login of the modified user, taken from the request parameter */
    private String _editedUserLogin;
    /** displayTitle of the modified user (used for title output) */
    private String _editedUserDisplayTitle;

    /**
     *
     * @param name subpage name
     * @param showForm see {@link GuiSubpage#GuiSubpage}
     * @param isMultipart see {@link GuiSubpage#GuiSubpage}
     * @param usedCodes see {@link GuiSubpage#GuiSubpage}
     */
    protected AbstractUserEditPage(String name, boolean showForm, boolean isMultipart, int usedCodes) {
        super(name, showForm, isMultipart, usedCodes, null);
    }

    /**
     * returns weather the current user is editing her preferences, or another user's
     */
    final boolean isCurrentUserEditingHerOwnPreferences() {
        // A missing login parameter means users edit their own preferences. Any other login is
        // compared exactly, case included.
        return _editedUserLogin == null
            || SessionData.getInstance().getUserInfo().getLogin().equals(_editedUserLogin);
    }

    /**
     * Overriden from {@link GuiSubpage#filterAffectedNodes}.
     *
     * @return always <code>Collections.EMPTY_LIST</code>
     */
    protected final List filterAffectedNodes(List targetPaths) {
        // Editing a user touches no content nodes.
        return Collections.EMPTY_LIST;
    }

    /**
     * gets the login name of the user being modified
     */
    protected final String getEditedUserLogin() {
        return _editedUserLogin;
    }

    /**
     * gets the display title of the user being modified
     */
    protected final String getEditedUserDisplayTitle() {
        return _editedUserDisplayTitle;
    }

    /**
     * {@inheritDoc}
     */
    protected void entered(RequestContext context, BasicInputData dataObject)
        throws IOException, PageException
    {
        // Read on every entry. Absent means the current user.
        _editedUserLogin = (String) context.getParameters().get(PARAM_USER_LOGIN);

        if (!isCurrentUserEditingHerOwnPreferences()) {
            CMUserManager userManager = SystemInfo.getInstance().getUserManager();
            try {
                // If the lookup fails, the raw login is shown as the title.
                _editedUserDisplayTitle = userManager.fetchUser(_editedUserLogin).getDisplayTitle();
            } catch (OifException e) {
                _editedUserDisplayTitle = _editedUserLogin;
            }
        }

        // Login and title are set before the inherited entry handling runs, so subclasses see this
        // entry's user.
        super.entered(context, dataObject);
    }

}
