/*
 * Edit and create page for a user-management group, covering the name, realName, owner, users and
 * globalPermissions fields. In the initial stage it loads every global permission from the system
 * configuration and the display titles of the current members into top-level view values. The sub
 * views registered per field read those values. A pressed split or move button updates the data
 * source from the request. A browse button redirects to the user selection page with an action
 * name, and dispatchAction later routes that name to actionSelectOwner or actionSelectUser. Those
 * methods take the chosen id from the microtran and write it into the data source. Saving goes
 * through storeObjectFromDataSource on edit and createNewObjectFromDataSource on create.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.htmlgui.views.BeamEditFieldView;
import com.belbelio.libs.htmlgui.views.BrowseSelectEditFieldView;
import com.belbelio.libs.htmlgui.views.SplitMultiSelectEditFieldView;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.um.UMGroupAccessor;
import com.belbelio.libs.jif.um.UMUserAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class UMGroupEditPageServlet extends CMEditPage {

    protected static final String PAGE_GROUP_VIEW = "UMGroupViewPage.jsp";
    protected static final String PAGE_USER_SELECT = "UMUserSelectPage.jsp";
    protected static final String PAGE_GROUP_SELECT = "UMGroupSelectPage.jsp";

    /**
     * Action names given to redirectToSubPage and matched again in dispatchAction when the
     * selection page returns.
     */
    protected static final String PAGE_ACTION_SELECT_OWNER = "actionSelectOwner";

    protected static final String PAGE_ACTION_SELECT_USER = "actionSelectUser";

    protected static final String LCL_HEADER_TITLE_GROUP_EDIT = "header_title_group_edit";
    protected static final String LCL_HEADER_TITLE_GROUP_NEW = "header_title_group_new";
    protected static final String LCL_HEADER_SUBTITLE_GROUP_EDIT = "header_subtitle_group_edit";
    protected static final String LCL_HEADER_SUBTITLE_GROUP_NEW = "header_subtitle_group_new";

    protected static final String LCL_GROUP_EDIT_SELECTED_USERS_HEADER = "group_edit_selected_users_header";
    protected static final String LCL_GROUP_EDIT_UNSELECTED_USERS_HEADER = "group_edit_unselected_users_header";

    protected static final String LCL_GROUP_EDIT_SELECTED_PERMISSIONS_HEADER = "group_edit_selected_permissions_header";
    protected static final String LCL_GROUP_EDIT_UNSELECTED_PERMISSIONS_HEADER = "group_edit_unselected_permissions_header";

    /**
     * Keys of values held in the top-level view, or in the data source for KEY_ALL_USER_LOGINS.
     */
    private static final String KEY_ALL_GLOBAL_PERMISSIONS = "allGlobalPermissions";
    private static final String KEY_USER_TITLES = "userTitles";
    private static final String KEY_ALL_USER_LOGINS = "allUserLogins";

    protected static final int SIZE_FOR_TEXT_FIELDS = 50;
    protected static final int MAX_LENGTH_FOR_TEXT_FIELDS = 250;

    protected void resetInstance() {
        // Each reset turns the check for changes made by others back on.
        super.resetInstance();
        setWantCheckIfObjectWasChangedByOthers(true);
    }

    protected Map getValues(List keys) throws FatalErrorException {
        com.belbelio.libs.htmlgui.SystemInfo info = SystemInfo.getInstance();
        UMGroupAccessor groupAccessor = new UMGroupAccessor(info.getXmlapiConfig(),
            getUserInfo().getClient());

        Map result = null;
        try {
            // LocalizableException is turned into FatalErrorException, so callers only see the
            // fatal form.
            result = groupAccessor.mget(getObjectId(), keys);
        } catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
        return result;
    }

    protected List getFetchKeys() {
        // displayTitle is fetched for the headers but is not among the store keys.
        Vector fetchKeys = new Vector(Arrays.asList(new String[] {"name", "displayTitle",
            "realName", "owner", "globalPermissions", "users"}));
        return fetchKeys;
    }

    protected List getStoreKeys() {
        Vector storeKeys = new Vector(Arrays.asList(new String[] {"realName", "owner",
            "globalPermissions", "users"}));
        // name is stored only when creating, matching its read-only field on edit. For example, an
        // edit saves 4 keys and a create saves 5.
        if (getIsCreatePage()) {
            storeKeys.add("name");
        }
        return storeKeys;
    }

    protected String getViewPageName() {
        return PAGE_GROUP_VIEW;
    }

    protected void storeObjectFromDataSource(Map dataSource) throws LocalizableException {
        UserInfo userInfo = getUserInfo();
        com.belbelio.libs.htmlgui.SystemInfo info = SystemInfo.getInstance();
        UMGroupAccessor groupAccessor = new UMGroupAccessor(info.getXmlapiConfig(), userInfo
            .getClient());

        // The current user's data is invalidated before the set call, so it is invalidated even if
        // saving then throws.
        userInfo.getUserData().invalidate();

        groupAccessor.set(getObjectId(), dataSource);
    }

    protected String createNewObjectFromDataSource(Map dataSource) throws LocalizableException {
        com.belbelio.libs.htmlgui.SystemInfo info = SystemInfo.getInstance();
        UMGroupAccessor groupAccessor = new UMGroupAccessor(info.getXmlapiConfig(), getUserInfo()
            .getClient());
        Map result = groupAccessor.create(dataSource);
        // The id of the new group is taken from the name entry of the map that create returns.
        return (String)result.get("name");
    }

    /**
     * Registers one sub view per field key, and a key not listed here registers nothing. A
     * NameAlreadyUsedException becomes a RuntimeException that carries only its text.
     */
    protected void registerEditFieldViewForKey(String fieldKey) {
        try {
            if (fieldKey.equals("name")) {
                TextEditFieldView tv = new TextEditFieldView(fieldKey);
                // On an edit page the group name cannot be changed.
                if (!getIsCreatePage()) {
                    tv.setIsReadOnly();
                }
                registerSubView(tv, fieldKey);
            } else if (fieldKey.equals("realName")) {
                registerSubView(new TextEditFieldView(fieldKey), fieldKey);
            } else if (fieldKey.equals("owner")) {
                BrowseSelectEditFieldView view = new BrowseSelectEditFieldView(fieldKey);
                registerSubView(view, fieldKey);
            } else if (fieldKey.equals("users")) {
                // The beam view is built from the users list held in the top-level view, and it
                // takes member labels from the KEY_USER_TITLES map filled in
                // initDataSourcesInInitialStage.
                BeamEditFieldView view = new BeamEditFieldView(
                        "users",
                        "users",
                        getLocalizedString(LCL_GROUP_EDIT_SELECTED_USERS_HEADER),
                        (List)getFromTopLevelView(fieldKey),
                        "browseSelectMultiSelect");
                view.setTitlePoolKey(KEY_USER_TITLES);
                registerSubView(view, fieldKey);
            } else if (fieldKey.equals("globalPermissions")) {
                // The choices come from the list stored by fetchAllGlobalPermissions, and the
                // localized list built from those same keys serves as their labels.
                List values = (List)getFromTopLevelView(KEY_ALL_GLOBAL_PERMISSIONS);
                SplitMultiSelectEditFieldView split = new SplitMultiSelectEditFieldView(
                        getLocalizedString(LCL_GROUP_EDIT_UNSELECTED_PERMISSIONS_HEADER),
                        getLocalizedString(LCL_GROUP_EDIT_SELECTED_PERMISSIONS_HEADER),
                        "globalPermissions", values, getLocalizedList(values));
                registerSubView(split, fieldKey);
            }
        } catch (NameAlreadyUsedException exception) {
            throw new RuntimeException(exception.toString());
        }
    }

    private boolean isSplitViewButton(String name) {
        // Case-sensitive suffix tests: "users_left" matches through "left", and "x_globalLeft"
        // matches only through "globalLeft".
        return name.endsWith("left") || name.endsWith("right") || name.endsWith("globalLeft")
                || name.endsWith("globalRight");
    }

    private boolean isBrowseButton(String name) {
        return name.endsWith("button_browse");
    }

    /**
     * Only the first pressed button is handled. Its branch ends with a RedirectException to the
     * anchor URL unless a browse action throws its own redirect first.
     */
    protected void dispatchButtonsOfSubViews() throws FatalErrorException, RedirectException {
        List buttonNames = getAllSubmitButtonNames();
        Iterator iterator = buttonNames.iterator();

        // Data sources are initialized before the loop, even when no button turns out to be
        // pressed.
        initDataSources();

        while (iterator.hasNext()) {
            String buttonName = (String)iterator.next();

            if (isButtonPressed(buttonName)) {
                // The anchor is stored first so the redirect below brings the page back to the
                // same spot.
                rememberAnchor(buttonName);

                try {
                    if (isSplitViewButton(buttonName)) {
                        updateDataSourceFromRequest();
                    } else if (BeamEditFieldView.isMoveButton(buttonName)) {
                        updateDataSourceFromRequest();
                    } else if (isBrowseButton(buttonName)) {
                        // The sub view that owns the button decides the target: a view named
                        // "users" opens the member browse, and any other name opens the owner
                        // browse.
                        View view = getSubView(buttonName);
                        String name = view.getName();
                        if (name.equals("users")) {
                            actionBrowseUser();
                        } else {
                            actionBrowseOwner();
                        }
                    }
                } catch (NormalErrorException exception) {
                    redirectToNormalError(exception);
                }

                throw new RedirectException(getAnchorSupportURL());
            }
        }
    }

    protected Object get(String key) {
        if (key.equals("headerSubtitle")) {
            // Editing shows the group's displayTitle in the subtitle, while creating uses a
            // subtitle without parameters.
            if (!getIsCreatePage()) {
                return getLocalizedString(LCL_HEADER_SUBTITLE_GROUP_EDIT, new String[] {
                    getDisplayValue("displayTitle")});
            } else {
                return getLocalizedString(LCL_HEADER_SUBTITLE_GROUP_NEW);
            }
        }

        if (key.equals("headerTitle")) {
            if (!getIsCreatePage()) {
                return getLocalizedString(LCL_HEADER_TITLE_GROUP_EDIT);
            } else {
                return getLocalizedString(LCL_HEADER_TITLE_GROUP_NEW);
            }
        }
        return super.get(key);
    }

    protected void initDataSourcesInInitialStage() throws FatalErrorException {
        // The superclass fills the data sources first, so get("users") below can read the current
        // member list.
        super.initDataSourcesInInitialStage();
        fetchAllGlobalPermissions();
        List users = (List)get("users");
        // The titles map is stored in the top-level view for the beam view and for addUserTitle to
        // extend.
        setToTopLevelView(KEY_USER_TITLES, fetchUserTitles(users));
    }

    private Map fetchUserTitles(List users) throws FatalErrorException {
        com.belbelio.libs.htmlgui.SystemInfo info = SystemInfo.getInstance();
        UMUserAccessor userAccessor = new UMUserAccessor(info.getXmlapiConfig(), getUserInfo()
            .getClient());
        Map userTitles = null;
        // A null or empty list returns a new, mutable HashMap without calling the accessor, so
        // addUserTitle can still putAll into the result.
        if ((users == null) || (users.isEmpty())) {
            return new HashMap();
        }

        try {
            userTitles = userAccessor.getDisplayTitles(users);
        } catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }

        return userTitles;
    }

    /**
     * Wraps one login in a list, merges its fetched title into the stored map and writes the map
     * back.
     */
    private void addUserTitle(String user) throws FatalErrorException {
        List userList = new Vector();
        userList.add(user);

        Map userTitles = (Map)get(KEY_USER_TITLES);
        userTitles.putAll(fetchUserTitles(userList));
        setToTopLevelView(KEY_USER_TITLES, userTitles);
    }

    private void fetchAllGlobalPermissions() throws FatalErrorException {
        com.belbelio.libs.htmlgui.SystemInfo info = SystemInfo.getInstance();
        SystemConfigAccessor systemConfigAccessor = new SystemConfigAccessor(
                info.getXmlapiConfig(), getUserInfo().getClient());

        try {
            // The values of the userManagement.globalPermissions element become the full list of
            // permission choices.
            XmlConfig config = systemConfigAccessor.getElements("userManagement.globalPermissions");
            setToTopLevelView(KEY_ALL_GLOBAL_PERMISSIONS, config.getValues());
        } catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
    }

    protected void actionBrowseOwner() throws RedirectException {
        try {
            Microtran microtran = getMicrotran();

            // The request is copied into the data source first, so edits made so far are kept
            // across the trip to the selection page.
            updateDataSourceFromRequest();
            microtran.setAttribute("wantsUserSelection", Boolean.TRUE);
            microtran.setAttribute("wantsGroupSelection", Boolean.TRUE);
            // Owner selection allows users and groups and clears any earlier search string. No
            // abort action is passed.
            microtran.removeAttribute("searchString");
            redirectToSubPage(PAGE_USER_SELECT, null, PAGE_ACTION_SELECT_OWNER, null);
        } catch (NormalErrorException exception) {
            redirectToNormalError(exception);
        }
    }

    protected void actionBrowseUser() throws RedirectException {
        try {
            Microtran microtran = getMicrotran();

            updateDataSourceFromRequest();
            microtran.setAttribute("wantsUserSelection", Boolean.TRUE);
            // Member selection allows users only and passes "actionAbortSelection" as the abort
            // action. Any earlier search string is kept.
            microtran.setAttribute("wantsGroupSelection", Boolean.FALSE);
            redirectToSubPage(PAGE_USER_SELECT, null, PAGE_ACTION_SELECT_USER,
                    "actionAbortSelection");
        } catch (NormalErrorException exception) {
            redirectToNormalError(exception);
        }
    }

    protected void actionSelectOwner() throws RedirectException {
        Map dataSource = getDataSource();
        Microtran microtran = getMicrotran();

        // The chosen id is read and then removed from the microtran, so a later request does not
        // apply it again.
        String selectedOwner = (String)microtran.getAttribute("selectedObjectId");

        microtran.removeAttribute("selectedObjectId");
        dataSource.put("owner", selectedOwner);

        throw new RedirectException(getAnchorSupportURL());
    }

    protected void actionSelectUser() throws FatalErrorException, RedirectException {
        Map dataSource = getDataSource();
        Microtran microtran = getMicrotran();

        String selectedUser = (String)microtran.getAttribute("selectedObjectId");
        // The members list is expected to be present in the data source.
        List users = (List)dataSource.get("users");

        // The list is changed in place; a login that is already a member is not added again.
        if (!users.contains(selectedUser)) {
            users.add(selectedUser);
        }
        dataSource.put("users", users);

        microtran.removeAttribute("selectedObjectId");
        // Only the most recently selected login is kept under this key, and each selection
        // replaces it.
        dataSource.put(KEY_ALL_USER_LOGINS, selectedUser);

        // The new member's title is added to the pool so the beam view can label it after the
        // redirect.
        addUserTitle(selectedUser);

        throw new RedirectException(getAnchorSupportURL());
    }

    protected void dispatchAction(String action) throws FatalErrorException, RedirectException,
            StartMicrotranException {
        // Only the two selection actions are handled here, and every other action goes to the
        // superclass.
        if (action.equals(PAGE_ACTION_SELECT_OWNER)) {
            actionSelectOwner();
        } else if (action.equals(PAGE_ACTION_SELECT_USER)) {
            actionSelectUser();
        } else {
            super.dispatchAction(action);
        }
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
