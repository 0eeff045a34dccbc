/*
 * Shows one user, identified by the page's object id, and offers buttons leading to that user's
 * password, general preference, external editor and layout settings. initDataSources computes the
 * per-user edit permission and stores it in the top-level view, where isUserAdminOfCurrent later
 * reads it while the buttons are built. getValues fetches the requested properties and, when the
 * user has external attribute names, adds their values under one extra key. Pressing one of the
 * four extra buttons ends in a redirect to the nested adaptor page, which enters the named subpage
 * and renders only a close response.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.jif.um.UMUserAccessor;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;
import com.belbelio.libs.util.LocalizableException;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ecs.html.Form;
import org.apache.ecs.html.Input;

public abstract class UMUserViewPageServlet extends UMViewPage {

    protected static final String LCL_HEADER_TITLE_USER_VIEW = "header_title_user_view";

    protected static final String LCL_HEADER_SUBTITLE_USER_VIEW = "header_subtitle_user_view";

    protected static final String PAGE_CHANGE_PASSWORD = "CMPasswordEditPage.jsp";

    protected static final String PAGE_USER_LIST = "UMUserListPage.jsp";

    protected static final String PAGE_USER_DELETE = "UMUserDeletePage.jsp";

    protected static final String PAGE_USER_EDIT = "UMUserEditPage.jsp";

    protected static final String PAGE_EDIT_PREFERENCES = "CMPreferencesEditPage.jsp";

    protected static final String PAGE_EDIT_EXTERNAL_EDITORS = "CMExternalEditorSettingsEditPage.jsp";

    protected static final String KEY_USER_EXTERNAL_USERATTRIBUTES = "externalUserAttributes";

    private static final String LCL_BUTTON_CHANGE_PASSWORD = "button_change_password";

    private static final String LCL_BUTTON_EDIT_PREFERENCES = "button_edit_preferences";

    private static final String LCL_BUTTON_EDIT_EXTERNAL_EDITOR_SETTINGS = "button_edit_external_editor_settings";

    private static final String LCL_BUTTON_EDIT_VIEW_PREFERENCES = "button_edit_view_preferences";

    private static final String KEY_BUTTON_CHANGE_PASSWORD = "changePassword";

    private static final String KEY_BUTTON_EDIT_PREFERENCES = "editPreferences";

    private static final String KEY_BUTTON_EDIT_EXTERNAL_EDITORS = "editExternalEditors";

    private static final String KEY_BUTTON_EDIT_VIEW_PREFERENCES = "buttonViewPreferences";

    /**
     * One mget call for the object id fills the result map. If it holds a non-null
     * externalAttrNames list, a second call fetches those attributes and stores them under
     * KEY_USER_EXTERNAL_USERATTRIBUTES, so callers find both in one map. getFetchKeys requests
     * externalAttrNames, so a user with two external attribute names gets one extra entry holding
     * the values of both.
     */
    protected Map getValues(List keys) throws FatalErrorException {
        UMUserAccessor accessor = new UMUserAccessor(SystemInfo.getInstance().getXmlapiConfig(),
            getUserInfo().getClient());
        try {
            Map result = accessor.mget(getObjectId(), keys);
            List externalUserAttrNames = (List)result.get("externalAttrNames");
            if (externalUserAttrNames != null)
                result.put(KEY_USER_EXTERNAL_USERATTRIBUTES, accessor
                    .getExternalUserAttributes(getObjectId(),externalUserAttrNames));
            return result;
        }
        catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
    }

    protected void initDataSources() throws FatalErrorException {
        // getEditPermission reads the viewed user's login from the top-level view, so the
        // superclass setup runs before it.
        super.initDataSources();

        final UserInfo userInfo = getUserInfo();
        UMUserAccessor accessor = new UMUserAccessor(SystemInfo.getInstance().getXmlapiConfig(),
            userInfo.getClient());

        try {
            // The stored Boolean is what isUserAdminOfCurrent unboxes when the buttons are built.
            setToTopLevelView(KEY_EDIT_PERMISSION, getEditPermission(userInfo, accessor));
        }
        catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
    }

    /**
     * externalAttrNames in this list is what lets getValues add the external attributes. A new
     * Vector is built on each call, so a caller can change it without affecting later calls.
     */
    protected List getFetchKeys() {
        Vector fetchKeys = new Vector(Arrays.asList(new String[] { "login",
                "realName", "displayTitle", "email", "defaultGroup",
                "groups", "owner", "userLocked",
                "globalPermissions", "externalAttrNames" }));
        return fetchKeys;
    }

    protected String getEditPageName() {
        return PAGE_USER_EDIT;
    }

    protected String getDeletePageName() {
        return PAGE_USER_DELETE;
    }

    protected String getListPageName() {
        return PAGE_USER_LIST;
    }

    protected Object get(String key) {
        if (key.equals("selectedLocalNavigationTabView")) {
            return "viewTabUserList";
        } else if (key.equals("headerTitle")) {
            return getLocalizedString(LCL_HEADER_TITLE_USER_VIEW);
        } else if (key.equals("headerSubtitle")) {
            // The subtitle gets the user's display title as its single parameter.
            return getLocalizedString(LCL_HEADER_SUBTITLE_USER_VIEW,
                new String[]{getDisplayValue("displayTitle")});
        } else {
            return super.get(key);
        }
    }

    /**
     * The four navigation buttons are checked in this order, and the first one pressed triggers a
     * redirect; any other submit, such as edit or delete, is left to the superclass.
     */
    protected void actionSubmitButton() throws FatalErrorException,
            RedirectException, StartMicrotranException {
        
        if (isButtonPressed(KEY_BUTTON_CHANGE_PASSWORD)) {
            enterNewGuiPage("ChangePassword");
        } else if (isButtonPressed(KEY_BUTTON_EDIT_PREFERENCES)) {
            enterNewGuiPage("GeneralPreferences");
        } else if (isButtonPressed(KEY_BUTTON_EDIT_EXTERNAL_EDITORS)) {
            enterNewGuiPage("ExternalEditorsPreferences");
        } else if (isButtonPressed(KEY_BUTTON_EDIT_VIEW_PREFERENCES)) {
            enterNewGuiPage("LayoutPreferences");
        } else {
            super.actionSubmitButton();
        }
    }

    /**
     * Builds a separate form that posts to this page's URL in a new browser window and carries the
     * viewed object id as a hidden field. The four navigation buttons are added only when the GUI
     * user has the general edit permission and also the per-user permission; otherwise the form
     * holds just the submit action and id fields.
     */
    protected String getNewWindowActionForm() {
        HTTPURL actionURL = getURL();
        Form form = new Form(actionURL.toURLString(_response));
        form.setName("newWindowctionForm");

        form.addElement(getFormFieldForSubmitAction());
        form.setTarget("_blank");
        form.addElement(new Input("HIDDEN", "objectId", getObjectId()));

        if (currentUserHasPermToPerformEdit && isUserAdminOfCurrent()) {
            form.addElement(getSubmitButtonAsHTML(KEY_BUTTON_CHANGE_PASSWORD,
                    getLocalizedString(LCL_BUTTON_CHANGE_PASSWORD)));
            form.addElement(getSubmitButtonAsHTML(KEY_BUTTON_EDIT_PREFERENCES,
                    getLocalizedString(LCL_BUTTON_EDIT_PREFERENCES)));
            form.addElement(getSubmitButtonAsHTML(
                    KEY_BUTTON_EDIT_EXTERNAL_EDITORS,
                    getLocalizedString(LCL_BUTTON_EDIT_EXTERNAL_EDITOR_SETTINGS)));
            form.addElement(getSubmitButtonAsHTML(
                    KEY_BUTTON_EDIT_VIEW_PREFERENCES,
                    getLocalizedString(LCL_BUTTON_EDIT_VIEW_PREFERENCES)));
        }

        return form.toString();
    }

    protected void addButtonsToForm(Form form) {
        // New needs only the general edit permission; edit and delete also need the per-user
        // permission stored by initDataSources.
        if (currentUserHasPermToPerformEdit) {
            form.addElement(getNewButtonAsHTML());
            if (isUserAdminOfCurrent()) {
                form.addElement(getEditButtonAsHTML());
                form.addElement(getDeleteButtonAsHTML());
            }
        }
    }

    /**
     * Grants edit permission to root users, and to owners of the viewed user
     * who have the global permission permissionGlobalUserEdit.
     */
    protected Boolean getEditPermission(UserInfo userInfo, UMUserAccessor accessor)
            throws LocalizableException {
        boolean editPermission = false;
        
        // Because of the short-circuiting ||, isOwnerOf and the second permission check run only
        // when the root check fails. For example, a non-root owner without
        // permissionGlobalUserEdit gets false.
        editPermission = accessor.hasGlobalPermission(userInfo.getLogin(), "permissionGlobalRoot")
                || (accessor.isOwnerOf(userInfo.getLogin(), (String) getFromTopLevelView("login")) 
                && accessor.hasGlobalPermission(userInfo.getLogin(), "permissionGlobalUserEdit"));
        
        // The result is boxed because it is stored in the top-level view as an object.
        return new Boolean(editPermission);
    }

    /**
     * @return Localized string for given key
     */
    public String getLocalizedString(String key) {
        return getLocalizer().getLocalizedString(key, this);
    }

    /**
     * @return Localized string for given key
     */
    public String getLocalizedString(String key, Object[] params) {
        return getLocalizer().getLocalizedString(key, params, this);
    }

    /**
     * @return Localized strings for given keys
     */
    public List getLocalizedList(List keyList) {
        return getLocalizer().getLocalizedList(keyList, this);
    }

    /**
     * @return Localized strings for given keys
     */
    public List getLocalizedList(List keyList, List paramsList) {
        return getLocalizer().getLocalizedList(keyList, paramsList, this);
    }

    /**
     * Redirects to the FionaAdaptor page, which enters the given GUI page
     * for the viewed user.
     * 
     * @param pageName
     *            Name of the GUI page to enter
     */
    private void enterNewGuiPage(String pageName) throws RedirectException, FatalErrorException {
        try {
            // The adaptor page is looked up by its registered name; a PageException from the
            // lookup or from building the URI becomes a FatalErrorException.
            Page page = SystemInfo.getInstance().getPageManager().getPage("FionaAdaptor");

            Integer count = (Integer) SessionData.getInstance().get("com.belbelio.libs.page.requestCount");
            if (count == null) count = new Integer(0);
            
            Map params = new HashMap();
            // pageName selects the subpage the adaptor enters, and login carries the viewed user's
            // object id.
            params.put("pageName", pageName);
            params.put("login", getObjectId());
            
            URI uri = page.getUri(params);
            
            HTTPURL url = new HTTPURL(uri.toString());
            // The method never returns normally: the redirect itself is delivered by throwing
            // RedirectException.
            throw new RedirectException(url, true);
        } catch (PageException e) {
            throw new FatalErrorException(e);
        }
    }

    /**
     * Page that enters the subpage named by the request parameter
     * <code>pageName</code>.
     * @see UMUserViewPageServlet#enterNewGuiPage(String)
     */
    public static class FionaAdaptorPage extends Page {
        public static final String PARAM_PAGE_NAME = "pageName";

        /**
         * Constructor. Initializes an instance of this page.
         * @param pageName
         *          The registered name of the page.
         */
        public FionaAdaptorPage(String pageName) throws IllegalArgumentException {
            super(pageName);
        }

        /**
         * After the base preparation, the page enters the subpage named in the request parameters,
         * as set by enterNewGuiPage; without that parameter no subpage is entered.
         */
        protected void prepareForRendering(RequestContext context) throws IOException, PageException {
            super.prepareForRendering(context);
            String pageName = (String)context.getParameters().get(PARAM_PAGE_NAME);
            if (pageName != null) {
                Subpage.enter(context , pageName, null, null, this, Boolean.FALSE);
            }
        }

        /**
         * Writes no page content; rendering only sends a close through the request context.
         */
        protected void render(RequestContext context, HtmlWriter out) throws IOException, PageException {
            context.sendClose(false, null);
        }
    }
}
