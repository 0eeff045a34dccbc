package com.belbelio.libs.htmlgui.views;

/**
 * A page that lists the results of a search made with a {@link SearchFormView}.
 */
public interface SearchBasedListPage {

    /**
     * Returns the URL that drops the current search and shows the search form again.
     */
    public String getURLStringForNewSearch();
}
