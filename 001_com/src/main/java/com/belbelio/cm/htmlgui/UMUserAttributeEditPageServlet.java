package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.EditPage;
import com.belbelio.libs.htmlgui.views.ListEditFieldView;
import com.belbelio.libs.htmlgui.views.PopupEditFieldView;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;
import com.belbelio.libs.jif.um.UMUserAttributeAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Die UMUserAttributeEditPageServlet-Klasse.
 *
 */
public abstract class UMUserAttributeEditPageServlet extends EditPage {

    /**
     * Der Name der View-Seite des User-Attributs.
     */
    protected final static String PAGE_USER_ATTRIBUTE_VIEW =
        "UMUserAttributeViewPage.jsp";

    /**
     * Der KEY_TYPES-Schlüssel.
     */
    protected final static String KEY_TYPES = "types";

    /**
     * Der LCL_HEADER_TITLE_USER_ATTRIBUTE_EDIT-Schlüssel.
     */
    protected final static String LCL_HEADER_TITLE_USER_ATTRIBUTE_EDIT =
        "header_title_user_attribute_edit";

    /**
     * Der LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_EDIT-Schlüssel.
     */
    protected final static String LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_EDIT =
        "header_subtitle_user_attribute_edit";

    /**
     * Der LCL_HEADER_TITLE_USER_ATTRIBUTE_NEW-Schlüssel.
     */
    protected final static String LCL_HEADER_TITLE_USER_ATTRIBUTE_NEW =
        "header_title_user_attribute_new";

    /**
     * Der LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_NEW-Schlüssel.
     */
    protected final static String LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_NEW =
        "header_subtitle_user_attribute_new";

    /**
     * Der LCL_USER_ATTRIBUTE_NEW_NAME_TEXT-Schlüssel.
     */
    protected final static String LCL_USER_ATTRIBUTE_NEW_NAME_TEXT =
        "user_attribute_new_name_text";

    /**
     * Setzen die Werte standardmäßig zurück.
     * Zusätzlich wird eingestellt, dass überprüft wird, ob das Objekt
     * in der Zwischenzeit von einem anderen Benutzer verändert wurde.
     *
     */
    protected void resetInstance() {

        // This runs after the superclass reset, so every reset instance ends up with the
        // concurrent-change check enabled.
        super.resetInstance();
        setWantCheckIfObjectWasChangedByOthers(true);
    }

