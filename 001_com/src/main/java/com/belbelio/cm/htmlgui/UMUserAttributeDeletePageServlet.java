package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.DeletePage;
import com.belbelio.libs.jif.um.UMUserAttributeAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Die UMUserAttributeDeletePageServlet-Klasse.
 *
 */
public abstract class UMUserAttributeDeletePageServlet extends DeletePage {

    /**
     * The LCL_HEADER_TITLE_USER_ATTRIBUTE_DELETE-Schlüssel.
     */
    protected final static String LCL_HEADER_TITLE_USER_ATTRIBUTE_DELETE =
        "header_title_user_attribute_delete";

    /**
     * Der LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_DELETE-Schlüssel.
     */
    protected final static String LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_DELETE =
        "header_subtitle_user_attribute_delete";

    /**
     * Erzeugt ein neue Accessor-Instanz und holt das Map Objekt mit den
     * Daten der User-Attribute.
     *
     * @param keys  die Keys des zu erfragenden Daten-Objekts.
     *
     * @return      the Objekt-Instanz.
     *
     * @throws FatalErrorException
     */
    protected Map getValues(List keys) throws FatalErrorException {

        // A new accessor is built on each call, for the current user's client. Server errors are
        // rethrown as fatal.
        UMUserAttributeAccessor accessor =
            new UMUserAttributeAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                        getUserInfo().getClient());

        try {

            return accessor.mget(getObjectId(), keys);

        } catch (LocalizableException e) {

            throw new FatalErrorException(e);
        }
    }

    /**
     * Liefert die Schlüssel der zu holenden Werte des Objekts.
     *
     * @return      the list of keys to fetch.
     */
    protected List getFetchKeys() {
        // "displayTitle" is needed for the header subtitle. A new Vector is returned on each call.
        Vector fetchKeys = new Vector(
          Arrays.asList(new String[] {"name", "displayTitle", "type"}));

        return fetchKeys;
    }

    /**
     * Liefere den Model-Klassennamen zum Tabellen-Objekt zurück.
     *
     * @return class name of the tables entries
     */
    protected String getClassNameOfObject() {
        // Model class name reported for user attribute entries.
        return "userAttribute";
    }


    /**
     * Diese Methode wird aufgerufen, falls der Benutzer den Button 'Löschen'
     * gedrückt hat und die Bestätigungsfrage mit 'Ja' beantwortet hatte.
     * Gelöscht wird das Objekt der aktuellen Seite.
     *
     * @param objectId  the ID of the object to delete
     *
     * @throws LocalizableException
     */
    protected void deleteObjectWithObjectId(String objectId)
        throws LocalizableException {

        // The attribute deleted is the one of the current page, identified by getObjectId().
        UMUserAttributeAccessor accessor =
            new UMUserAttributeAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                                        getUserInfo().getClient());
        accessor.delete(getObjectId());
    }

    /**
     * Liefert zur Definition des Seitentitel den key 'headerSubTitle' und
     * zur Definition des Seitentitel den key 'headerTitle'.
     *
     * @param key  a string defining the object
     *
     * @return     the defined object
     *
     * @see #getLocalizedString
     */
    protected Object get(String key) {

        // The subtitle puts in the attribute's display title. The title takes no parameters.
        if (key.equals("headerSubtitle"))
            return
                getLocalizedString(LCL_HEADER_SUBTITLE_USER_ATTRIBUTE_DELETE,
                                   new String[] {getDisplayValue("displayTitle")});
        if (key.equals("headerTitle"))
            return
                getLocalizedString(LCL_HEADER_TITLE_USER_ATTRIBUTE_DELETE);

        return super.get(key);

    }

    /**
     * Localizer delegation with this page as context, as in the other pages.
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
