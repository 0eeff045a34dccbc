/*
 * Runs a search list page: a search form subview and a list subview are registered under fixed
 * names, and request values drive searches whose results fill the list. The default and navigate
 * entry points first load the permission flag and register subviews, then search. actionSearch
 * reads the request into a map, copies each entry into top-level view state, calls performSearch
 * and hands the result to the list view. Buttons on subviews are routed by name suffix to search,
 * reset or new. Create and delete run as microtransactions on pages named by subclasses, and the
 * URL helpers build view, delete and paging links from the current request. resetInstance clears
 * the two per-request fields so a reused page starts fresh.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.util.Range;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ListPage extends StatelessPage implements ListViewSupportPage
{
    /**
     * Kept private; washParameters turns this request value into a non-negative Integer before
     * actions read it.
     */
    private static final String KEY_SEARCH_OFFSET = "searchOffset";
    public static final String KEY_SEARCH_RESULTS = "searchResults";
    public static final String KEY_INPUT_SEARCH_NAME = "inputSearchName";
    public static final String KEY_INPUT_SEARCH_VALUE = "inputSearchValue";
    public static final String KEY_USER_HAS_EDIT_PERMISSION = "userHasEditPermission";
    public static final String VIEW_SEARCH_FORM = "searchFormView";
    public static final String VIEW_LIST = "listView";
    public static final String PAGE_ACTION_NEW = "newAction";
    public static final String ACTION_NEW = "new";

    protected static final String LCL_BUTTON_SEARCH = "button_search";

    /**
     * Set only by initDataSources from the overridable permission hook and read through
     * get(KEY_USER_HAS_EDIT_PERMISSION); stays false until initDataSources runs.
     */
    private boolean currentUserHasPermToPerformEdit = false;

    /**
     * Cached by getSearchFormView so the registered subview and the one actionReset resets are the
     * same object.
     */
    private SearchFormView searchFormView = null;

    protected void resetInstance()
    {
        super.resetInstance();
        currentUserHasPermToPerformEdit = false;
        searchFormView = null;
    }

    /**
     * The search form is registered before the list view, and initializeAll is called only after
     * both registrations.
     */
    protected void initSubViews()
    {
        initSearchFormView();
        initListView();

        initializeAll();
    }

    protected void initDataSources()
    {
        currentUserHasPermToPerformEdit = retrieveIfCurrentUserHasPermToPerformEdit();
    }

    /**
     * A NameAlreadyUsedException from registration is rethrown unchecked, keeping only its text,
     * not the original exception as cause.
     */
    protected void initSearchFormView()
    {
        try
        {
            searchFormView = getSearchFormView();
            if (searchFormView != null)
                registerSubView(searchFormView, VIEW_SEARCH_FORM);
        }
        catch(NameAlreadyUsedException exception)
        {
            throw new RuntimeException(exception.toString());
        }
    }

    protected void initListView()
    {
        try
        {
            View listView = getListView();
            if (listView != null)
                registerSubView(listView, VIEW_LIST);
        }
        catch(NameAlreadyUsedException exception)
        {
            throw new RuntimeException(exception.toString());
        }
    }

    protected abstract String getNewPageName();
    protected abstract String getDeletePageName();
    protected abstract String getViewPageName();

    /**
     * Grants edit rights by default; subclasses override this to restrict them.
     */
    protected boolean retrieveIfCurrentUserHasPermToPerformEdit()
    {
        return true;
    }

    /**
     * Final lazy getter: the factory runs only while the field is null, so a null factory result
     * is retried on each call and leaves no search form registered.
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

    public String getViewPageURLString(Map objectProperties)
    {
        return getViewPageURLString(objectProperties, null);
    }
    
    /**
     * The object id is looked up under the list view's primary key name and cast to String, so a
     * non-String value there throws ClassCastException.
     */
    public String getViewPageURLString(Map objectProperties, String pageAction)
    {
        ListView listView = getListView();
        String objectId = (String) objectProperties.get(listView.getPrimaryKeyName());
        return getViewPageURLString(objectId, pageAction);
    }

    public String getViewPageURLString(String objectId) {
        return getViewPageURLString(objectId, null);
    }

    /**
     * Builds the view page URL with the optional page action, adds the id as the objectId
     * parameter, and renders it through the current response.
     */
    public String getViewPageURLString(String objectId, String pageAction)
    {
        HTTPURL url = getURLForPage(getViewPageName(), pageAction);
        url.setValueForParameter("objectId", objectId);
        return url.toURLString(_response);
    }
    
    protected HTTPURL getURLForNewAction()
    {
        return getURL(PAGE_ACTION_NEW);
    }
    
    protected HTTPURL getURLForDeleteAction(String objectId)
    {
        HTTPURL url = getURL("deleteAction");
        url.setValueForParameter("objectId", objectId);
        return url;
    }

    public String getURLStringForNewAction()
    {
        HTTPURL url = getURL(PAGE_ACTION_NEW);
        return url.toURLString(_response);
    }
    
    public String getURLStringForDeleteAction(String objectId)
    {
        HTTPURL url = getURLForDeleteAction(objectId);
        return url.toURLString(_response);
    }

    /**
     * Replaces the raw offset string with an Integer, for example "12" gives 12, "-3" gives 0,
     * "abc" gives 0 and a missing value gives 0.
     */
    protected void washParameters(RequestParameters parameters)
    {
        String value = (String) parameters.get(KEY_SEARCH_OFFSET);
        Integer integerValue;
        
        if (value != null)
        {
            try
            {
                integerValue = Integer.valueOf(value);
                if (integerValue.intValue() < 0)
                    integerValue = new Integer(0);
            }
            catch(NumberFormatException exception)
            {
                integerValue = new Integer(0);
            }
        }
        else
            integerValue = new Integer(0);
            
        parameters.set(KEY_SEARCH_OFFSET, integerValue);
    }
    
    /**
     * Action names are matched exactly; any name other than these two goes to the superclass.
     */
    protected void dispatchAction(String action) 
    throws FatalErrorException,
        RedirectException,
        StartMicrotranException
    {
        if (action.equals("deleteAction"))
            actionDelete();
        else if (action.equals("navigateAction"))
            actionNavigate();
        else
            super.dispatchAction(action);
    }

    /**
     * A submission with no recognised button still runs a search with the current request values.
     */
    protected void actionNoButtonPressed()
        throws FatalErrorException,
             RedirectException,
             StartMicrotranException
    {
        actionSearch();
    }
    
    protected void actionSubmitButton()
    throws FatalErrorException,
        RedirectException,
        StartMicrotranException
    {
        super.actionSubmitButton();
    }
    
    /**
     * Matching is by suffix, so any prefix on the button name is ignored and the first matching
     * branch wins.
     */
    protected void handleButtonOfSubview(String buttonName)
    throws NormalErrorException,
        FatalErrorException,
        RedirectException,
        StartMicrotranException
    {
        if (buttonName.endsWith(SearchFormView.KEY_BUTTON_SEARCH))
        {
            actionSearch();
        }
        else if (buttonName.endsWith(SearchFormView.KEY_BUTTON_RESET))
        {
            actionReset();
        }
        else if (buttonName.endsWith(SearchFormView.KEY_BUTTON_NEW))
        {
            actionNew();
        }
        else
            super.handleButtonOfSubview(buttonName);
    }

    /**
     * Loads the permission flag before the superclass dispatches, so button handlers see the
     * current value.
     */
    protected void dispatchButtonsOfSubViews()
        throws FatalErrorException,
             RedirectException,
             StartMicrotranException
    {
        initDataSources();
        
        super.dispatchButtonsOfSubViews();
    }

    /**
     * After default handling, gotoSubPage equal to "new" starts creation; afterCompletionURL is
     * used for both completion and abort only when it passes isSameSiteURL, otherwise null makes
     * actionNew fall back to getAfterNewPageURL.
     */
    protected void actionDefaultPage()
    throws FatalErrorException,
        RedirectException,
        StartMicrotranException
    {
        initDataSources();
        initSubViews();

        super.actionDefaultPage();

        String action = (String) getParameters().get("gotoSubPage");
        if (action != null)
        {
            String afterCompletionURL = (String) getParameters().get("afterCompletionURL"); 

            HTTPURL returnUrl = null;
            if (afterCompletionURL != null && isSameSiteURL(afterCompletionURL))
                returnUrl = new HTTPURL(afterCompletionURL);

            if (action.equals(ACTION_NEW))
                actionNew(returnUrl, returnUrl);
        }
    }

    private boolean isSameSiteURL(String urlString)
    {
        try
        {
            URI uri = new URI(urlString);
            if (uri.getScheme() == null && uri.getRawAuthority() == null)
                return true;
            if (uri.getScheme() == null || uri.getHost() == null)
                return false;
            URI current = new URI(getCurrentRequestURL().toString());
            // Ports are compared as parsed, so an absent port (-1) does not equal an explicit
            // default one such as 443.
            return uri.getScheme().equalsIgnoreCase(current.getScheme())
                && uri.getHost().equalsIgnoreCase(current.getHost())
                && uri.getPort() == current.getPort();
        }
        catch(URISyntaxException exception)
        {
            return false;
        }
    }

    /**
     * Rebuilds the permission flag and subviews before searching, since paging links land here
     * without going through the default page.
     */
    public void actionNavigate()
        throws FatalErrorException,
        RedirectException,
        StartMicrotranException
    {
        initDataSources();
        initSubViews();

        actionSearch();
    }

    protected Map newObjectData()
    {
        return new HashMap();
    }

    /**
     * Wraps the subclass's new object data under "newObjectData" and marks it with isCreatePage,
     * forming the data passed to the create page.
     */
    private Map _newObjectData()
    {
        HashMap data = new HashMap();
        data.put("isCreatePage", Boolean.TRUE);
        data.put("newObjectData", newObjectData());
        return data;
    }

    /**
     * Null completion or abort URLs are each replaced by getAfterNewPageURL, which by default
     * returns this page's URL.
     */
    protected final void actionNew(HTTPURL afterCompletionURL, HTTPURL afterAbortURL)
      throws StartMicrotranException
    {
        String newPageName = getNewPageName();
        if (afterCompletionURL == null)
            afterCompletionURL = getAfterNewPageURL();
        if (afterAbortURL == null)
            afterAbortURL = getAfterNewPageURL();
        runMicrotranForPage(newPageName, afterCompletionURL, afterAbortURL, _newObjectData());
    }
    
    protected final void actionNew()
    throws StartMicrotranException
    {
        actionNew(null, null);
    }
    
    protected HTTPURL getAfterNewPageURL()
    {
        return getURL();
    }

    /**
     * Order matters: request values go into the map, then into top-level view state, then to
     * performSearch; the list view needs to be registered as VIEW_LIST before this runs.
     */
    protected final void actionSearch()
    throws FatalErrorException,
        RedirectException,
        StartMicrotranException
    {
        Map<String,Object> dataSource = new HashMap<String,Object>();
        RequestParameters searchQueryParameters = getParameters();

        try
        {
            updateAllFromRequest(searchQueryParameters, dataSource);
        }
        catch(NormalErrorException exception)
        {
            // A NormalErrorException from reading the request is turned into an unchecked
            // exception with only its text.
            throw new RuntimeException(exception.toString());            
        }
        updateSessionFromDataSource(dataSource);

        List resultList = performSearch(dataSource);
        // A null result leaves the list view's previous contents unchanged, whereas an empty list
        // replaces them.
        if (resultList != null)
            ((ListView) getSubView(VIEW_LIST)).setList(resultList);

        initDisplayFrames();
    }

    /**
     * Has no effect when no search form was created; otherwise it clears the form and the list
     * before refreshing the display frames.
     */
    protected final void actionReset()
    throws FatalErrorException
    {
        if (searchFormView != null)
        {
            searchFormView.reset();
            ((ListView) getSubView(VIEW_LIST)).setList(null);
            initDisplayFrames();
        }
    }

    /**
     * Reads the objectId request parameter and uses the same after-delete URL for both completion
     * and abort.
     */
    public final void actionDelete()
    throws StartMicrotranException,
      FatalErrorException
    {
        String deletePageName = getDeletePageName();
        HTTPURL afterDeleteURL = getAfterDeletePageURL();
        String objectId = (String) getParameters().get("objectId");

        HashMap data = new HashMap();
        data.put("objectId", objectId);

        runMicrotranForPage(deletePageName, afterDeleteURL, afterDeleteURL, data);
    }

    protected HTTPURL getAfterDeletePageURL()
    {
        return getURL();
    }

    /**
     * Default returns a new empty list, so a search without an override shows no rows.
     */
    protected List performSearch(Map dataSource)
    throws FatalErrorException
    {
        return new ArrayList();
    }

    /**
     * Answers two template keys here, with isSectionContentView always false, and passes every
     * other key to the superclass.
     */
    protected Object get(String key)
    {
        if (key.equals(KEY_USER_HAS_EDIT_PERMISSION))
            return new Boolean(currentUserHasPermToPerformEdit);
        else if (key.equals("isSectionContentView"))
            return new Boolean(false);
        else
            return super.get(key);
    }

    /**
     * Example: a range at location 20 sets the list view's own offset parameter to "20" on the
     * current request URL.
     */
    public HTTPURL getURLForRange(Range range, ListView forView)
    {
        int offset = range.getLocation();
        HTTPURL url = getCurrentRequestURL();
        url.setValueForParameter(forView.getSearchOffsetParameterName(), String.valueOf(offset));
        return url;
    }

    public String getURLStringForRange(Range range, ListView forView)
    {
        return getURLForRange(range, forView).toURLString(_response);
    }

    /**
     * Example: location 20 and length 10 gives a next range at 30 with length 10.
     */
    public String getNextSearchResultURLString(Range range, ListView forView)
    {
        int length = range.getLength();
        int offset = range.getLocation() + length;

        Range newRange = new Range(offset, length);

        return getURLStringForRange(newRange, forView);
    }

    /**
     * Example: location 20 and length 10 gives 10; no clamping happens here, so location 5 gives
     * -5.
     */
    public String getPreviousSearchResultURLString(Range range, ListView forView)
    {
        int length = range.getLength();
        int offset = range.getLocation() - length;

        Range newRange = new Range(offset, length);

        return getURLStringForRange(newRange, forView);
    }
    
    public String getDetailedResultURLString(String details, ListView forView)
    {
        HTTPURL url = getCurrentRequestURL();
        url.setValueForParameter(forView.getDetailsParameterName(), details);
        return url.toURLString(_response);
    }
    
    /**
     * Returns the raw searchOffset string from the navigateAction URL, not a page number computed
     * from it.
     */
    public String getCurrentResultPage()
    {
        HTTPURL url = getURL("navigateAction");
        String pageNrString = url.getValueForParameter(KEY_SEARCH_OFFSET);
        return pageNrString;
    }

    public boolean wantsDeletePageLink()
    {
        return true;
    }
    
    /**
     * Each map entry is written into top-level view state under its key, and each key is cast to
     * String.
     */
    protected void updateSessionFromDataSource(Map dataSource)
    {
        Iterator keyIterator = dataSource.keySet().iterator();
        while(keyIterator.hasNext())
        {
            String key = (String) keyIterator.next();
            Object value = dataSource.get(key);
            setToTopLevelView(key, value);
        }
    }
}
