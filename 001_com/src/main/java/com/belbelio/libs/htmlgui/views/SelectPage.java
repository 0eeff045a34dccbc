/*
 * An abstract search-and-pick page: it registers a search form and a result list as subviews, runs
 * a search, keeps only rows that isGoodFor accepts for the source object id, and hands the chosen
 * id back to the calling page. actionDefaultPage and actionNavigate both call initSubViews before
 * any search. actionSearch merges form input and a pending KEY_SEARCH_STRING into one map, copies
 * it into the top-level view, asks the subclass's performSearch, then filters and shows the rows.
 * Selection links carry KEY_SELECTED_OBJECT_ID under PAGE_ACTION_SELECT_OBJECT, which
 * dispatchAction routes to actionSelectObject. The save, restore and clear hooks do nothing here,
 * and the delete actions throw.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.MicrotranPage;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.util.Range;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class SelectPage extends MicrotranPage implements ListViewSupportPage
{
	public static final String KEY_LIST_DISPLAY_ROWS = "listDisplayRows";
	public static final String KEY_INPUT_SEARCH_NAME = "inputSearchName";
	public static final String KEY_INPUT_SEARCH_VALUE = "inputSearchValue";
	/**
	 * Microtran attribute naming the object a selection is made for; getSourceObjectId reads it
	 * and every isGoodFor call receives it.
	 */
	public static final String KEY_SOURCE_OBJECT_ID ="sourceObjectId";
	/**
	 * Used both as the URL parameter of a selection link and as the top-level view key that
	 * actionSelectObject writes the chosen id to.
	 */
	public static final String KEY_SELECTED_OBJECT_ID = "selectedObjectId";

	public static final String VIEW_SEARCH_FORM = "searchFormView";
	public static final String VIEW_LIST = "listView";

    protected static final String KEY_BUTTON_ABORT = "button_abort";
	protected static final String PAGE_ACTION_SELECT_OBJECT = "actionSelectObject";
    public static final String KEY_SEARCH_STRING = "searchString";

    // --- I18N-Keys ---
    protected static final String LCL_BUTTON_SEARCH = "button_search";
	protected static final String LCL_BUTTON_ABORT = "button_abort";

	// --- instance variables ---
	private SearchFormView searchFormView;

	// --- SelectPage ---
	protected void initSubViews()
	{
		// Both subviews must be registered before initializeAll runs, so that it reaches them.
		initSearchFormView();
		initListView();
		initializeAll();
	}

	protected void initSearchFormView()
	{
		try
        {
            // A NameAlreadyUsedException from registerSubView is rethrown unchecked, so callers
            // need not declare it.
            registerSubView(getSearchFormView(), VIEW_SEARCH_FORM);
        }
		catch (NameAlreadyUsedException e)
        {
            throw new RuntimeException(e.toString());
        }
	}

	protected void initListView()
	{
		try
        {
            registerSubView(getListView(), VIEW_LIST);
        }
		catch (NameAlreadyUsedException e)
        {
            throw new RuntimeException(e.toString());
        }
	}

	/**
	 * Created once per page instance through the createSearchFormView hook; actionReset reads the
	 * field directly, so it only resets once this getter has run.
	 */
	protected final SearchFormView getSearchFormView()
	{
		if (searchFormView == null)
			searchFormView = createSearchFormView();
		return searchFormView;
	}

    protected SearchFormView createSearchFormView()
    {
        return new SearchFormView();
    }

    protected abstract ListView getListView();

	// --- Methoden fuer den View der aufrufenden Seite --------------------------------------------------------
	public String getViewPageURLString(Map objectProperties)
	{
		return getViewPageURLString(objectProperties,PAGE_ACTION_SELECT_OBJECT);
	}

	public String getViewPageURLString(Map objectProperties,String action)
	{
		// Returns null when isGoodFor rejects the row; otherwise the id is read from the row under
		// the list's primary key name, e.g. row {id="42"} with key "id" gives a link with
		// selectedObjectId=42.
		if (isGoodFor(objectProperties,getSourceObjectId()))
		{
			ListView listView = getListView();
			HTTPURL url = getURL(action);
			String objectId = (String)objectProperties.get(listView.getPrimaryKeyName());
			url.setValueForParameter(KEY_SELECTED_OBJECT_ID,objectId);
			return url.toURLString(_response);
		}
		else
			return null;
	}

	public String getViewPageURLString(String objectId)
	{
		return getViewPageURLString(objectId,PAGE_ACTION_SELECT_OBJECT);
	}

	public String getViewPageURLString(String objectId,String action)
	{
		// Unlike the map-based overload, this builds the link without asking isGoodFor.
		HTTPURL url = getURL(action);
		url.setValueForParameter(KEY_SELECTED_OBJECT_ID,objectId);
		return url.toURLString(_response);
	}

	protected String getSourceObjectId() {
		return (String) getMicrotran().getAttribute(KEY_SOURCE_OBJECT_ID);
	}

	protected abstract boolean isGoodFor(Map objectProperties, String objectId);

    protected void washParameters(RequestParameters parameters)
	{
		// Normalises searchOffset to a non-negative Integer stored back in place of the string:
		// "20" gives 20, while "-5", "abc" or a missing value give 0.
		String searchOffsetString = (String)parameters.get("searchOffset");
		Integer searchOffset;
		if (searchOffsetString != null)
		{
			try
			{
				searchOffset = Integer.valueOf(searchOffsetString);
				if (searchOffset.intValue() < 0)
					searchOffset = new Integer(0);
			}
			catch (NumberFormatException nfEx)
			{
				searchOffset = new Integer(0);
			}
		}
		else
			searchOffset = new Integer(0);
		parameters.set("searchOffset",searchOffset);
	}

	// --- Page ---
	protected void actionSubmitButton() throws FatalErrorException, RedirectException, StartMicrotranException
	{
		// Abort is checked before any other button, so it wins even if other buttons were
		// submitted.
		if (isButtonPressed(KEY_BUTTON_ABORT))
			actionAbortSelection();
		else
			super.actionSubmitButton();
	}

	protected void dispatchAction(String action) throws FatalErrorException, RedirectException, StartMicrotranException
	{
		if (action.equals(PAGE_ACTION_SELECT_OBJECT))
			actionSelectObject();
		else
			super.dispatchAction(action);
	}

	protected void handleButtonOfSubview(String buttonName) throws NormalErrorException, FatalErrorException, RedirectException, StartMicrotranException
	{
		// Matched by suffix, so any button name ending with the search or reset key triggers that
		// action.
		if (buttonName.endsWith(SearchFormView.KEY_BUTTON_SEARCH))
			actionSearch();
		else if (buttonName.endsWith(SearchFormView.KEY_BUTTON_RESET))
			actionReset();
		else
			super.handleButtonOfSubview(buttonName);
	}

	// --- subclasses overwrite this
	protected void actionNoButtonPressed() throws FatalErrorException, RedirectException, StartMicrotranException
	{
		// A submit without a pressed button reruns the search with the current input.
		actionSearch();
	}

	protected void actionDefaultPage() throws FatalErrorException, RedirectException, StartMicrotranException
	{
	    // Subviews are set up first, and the search text is cleared in the top-level view before a
	    // restored search may fill it again.
	    initSubViews();

	    // ggfs Suchbegriff aus der AST uebernehmen
	    setToTopLevelView(getSearchTextKey(),null);
	    String searchString = (String)getMicrotranParameter(KEY_SEARCH_STRING);

	    // A pending search string runs a fresh search, which also consumes it; otherwise restored
	    // results, if any, are shown before the default page handling.
	    if (searchString != null)
	        actionSearch();
	    else
	    {
	        List results = restoreSearch();
	        if (results != null)
		        ((ListView)getSubView(VIEW_LIST)).setList(results);

	        super.actionDefaultPage();
	    }
	}

	protected void actionSelectObject() throws FatalErrorException, RedirectException, StartMicrotranException
	{
		String selectedObjectId = (String)getParameter(KEY_SELECTED_OBJECT_ID);
        // The chosen id is written to the top-level view before returnFromSubPage, so the calling
        // page can read it there.
        setToTopLevelView(KEY_SELECTED_OBJECT_ID,selectedObjectId);
 		returnFromSubPage();
	}

	protected String getAbortButtonAsHTML()
	{
		return getSubmitButtonAsHTML(KEY_BUTTON_ABORT,getLocalizedString(LCL_BUTTON_ABORT));
	}

	protected void actionAbortSelection() throws FatalErrorException, RedirectException, StartMicrotranException
	{
		abortSubPage();
	}

	public void actionNavigate() throws FatalErrorException, RedirectException, StartMicrotranException
	{
		initSubViews();
		actionSearch();
	}

	protected String getSearchTextKey()
	{
		return SearchFormView.KEY_SEARCH_TEXT;
    }

	protected final void actionSearch() throws FatalErrorException
	{
		Map dataSource = new HashMap();
		RequestParameters searchQueryParameters = getParameters();
		try
		{
			updateAllFromRequest(searchQueryParameters,dataSource);

			// A microtran search string overrides the form's search text and is removed, so it is
			// used for one search only.
			if (getMicrotranParameter(KEY_SEARCH_STRING) != null)
			{
				dataSource.put(getSearchTextKey(), getMicrotranParameter(KEY_SEARCH_STRING));
				removeMicrotranParameter(KEY_SEARCH_STRING);
			}
		}
		catch(NormalErrorException nee)
		{
			// kann eigentlich nicht passieren
			throw new RuntimeException(nee.toString());
		}

		// Every search input is copied into the top-level view before the search runs.
		updateSessionFromDataSource(dataSource);

		List resultList = performSearch(dataSource);
		// A null result leaves the list as it was; a non-null one is filtered in place before
		// display.
		if (resultList != null)
		{
			filterResultList(resultList);
			((ListView)getSubView(VIEW_LIST)).setList(resultList);
		}
		initDisplayFrames();

		// saveSearch receives the inputs even when results are null, leaving subclasses to decide
		// what to keep.
		saveSearch(dataSource, resultList);
	}

	protected final void actionReset() throws FatalErrorException
	{
		// The list is emptied only when the search form exists, but the saved search is cleared in
		// every case.
		if (searchFormView != null)
		{
	        searchFormView.reset();
		    ((ListView)getSubView(VIEW_LIST)).setList(null);
	        initDisplayFrames();
		}
		clearSavedSearch();
	}

	public void filterResultList(List list)
	{
	    Iterator iter = list.iterator();
		// Rejected rows are collected first and removed afterwards, because removing through the
		// list while iterating over it would throw ConcurrentModificationException.
		List objectsToBeRemoved = new Vector();
	    while (iter.hasNext())
		{
			Map objectProperties = (Map)iter.next();
			boolean isGood = isGoodFor(objectProperties, getSourceObjectId());
			if (!isGood)
			{
				objectsToBeRemoved.add(objectProperties);
			}
		}
		iter = objectsToBeRemoved.iterator();
		while (iter.hasNext())
		{
			list.remove(iter.next());
		}
	}

	// --- nicht unterstuetzt in einer SelectPage
	public final void actionDelete() throws StartMicrotranException, FatalErrorException
	{
		throw new UnsupportedOperationException("actionDelete() should not be invoked in a SelectPage");
	}

	public String getURLStringForDeleteAction(String objectId)
	{
		throw new UnsupportedOperationException("getURLStringForDeleteAction() should not be invoked in a SelectPage");
	}

	// --- Template-Methoden ---
	protected abstract List performSearch(Map dataSource) throws FatalErrorException;

	public HTTPURL getURLForRange(Range range, ListView forView)
	{
		// The range's location becomes the offset under the view's own offset parameter, added to
		// the current request URL after the microtran encodes it.
		int offset = range.getLocation();

		HTTPURL url = getCurrentRequestURL();
		getMicrotran().encodeURL(url);
		url.setValueForParameter(forView.getSearchOffsetParameterName(), String.valueOf(offset));

		return url;
	}

	public String getURLStringForRange(Range range, ListView forView)
	{
		return getURLForRange(range,forView).toURLString(_response);
	}

	public String getNextSearchResultURLString(Range range, ListView forView)
	{
		// Moves the range forward one page: location 20 with length 10 gives location 30.
		int length = range.getLength();
		int offset = range.getLocation() + length;
		Range newRange = new Range(offset, length);
		return getURLStringForRange(newRange, forView);
	}

	public String getPreviousSearchResultURLString(Range range, ListView forView)
	{
		// Moves the range back one page: location 20 with length 10 gives location 10.
		int length = range.getLength();
		int offset = range.getLocation() - length;
		Range newRange = new Range(offset, length);
		return getURLStringForRange(newRange, forView);
	}

	public String getDetailedResultURLString(String details, ListView forView)
	{
		// go to the same page
		HTTPURL url = getCurrentRequestURL();
		url.setValueForParameter(forView.getDetailsParameterName(), details);

		return url.toURLString(_response);
	}

	public String getCurrentResultPage()
	{
		// Returns the searchOffset parameter of the navigateAction URL as a string, or whatever
		// getValueForParameter yields when it is absent.
		HTTPURL url = getURL("navigateAction");
		String pageNrString = url.getValueForParameter("searchOffset");
		return pageNrString;
	}

	public boolean wantsDeletePageLink()
	{
		return false;
	}

	// --- MicrotranPage ---
    protected Object get(String key)
    {
        // This page always answers false for isSectionContentView; other keys go to the
        // superclass.
        if (key.equals("isSectionContentView"))
            return new Boolean(false);

        return super.get(key);
    }

	/**
	 * Save the current search parameters and search result.
	 */
	protected void saveSearch(Map dataSource, List results)
	{
	}

	protected void clearSavedSearch()
	{
	}

	protected List restoreSearch()
	{
		return null;
	}

	protected void updateSessionFromDataSource(Map dataSource)
	{
	    // Each entry is stored under its own key, so a search text input ends up in the top-level
	    // view under the search text key.
	    Iterator keyIter = dataSource.keySet().iterator();
        while (keyIter.hasNext())
        {
            String key = (String)keyIter.next();
            Object value = dataSource.get(key);
            setToTopLevelView(key, value);
        }
	}
}