    /**
     * Ermittelt die Werte des User-Attributs. Bei Aufzählungstypen
     * werden zusätzlich die 'values' geholt.
     *
     * @param keys  the keys of the object
     *
     * @exception FatalErrorException
     *              if something went wrong while fetching the user attribute.
     *
     */
    protected Map getValues(List keys) throws FatalErrorException {

        UMUserAttributeAccessor accessor =
            new UMUserAttributeAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                        getUserInfo().getClient());
        try {

            // The type is fetched in a separate call first because it decides whether "values" is
            // requested too. The type must not be null here.
            String type = (String) accessor.get(getObjectId(), "type");

            // Only enum and multienum attributes have a value list. This adds to the caller's
            // list, so that list must be mutable.
            if (type.equals("enum") || type.equals("multienum"))
                keys.add("values");

            return accessor.mget(getObjectId(), keys);

        } catch (LocalizableException e) {

            throw new FatalErrorException(e);
        }
    }

    /**
     * Liefert alle anzufordernden Schlüssel, um die zu holenden Daten
     * zu erzeugen.
     *
     * @return   the list of fetch keys
     */
    protected List getFetchKeys() {

        // A new Vector is returned on each call because getValues may add "values". A list from
        // Arrays.asList alone is fixed-size, and add would throw on it.
        Vector fetchKeys =
            new Vector(Arrays.asList(new String[] {"name",
                                                   "displayTitle",
                                                   "type"}));

        return fetchKeys;
    }

    /**
     * Retrieve all keys of the object that should be stored.
     *
     * @return a List containing the names of all attributes that should be
     *         stored
     */
    protected List getStoreKeys() {

        // A new attribute stores only its name and its type.
        if (getIsCreatePage())
            return
                new Vector(Arrays.asList(new String[] {"name",
                                                       "type"}));

        // When editing, name and type are read-only, so only the value list of enum types is
        // stored. Other types store no keys at all.
        Vector keys = new Vector();
        if (isEnumAttribute()) {
            keys.add("values");
        }
        return keys;
    }

    /**
     * Liefert den Name der View-Seite des Objekts.
     *
     * @return   The view page name.
     */
    protected String getViewPageName() {
        return  PAGE_USER_ATTRIBUTE_VIEW;
    }

    /**
     * Diese Methode wird aufgerufen, falls der Button 'Sichern' gedrückt
     * wurde bzw. wenn ein bestehendes Objekt verändert werden soll.
     * Sie aktualisiert das entsprechende UMUserAttribute-Objekt.
     *
     * @param dataSource to provide the necessary informations
     *
     * @throws LocalizableException
     *              if something went wrong while saving the modified object.
     *
     */
    protected void storeObjectFromDataSource(Map dataSource)
        throws LocalizableException {

        UMUserAttributeAccessor accessor =
            new UMUserAttributeAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                        getUserInfo().getClient());
        // All entries of the data source are handed to the accessor for the current object.
        accessor.set(getObjectId(), dataSource);
    }

    /**
     * Diese Methode wird aufgerufen nachdem der Benutzer den Knopf 'Sichern'
     * gedrückt hat, und wenn ein neues Objekt erzeugt werden soll.
     * Sie erstellt ein entsprechendes neues UMUserAttribute-Objekt.
     *
     * @param dataSource to provide the necessary information about
     *                   the user attribute to create.
     *
     * @return id of the newly created user attribute.
     *
     * @throws LocalizableException
     *              if something went wrong while creating the modified object.
     *
     */
    protected String createNewObjectFromDataSource(Map dataSource)
        throws LocalizableException {

        UMUserAttributeAccessor accessor =
            new UMUserAttributeAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                        getUserInfo().getClient());
        Map result = accessor.create(dataSource);

        // The name of the created attribute serves as its id.
        return (String) result.get("name");
    }

    /**
     * Wird aufgerufen, wenn ein neues Objekt erzeugt werden soll und liefert
     * dafuer ein Map zurueck.
     *
     * Zusaetzlich werden die verfuegbaren Typen unter 'types' abgelegt.
     *
     * @return Map of default values for the new object to create.
     *
     * @exception FatalErrorException
     *            if the available types couldn't be retrieved.
     */
    protected Map retrieveDataSourceFromNewObject()
        throws FatalErrorException {

        // Falls back to an empty map when the superclass supplies none, so the types can always be
        // added.
        Map newObjectData = super.retrieveDataSourceFromNewObject();
        if (newObjectData == null)
            newObjectData = new HashMap();

        UMUserAttributeAccessor accessor =
            new UMUserAttributeAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                        getUserInfo().getClient());

        try {
            // The 'type' popup reads this list through get(KEY_TYPES).
            newObjectData.put(KEY_TYPES, accessor.types());
        } catch (LocalizableException e) {
            throw new FatalErrorException(e);
        }

        return newObjectData;
    }

    /**
     * Liefert zurück die Daten um das Objekt anzuzeigen.
     *
     * @exception FatalErrorException
     *            if the necessary informations are not available
     *            (XMLAPI-Problems)
     *
     */
    protected Map retrieveDataSourceFromObject() throws FatalErrorException {

        // As for new objects, the types list is also needed when an existing attribute is shown,
        // for the read-only type popup.
        Map newObjectData = super.retrieveDataSourceFromObject();
        if (newObjectData == null)
            newObjectData = new HashMap();

        UMUserAttributeAccessor accessor =
            new UMUserAttributeAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                        getUserInfo().getClient());

        try
        {
            newObjectData.put(KEY_TYPES, accessor.types());
        } catch (LocalizableException e) {
            throw new FatalErrorException(e);
        }

        return newObjectData;
    }

    /**
     * Virtueller Konstruktor.
     * In dieser Methode sollen Sichten für die zu sichernden / verändernden
     * Daten des Objekts instanziiert und der View-Page zugeordnet werden.
     *
     * Bei Aufzählungstypen wird hier zusätzlich das Editierfeld für
     * 'values' angemeldet.
     */
    protected void initSubViews() {

        super.initSubViews();

        // register single fields
        if (isEnumAttribute())
            registerEditFieldViewForKey("values");
    }

    /**
     * Ein Editierfeld für einen bestimmten Schlüssel anmelden.
     * @param fieldKey  the key of the field to register as sub view.
     */
    protected void registerEditFieldViewForKey(String fieldKey) {

        // register single fields
        try {

            // Name and type can be edited only on the create page.
            if (fieldKey.equals("name")) {

                TextEditFieldView name = new TextEditFieldView(fieldKey);

                if (!getIsCreatePage())
                    name.setIsReadOnly();

                registerSubView(name, fieldKey);

            } else if (fieldKey.equals("type")) {

                // The raw types serve as option values, and their localized texts serve as labels.
                List types = (List) get(KEY_TYPES);

                PopupEditFieldView type =
                    new PopupEditFieldView(fieldKey,
                                      types,
                                      getLocalizedList(types), false);

                if (!getIsCreatePage())
                    type.setIsReadOnly();

                registerSubView(type, fieldKey);

            } else if (!getIsCreatePage() && fieldKey.equals("values")) {

                // Values are registered only when editing, because a new attribute has no type
                // yet. Any other key registers nothing.
                ListEditFieldView values =
                    new ListEditFieldView(fieldKey, 6, 50);

                registerSubView(values, fieldKey);
            }

        } catch (NameAlreadyUsedException e) {

            // all keys are unique, so don't expect such an error
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Returns true if the object is of type 'enum' or 'multienum'
     */
    protected boolean isEnumAttribute() {

        // On the create page no type exists yet, so no attribute counts as enum.
        if (getIsCreatePage())
            return false;

        String type = (String) get("type");

        // The type from get("type") must not be null here.
        return type.equals("enum") || type.equals("multienum");
    }

    /**
     * Liefert zur Definition des Seitentitel den key 'headerSubTitle'
     * für das zu bearbeitende Objekt zurück.
     *
     * @param key   a definition string.
     *
     * @return      the defined object.
     *
     * @see #getLocalizedString(String)
     */
    protected Object get(String key) {

        // The edit subtitle names the attribute by its display title. The subtitle for a new
        // object has no parameter, since nothing is stored yet.
        if (key.equals("headerSubtitle")) {

            if (!getIsCreatePage())
                return
                    getLocalizedString(LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_EDIT,
                                       new String[] {getDisplayValue("displayTitle")});
            return
                getLocalizedString(LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_NEW);

        }

        if (key.equals("headerTitle")) {
            if (!getIsCreatePage())
                return getLocalizedString(LCL_HEADER_TITLE_USER_ATTRIBUTE_EDIT);
            return getLocalizedString(LCL_HEADER_TITLE_USER_ATTRIBUTE_NEW);
        }

        return super.get(key);
    }

    /**
     * Localizer delegation with this page as context.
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
