/*
 * Keeps a page's last search in the SessionData singleton under a key made of the runtime class
 * name plus "_Search", so each concrete subclass has its own slot. saveSearch stores the search
 * text with its results, restoreSearch puts the text back into the view and returns the results,
 * and clearSavedSearch removes the entry.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.SessionData;

import java.util.List;
import java.util.Map;

public abstract class SimpleSelectPage extends SelectPage
{
	protected void saveSearch(Map dataSource, List results)
	{
        String searchString = (String) dataSource.get(SearchFormView.KEY_SEARCH_TEXT);

	    // Wenn keine Ergebnisse, dann Suche loeschen,
	    // damit die Suche nicht nur noch ohne Ergebnis zur Auswahl steht.
	    Search search = null;
	    // Null or empty results store null, which drops any earlier search for this page.
	    if (results != null && results.size() != 0)
	    {
		    // In der Session speichern
		    search = new Search(searchString, results);
	    }
		SessionData.getInstance().setSearch(getSearchSessionKey(), search);
	}

	protected List restoreSearch()
	{
		Search search = SessionData.getInstance().getSearch(getSearchSessionKey());

		if (search != null)
		{
	        // The saved text goes back into the top-level view so the form shows the search whose
	        // results are returned.
	        setToTopLevelView(SearchFormView.KEY_SEARCH_TEXT, search.getSearchString());
			return search.getSearchResults();
		}
		return null;
	}

    protected void clearSavedSearch()
    {
        SessionData.getInstance().removeSearch(getSearchSessionKey());
    }

	private String getSearchSessionKey()
	{
		return new StringBuffer()
			.append(getClass().getName())
			.append("_Search")
			.toString();
	}
}
