package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.TabListView;
import com.belbelio.libs.htmlgui.TabView;

/**
 * Part of local navigation pane.
 *
 * <code>TabListView</code> of <code>TabView</code>s containing the tabs for the
 * three main areas (users, groups, user attributes).
 */
public class UMLocalNavigationView extends TabListView {

    /**
     * Constant containing the key under which the currently selected
     * tab is queried from the page.
     */
    public static final String KEY_SELECTED_LOCAL_NAVIGATION_TAB_VIEW =
        "selectedLocalNavigationTabView";

    /**
     * Constant containing the <code>SubView</code> key of the search tab for
     * searching the containers' users.
     */
    public static final String VIEW_TAB_USER_LIST = "viewTabUserList";

    /**
     * Constant containing the <code>SubView</code> key of the search tab for
     * searching the containers' groups.
     */
    public static final String VIEW_TAB_GROUP_LIST = "viewTabGroupList";

    /**
     * Constant containing the <code>SubView</code> key of the search tab for
     * searching the containers' user attributes.
     */
    public static final String VIEW_TAB_USER_ATTRIBUTE_LIST =
        "viewTabUserAttributeList";

    /**
     * Lokalisierungskonstante: Titel des Tabs "Benutzerliste".
     */
    private static final String LCL_TAB_USER_LIST = "tab_user_list";

    /**
     * Lokalisierungskonstante: Titel des Tabs "Gruppenliste".
     */
    private static final String LCL_TAB_GROUP_LIST = "tab_group_list";

    /**
     * Lokalisierungskonstante: Titel des Tabs "Benutzerattributliste".
     */
    private static final String LCL_TAB_USER_ATTRIBUTE_LIST =
        "tab_user_attribute_list";

    /**
     * Creates a local navigation view which has tabs for users, groups, and user
     * attributes to their respective main pages.
     *
     * @param aPage page that will contain this local navigation view
     */
    UMLocalNavigationView(final StatelessPage aPage) {
        // Checked exceptions raised while building the tabs are rethrown unchecked, because the
        // callers' getHeaderView declares none. Only the message text of the original exception is
        // kept.
        try {
            TabView tabView;

            tabView = new TabView("RoundTabJSPView.jsp");
            // The selected and unselected states use the same icon.
            tabView.setSelectedIconURL(aPage.getImageURL("userTab.gif"));
            tabView.setUnselectedIconURL(aPage.getImageURL("userTab.gif"));
            tabView.setLinkURL(aPage.getURLForPage("UMUserListPage.jsp"));
            tabView.setLclKey(LCL_TAB_USER_LIST);
            // This registration key must equal the value a page returns under
            // KEY_SELECTED_LOCAL_NAVIGATION_TAB_VIEW for this tab to show as selected.
            registerSubView(tabView, VIEW_TAB_USER_LIST);

            tabView = new TabView("RoundTabJSPView.jsp");
            tabView.setSelectedIconURL(aPage.getImageURL("groupTab.gif"));
            tabView.setUnselectedIconURL(aPage.getImageURL("groupTab.gif"));
            tabView.setLinkURL(aPage.getURLForPage("UMGroupListPage.jsp"));
            tabView.setLclKey(LCL_TAB_GROUP_LIST);
            registerSubView(tabView, VIEW_TAB_GROUP_LIST);

            tabView = new TabView("RoundTabJSPView.jsp");
            tabView.setSelectedIconURL(aPage.getImageURL("userAttributeTab.gif"));
            tabView.setUnselectedIconURL(aPage.getImageURL("userAttributeTab.gif"));
            tabView.setLinkURL(aPage.getURLForPage("UMUserAttributeListPage.jsp"));
            tabView.setLclKey(LCL_TAB_USER_ATTRIBUTE_LIST);
            registerSubView(tabView, VIEW_TAB_USER_ATTRIBUTE_LIST);

        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Queries the current page for the selected tab view.
     *
     * @return key of the selected tab view
     */
    protected String getSelectedTabView() {
        // Each page answers this key in its own get method, as UMGroupViewPageServlet does with
        // VIEW_TAB_GROUP_LIST. The value must be a String or the cast fails.
        return (String)
            getFromTopLevelView(KEY_SELECTED_LOCAL_NAVIGATION_TAB_VIEW);
    }
}
