package com.belbelio.cm.htmlgui;

import com.belbelio.libs.collection.SortListOfMaps;
import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.htmlgui.views.SimpleSelectPage;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Die UMSelectPage-Klasse.
 *
 */
public abstract class UMSelectPage extends SimpleSelectPage
    implements UMListViewSupportPage
{

    /**
     * The KEY_WANTS_USER_SELECTION-Schlüssel.
     * <p>
     * Der 'wantsUserSelection'-Transfer-Schlüssel gibt an, ob Benutzer
     * ausgewählt werden sollen oder nicht.
     * </p>
     */
    public static final String KEY_WANTS_USER_SELECTION = "wantsUserSelection";

    /**
     * Der KEY_WANTS_GROUP_SELECTION-Schlüssel.
     * <p>
     * Der 'wantsGroupSelection'-Transfer-Schlüssel gibt an, ob Gruppen
     * ausgewählt werden sollen oder nicht.
     * </p>
     */
    public static final String KEY_WANTS_GROUP_SELECTION = "wantsGroupSelection";

    /**
     * Der KEY_NAME-Schlüssel mit dem konstanten Wert: <code>"name"</code>.
     */
    private final static String KEY_NAME = "name";

    /**
     * Der Name eines HTML-Elements, das den Fokus erhält, wenn die Seite
     * zum ersten Mal angezeigt wird. Der Name ist von der Art:
     * 'document.actionForm.abc'. Dabei ist abc der Wert von der Konstanten
     * '<code>{@link com.belbelio.libs.htmlgui.views.SearchFormView SearchFormView}.
     * {@link com.belbelio.libs.htmlgui.views.SearchFormView#KEY_SEARCH_TEXT KEY_SEARCH_TEXT}</code>';
     * (In diesem Fall der Suchbegriff).
     *
     * @return  The element's name.
     */
    public String getFocusId() {
        // Same focus rule as in UMListPage: the search text field of actionForm.
        return "document.actionForm." + SearchFormView.KEY_SEARCH_TEXT;
    }

    /**
     * Liefere eine Instanz von der Common HeaderView zurück.
     *
     * @return  the HeaderView instance.
     */
    protected HeaderView getHeaderView() {
        HeaderView hv = super.getHeaderView();
        // Select pages register UMSelectLocalNavigationView rather than the navigation view of the
        // list pages.
        hv.registerToolbarView(new UMSelectLocalNavigationView(this));
        return hv;
    }
    /**
     * Prüft, ob ein Objekt zur Auswahl zulässig ist. Hier sind alle
     * Objekte zulässig.
     *
     * @param destinationObjectProperties Eigenschaften des aktuellen Objekts.
     * @param sourceObjectId              die id der Quelle (z.B. eine id
     *                                    des Benutzers, der Gruppe o.ä.)
     *
     * @return immer <CODE>true</CODE>.
     *
     */
    protected boolean isGoodFor(Map destinationObjectProperties,
                                String sourceObjectId) {
        // Every object is accepted here. Subclasses override this method to exclude candidates.
        return true;
    }

    /**
     * Prüft, ob ein Benutzer ausgewählt werden soll.
     *
     * @return  <CODE>true</CODE>, wenn ein Benutzer ausgewählt werden soll
     *          oder <CODE>false</CODE> sonst.
     *
     */
    public boolean wantsUserSelection() {

        Microtran microtran = getMicrotran();
        Boolean wantsUserSelection =
            (Boolean) microtran.getAttribute(KEY_WANTS_USER_SELECTION);

        // A missing attribute counts as false, so user selection must be requested explicitly in
        // the microtran.
        return wantsUserSelection != null && wantsUserSelection.booleanValue();

    }

    /**
     * Prüft, ob eine Gruppe ausgewählt werden soll.
     *
     * @return  <CODE>true</CODE>, wenn eine Gruppe ausgewählt werden soll
     *          oder <CODE>false</CODE> sonst.
     *
     */
    public boolean wantsGroupSelection() {

        Microtran microtran = getMicrotran();
        Boolean wantsGroupSelection =
            (Boolean) microtran.getAttribute(KEY_WANTS_GROUP_SELECTION);

        // Same rule as wantsUserSelection: a missing attribute means false.
        return
            wantsGroupSelection != null && wantsGroupSelection.booleanValue();

    }

    /**
     * Sorts the List of Maps that is passed as an argument.
     */
    protected void sortSearch(List search) {

        // The list is sorted in place by the primary key attribute of each map. Overriding
        // getPrimaryKeyOfListedObjects changes the order, and searches must fetch that attribute.
        String idKey = getPrimaryKeyOfListedObjects();
        SortListOfMaps sort = new SortListOfMaps(idKey);

        Collections.sort(search, sort);
    }

    /**
     * Liefert den Namen des Attributs zurueck, welches als Primaerschluessel
     * fuer die Listenobjekte verwendet wird.
     * Standardmaessig ist das 'name'.
     *
     * @return <CODE>String</CODE>.
     */
    protected String getPrimaryKeyOfListedObjects() {
        // Both the group search and the user attribute search fetch "name", and this default
        // relies on that.
        return KEY_NAME;
    }
}
