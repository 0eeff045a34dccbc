package com.belbelio.libs.htmlgui.views;

import java.util.List;

/**
 * A domain object capable of storing a search result and the
 * String which was used to retrieve the results/ search for them.
 */

public class Search {
    final String _searchString;
    final List _searchResults;

    /**
     * Package-private, so only classes in this package create searches. The list is stored as
     * given, not copied.
     */
    Search(String searchString, List searchResults) {
        _searchString =  searchString;
        _searchResults = searchResults;
    }

    public List getSearchResults() {
        return _searchResults;
    }

    public String getSearchString() {
        return _searchString;
    }
}
