package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.TabListView;
import com.belbelio.libs.htmlgui.TabView;

/**
 * Tabs fuer die Verzweigung auf die Seiten zum Auswaehlen
 * eines Elements (Gruppe/User).
 */
public class UMSelectLocalNavigationView extends TabListView {
    /**
     * implementationKey, mittels dessen das aktive Tab bestimmt wird.
     */
    public static final String KEY_SELECTED_LOCAL_NAVIGATION_TAB_VIEW =
        "selectedLocalNavigationTabView";

    /**
     * Schluessel des Tabs fuer die Benutzerauswahl.
     */
    public static final String VIEW_TAB_USER_LIST = "viewTabUserList";

    /**
     * Schluessel des Tabs fuer die Gruppenauswahl.
     */
    public static final String VIEW_TAB_GROUP_LIST = "viewTabGroupList";

    /**
     * Lokalisierungsschluessel fuer das Tab der Benutzerauswahl.
     */
    private static final String LCL_TAB_USER_LIST = "tab_user_list";

    /**
     * Lokalisierungsschluessel fuer das Tab der Gruppenauswahl.
     */
    private static final String LCL_TAB_GROUP_LIST = "tab_group_list";

    /**
     * Konstruiert und initialisiert eine UMSelectLocalNavigationView.
     * Registriert die Unteransichten direkt.
     *
     * @param aPage zugehoerige Seite.
     */
    UMSelectLocalNavigationView(final UMSelectPage aPage) {
        // Failures become unchecked exceptions, because the constructor is called from
        // getHeaderView, which declares none.
        try {
            TabView tabView;

            // A tab is registered only when the page requests that selection. With neither flag
            // set, the view has no tabs.
            if (aPage.wantsUserSelection()) {
                tabView = new TabView("RoundTabJSPView.jsp");
                tabView.setSelectedIconURL(
                        aPage.getImageURL("userTab.gif"));
                tabView.setUnselectedIconURL(
                        aPage.getImageURL("userTab.gif"));
                // Unlike the main navigation, these tabs link to the select pages, not to the list
                // pages.
                tabView.setLinkURL(
                        aPage.getURLForPage("UMUserSelectPage.jsp"));
                tabView.setLclKey(LCL_TAB_USER_LIST);
                registerSubView(tabView, VIEW_TAB_USER_LIST);
            }
            if (aPage.wantsGroupSelection()) {
                tabView = new TabView("RoundTabJSPView.jsp");
                tabView.setSelectedIconURL(
                        aPage.getImageURL("groupTab.gif"));
                tabView.setUnselectedIconURL(
                        aPage.getImageURL("groupTab.gif"));
                tabView.setLinkURL(
                        aPage.getURLForPage("UMGroupSelectPage.jsp"));
                tabView.setLclKey(LCL_TAB_GROUP_LIST);
                registerSubView(tabView, VIEW_TAB_GROUP_LIST);
            }

        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

    }

    /**
     * Liest die KEY_SELECTED_LOCAL_NAVIGATION_TAB_VIEW
     * von der Page, die das UMSelectLocalNavigationView realisiert.
     *
     * @return key of the selected tab view (i.e. VIEW_TAB_GROUP_LIST)
     */
    protected String getSelectedTabView() {
        // The key strings equal those of UMLocalNavigationView, so the same page value selects the
        // matching tab in either view.
        return (String)
            getFromTopLevelView(KEY_SELECTED_LOCAL_NAVIGATION_TAB_VIEW);
    }

}
