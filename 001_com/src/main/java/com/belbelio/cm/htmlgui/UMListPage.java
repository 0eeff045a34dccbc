package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cache.CMCachedUserData;

/**
 * Die UMListPage-Klasse.
 *
 */
public abstract class UMListPage extends CMListPage {

    /**
     * Ermittelt, ob der aktuelle Benutzer das globale Recht zum Bearbeiten
     * von Benutzern hat.
     *
     * @return True, wenn der Benutzer das Recht hat.
     */
    protected boolean retrieveIfCurrentUserHasPermToPerformEdit() {

        // The permission is read from the user data held by getUserInfo(), not fetched through an
        // accessor.
        CMCachedUserData userData = getUserInfo().getUserData();

        return userData
            .hasGlobalPermission("permissionGlobalUserEdit");
    }


    /**
     * Der Name eines HTML-Elements, das den Fokus erhält, wenn die Seite
     * zum ersten Mal angezeigt wird. Der Name ist von der Art:
     * 'document.actionForm.xyz'. Dabei ist xyz der Wert von der Konstanten
     * '<code>{@link SearchFormView#KEY_SEARCH_TEXT}</code>'; (In diesem Fall
     * der Suchbegriff).
     *
     * @return  The element's name.
     */
    public String getFocusId() {
        // This yields "document.actionForm." followed by the value of
        // SearchFormView.KEY_SEARCH_TEXT, so the search field gets the focus.
        return "document.actionForm." + SearchFormView.KEY_SEARCH_TEXT;
    }

    /**
     * Liefere eine Instanz von der Common HeaderView zurück.
     *
     * @return  the HeaderView instance.
     */
    protected HeaderView getHeaderView() {
        // The user-management navigation is added to the toolbar of the header that the superclass
        // builds.
        HeaderView hv = super.getHeaderView();
        hv.registerToolbarView(new UMLocalNavigationView(this));
        return hv;
    }
}
