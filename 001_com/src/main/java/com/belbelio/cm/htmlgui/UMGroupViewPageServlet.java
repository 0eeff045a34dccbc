package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.jif.um.UMGroupAccessor;
import com.belbelio.libs.jif.um.UMUserAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ecs.html.Form;

/**
 * Die UMGroupViewPageServlet-Klasse.
 *
 */
public abstract class UMGroupViewPageServlet extends UMViewPage {

    /**
     * The name der Seite zum Anzeigen der Liste der Gruppen.
     */
    protected final static String PAGE_GROUP_LIST = "UMGroupListPage.jsp";
    /**
     * The name der Seite zum Löschen der User-Gruppen.
     */
    protected final static String PAGE_GROUP_DELETE = "UMGroupDeletePage.jsp";
    /**
     * The name der Seite zum Editieren der User-Gruppen.
     */
    protected final static String PAGE_GROUP_EDIT = "UMGroupEditPage.jsp";

    /**
     * The LCL_HEADER_TITLE_GROUP_VIEW-Schlüssel.
     */
    protected final static String LCL_HEADER_TITLE_GROUP_VIEW =
        "header_title_group_view";

    /**
     * Der LCL_HEADER_SUBTITLE_GROUP_VIEW-Schlüssel.
     */
    protected final static String LCL_HEADER_SUBTITLE_GROUP_VIEW =
        "header_subtitle_group_view";

    /**
     * Holt die Werte der Gruppe zu den uebergebenen Schluesseln; die
     * globalen Rechte werden dabei lokalisiert.
     *
     * @throws FatalErrorException
     * */
    protected Map getValues(List keys) throws FatalErrorException {

        // A new accessor is built on each call, for the current user's client.
        UMGroupAccessor accessor =
            new UMGroupAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                getUserInfo().getClient());

        try {

            Map result = accessor.mget(getObjectId(), keys);
            // This relies on getFetchKeys including "globalPermissions". The raw permission keys
            // are replaced in the result by their localized texts, so later readers see display
            // strings, not keys.
            List permissions = (List) result.get("globalPermissions");
            result.put("globalPermissions",
                       getLocalizedList(permissions));

            return result;

        } catch (LocalizableException e) {

            throw new FatalErrorException(e);

        }
    }

    /**
     * Erzeugt den DataSource fuer die Sichten.
     *
     * Hier wird zusaetzlich die Bearbeitungsberechtigung des aktuellen
     * Nutzers ermittelt und unter 'editPermission' abgelegt.
     *
     * @throws FatalErrorException
     *      gegebenenfalls, wenn bei der Recht-Ueberpruefung etwas schief geht.
     */
    protected void initDataSources() throws FatalErrorException {

        // The superclass sets up the data sources first. getEditPermission reads "name" from the
        // top-level view, so it must run afterwards.
        super.initDataSources();
        try {

            // The result is stored as a Boolean under 'editPermission' for the views to read.
            setToTopLevelView("editPermission",
                              getEditPermission(getUserInfo()));

        } catch (LocalizableException e) {

            throw new FatalErrorException(e);

        }
    }

    /**
     * Liefert alle benoetigten Schluessel der auszuliesenden Werte zurueck.
     *
     * @return  a <code>List</code>
     */
    protected List getFetchKeys() {

        // A new Vector on each call gives callers a mutable list. "displayTitle" is needed for the
        // subtitle and "globalPermissions" for getValues.
        Vector fetchKeys =
            new Vector(Arrays.asList(new String[] {"name",
                                                   "displayTitle",
                                                   "realName",
                                                   "globalPermissions",
                                                   "users",
                                                   "owner"}));

        return fetchKeys;
    }

    /**
     * Liefert den Namen der Seite 'Bearbeiten' zurueck.
     *
     * @return The name of the editPage.
     */
    protected String getEditPageName() {
        return PAGE_GROUP_EDIT;
    }

    /**
     * Liefert den Namen der Seite 'Loeschen' zurueck.
     *
     * @return  The name of the deletePage.
     */
    protected String getDeletePageName() {
        return PAGE_GROUP_DELETE;
    }

    /**
     * Liefert den Namen der Listenseite zurueck.
     *
     * @return  The name of the listPage.
     */
    protected String getListPageName() {
        return PAGE_GROUP_LIST;
    }

    /**
     * In der View-Page geht es hier um das Hinzufuegen von Kind-Seiten
     * (Sichten) an das form-object.
     *
     * @param form
     *            das zu ergaenzende Formular.
     */
    protected void addButtonsToForm(Form form) {

        // The 'new' button needs only the edit permission. 'edit' and 'delete' also require
        // isUserAdminOfCurrent().
        if (currentUserHasPermToPerformEdit) {

            form.addElement(getNewButtonAsHTML());

            if (isUserAdminOfCurrent()) {
                form.addElement(getEditButtonAsHTML());
                form.addElement(getDeleteButtonAsHTML());
            }
        }
    }

    /**
     * Erzeugung von darzustellenden Objekten.
     *
     * @param  key
     *            ein String, der das Objekt definiert.
     *
     * @return das Objekt wie von der DataSource geliefert wird.
     */
    protected Object get(String key) {

        if (key.equals("selectedLocalNavigationTabView"))
            return "viewTabGroupList";

        // The subtitle puts the group's display title in as the first parameter of the localized
        // text.
        if (key.equals("headerSubtitle")) {

            return getLocalizedString(LCL_HEADER_SUBTITLE_GROUP_VIEW,
                                      new String[] {getDisplayValue("displayTitle")});

        }

        if (key.equals("headerTitle"))
            return getLocalizedString(LCL_HEADER_TITLE_GROUP_VIEW);

        return super.get(key);
    }

    /**
     * Liefert zurueck, ob der aktuelle Benutzer das Recht hat, die
     * UM Group zu bearbeiten: entweder mit dem globalen Root-Recht oder
     * als Eigentuemer der Gruppe mit dem Recht zur Benutzerbearbeitung.
     *
     * @param userInfo
     *            die Nutzer-Informationen ueber den aktuellen Nutzer.
     * @return <code>true</code>, wenn der Nutzer das Recht hat,
     *         <code>false</code> andernfalls.
     * @exception LocalizableException
     *                Wenn die Rechte nicht ermittelt werden konnten.
     */
    protected Boolean getEditPermission(UserInfo userInfo)
        throws LocalizableException {

        boolean editPermission = false;
        UMUserAccessor accessor =
            new UMUserAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                               userInfo.getClient());

        // The root permission alone is enough and skips the other checks. Otherwise the user must
        // both own the group named in the top-level view and hold the global user-edit permission.
        // Example: an owner without permissionGlobalUserEdit gets false.
        editPermission =
            accessor.hasGlobalPermission(userInfo.getLogin(),
                                         "permissionGlobalRoot")
            || (accessor.isOwnerOf(userInfo.getLogin(),
                                   (String) getFromTopLevelView("name"))
                && accessor
                    .hasGlobalPermission(userInfo.getLogin(),
                                         "permissionGlobalUserEdit"));

        return new Boolean(editPermission);
    }

    /**
     * Same localizer delegation as the other pages, with this page as context.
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
