package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.collection.MapUtils;
import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.util.LocalizableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**Abstract base class for edit pages which have an associated view page.
 */
public abstract class EditPage extends FormPage {
    public static final String KEY_OBJECT_ID = "objectId";
    public static final String KEY_DATA_SOURCE_BEFORE = "dataSourceBefore";
    public static final String KEY_IS_CREATE_PAGE = "isCreatePage";
    public static final String KEY_NEW_OBJECT_DATA = "newObjectData";

    protected static String KEY_CURRENT_VIEW_NAME = "currentViewName";

    protected static final String PAGE_ACTION_ABORT_SELECTION =
            "actionAbortSelection";

    private static final String LCL_OBJECT_WAS_CHANGED_BY_OTHERS =
            "object_was_changed_by_others";

    /**
     * Keys whose List values the change check compares as sets, ignoring order.
     */
    private final Set _keysForComparisonIgnoringOrdering = new HashSet();

    private boolean _wantCheckIfObjectWasChangedByOthers;

    /**
     * The change check is switched off on every reset, so a subclass must enable it again each
     * time the page is reused.
     */
    protected void resetInstance() {
        super.resetInstance();
        _wantCheckIfObjectWasChangedByOthers = false;
    }

    public void setWantCheckIfObjectWasChangedByOthers(
            final boolean wantCheckIfObjectWasChangedByOthers) {
        _wantCheckIfObjectWasChangedByOthers =
                wantCheckIfObjectWasChangedByOthers;
    }

    /**Get the object id.
     * This method can be called only while a microtran is
     * associated with the page.
     */
    protected String getObjectId() {
        return (String)getMicrotran().getAttribute(KEY_OBJECT_ID);
    }

    protected String getHelpContextString() {
        String context =  super.getHelpContextString();
        if (getIsCreatePage()) {
            context = new StringBuffer()
                    .append(context)
                    .append(".Create")
                    .toString();
        }
        return context;
    }

    /**
     * Precondition: the microtran must hold a Boolean under KEY_IS_CREATE_PAGE. If it does not,
     * unboxing throws a NullPointerException.
     */
    protected boolean getIsCreatePage() {
        Boolean isCreatePage = (Boolean)getMicrotran().getAttribute(
                KEY_IS_CREATE_PAGE);
        return isCreatePage.booleanValue();
    }

    protected Map getDataSourceBefore() {
        return (Map)getMicrotran().getAttribute(KEY_DATA_SOURCE_BEFORE);
    }

    /**
     * Data is loaded only when the microtran has no parent page. Otherwise an empty map is
     * returned without passing through filterDataSourceAfterRetrieving.
     */
    protected Map retrieveDataSource()
            throws FatalErrorException {
        Map dataSource;
        if (!getMicrotran().hasParentPage()) {
            if (getIsCreatePage()) {
                dataSource = retrieveDataSourceFromNewObject();
            } else {
                dataSource = retrieveDataSourceFromObject();
            }
            return filterDataSourceAfterRetrieving(dataSource);
        }
        return new HashMap();
    }

    protected Map filterDataSourceAfterRetrieving(
            final Map dataSource) throws FatalErrorException {
        return dataSource;
    }

    protected Map filterDataSourceBeforeStoring(
            final Map dataSource) throws LocalizableException {
        return dataSource;
    }

    protected Map filterDataSourceBeforeCreation(
            final Map dataSource) throws LocalizableException {
        return dataSource;
    }

    protected void dispatchAction(final String action)
          throws FatalErrorException,
                 RedirectException,
                 StartMicrotranException {
        if (action.equals(PAGE_ACTION_ABORT_SELECTION)) {
            actionAbortSelection();
        } else {
            super.dispatchAction(action);
        }
    }

    protected void actionAbortSelection()
            throws FatalErrorException,
                   RedirectException,
                   StartMicrotranException {
        throw new RedirectException(getAnchorSupportURL());
    }

    protected void rememberAnchor(final String button) {
        View view = getSubView(button);
        String name = view.getName();
        Microtran microtran = getMicrotran();
        microtran.setAttribute(KEY_CURRENT_VIEW_NAME, name);
    }

    /**
     * The remembered view name is consumed here, so only the next redirect jumps to its anchor.
     * For example, a view named "address" yields the page URL with ref "address".
     */
    protected HTTPURL getAnchorSupportURL() {
        Microtran microtran = getMicrotran();
        String viewName = (String)microtran.getAttribute(
                KEY_CURRENT_VIEW_NAME);
        HTTPURL redirectURL = getURL();
        if (viewName != null) {
            microtran.removeAttribute(KEY_CURRENT_VIEW_NAME);
            redirectURL.setRef(viewName);
        }
        return redirectURL;
    }

    protected Map retrieveDataSourceFromNewObject() throws FatalErrorException {
        Map result = (Map)getMicrotran().getAttribute(KEY_NEW_OBJECT_DATA);
        if (result == null) {
            result = new HashMap();
        }
        return result;
    }

    /**Get a data source from an object.
     * The default implementation delegates to {@link #getValues} to
     * fetch the data indicated by the keys returned by
     * {@link #getFetchKeys()}.
     *
     * The return value is a map which maps the specified keys
     * to their corresponding values.
     */
    protected Map retrieveDataSourceFromObject() throws FatalErrorException {
        // An object id is required. With no fetch keys, the data source holds only the object id.
        String objectId = getObjectId();
        if (objectId != null) {
            List keys = getFetchKeys();
            Map objectData;
            if (keys != null && keys.size() > 0) {
                objectData = getValues(keys);
            } else {
                objectData = new HashMap(2);
                objectData.put(KEY_OBJECT_ID, objectId);
            }
            return objectData;
        } else {
            throw new IllegalStateException(
                    "missing object id for edit page");
        }
    }

    /**Retrieve attribute values.
     * The return value is a map which maps the specified keys
     * to their corresponding values.
     */
    protected abstract Map getValues(List fetchKeys)
              throws FatalErrorException;

    protected void initSubViews() {
        List editFieldKeys = getEditFieldKeys();
        if (editFieldKeys != null) {
            Iterator iterator = editFieldKeys.iterator();
            while (iterator.hasNext()) {
                registerEditFieldViewForKey((String)iterator.next());
            }
        }
    }

    /**Register an edit field with the page.
     * The default implementation does nothing.
     */
    protected void registerEditFieldViewForKey(final String fieldKey) {
    }

    /**Return the subset of the keys to be used for edit fields.
     * The default implementation returns all the strings returned by
     * {@link #getFetchKeys}.
     *
     * The returned list may be a view only valid for the time being.
     */
    protected List getEditFieldKeys() {
        return getFetchKeys();
    }

    /**Return all keys for attributes to be fetched from the database.
     * The default implementation returns all the strings returned by
     * {@link #getStoreKeys}.
     *
     * The returned list may be a view only valid for the time being.
     */
    protected List getFetchKeys() {
        return getStoreKeys();
    }

    /**Return all keys for attributes that will get a value when the
     * object is created.
     * The default implementation returns all the strings returned by
     * {@link #getStoreKeys}.
     *
     * The returned list may be a view only valid for the time being.
     */
    protected List getCreateKeys() {
        return getStoreKeys();
    }

    /**Return all keys for attributes that get stored in the database.
     * The default implementation returns an empty list.
     */
    protected List getStoreKeys() {
        return new Vector();
    }

    /**Get the page's view page name.
     */
    protected abstract String getViewPageName();

    protected HTTPURL getViewPageURL(final String objectId) {
        return getViewPageURL(objectId, null);
    }

    protected HTTPURL getViewPageURL(
            final String objectId,
            String pageAction) {
        // A null action is replaced by "defaultPageAction".
        if (pageAction == null) {
            pageAction = "defaultPageAction";
        }
        HTTPURL url = getURLForPage(getViewPageName(), pageAction);
        url.setValueForParameter(KEY_OBJECT_ID, objectId);
        return url;
    }

    /**
     * A shallow copy is saved as the "before" snapshot for the change check, so later puts into
     * the data source do not alter it. Mutable values such as lists are still shared.
     */
    protected void setDataSource(final Map dataSource) {
        super.setDataSource(dataSource);
        getMicrotran().setAttribute(
                KEY_DATA_SOURCE_BEFORE,
                cloneDataSource(dataSource));
    }

    protected void commitDataSources()
            throws RedirectException, LocalizableException {
        if (getIsCreatePage()) {
           createNewObject();
       } else {
           storeObject();
       }
    }

    protected void setAfterCompletionURLToViewPage(final String theObjectId) {
        setAfterCompletionURLToViewPage(theObjectId, null);
    }

    protected void setAfterCompletionURLToViewPage(
            final String theObjectId,
            final String pageAction) {
        getMicrotran().setAfterCompletionURL(
                getViewPageURL(theObjectId, pageAction));
    }

    protected void setAfterAbortionURLToViewPage(final String theObjectId) {
        setAfterAbortionURLToViewPage(theObjectId, null);
    }

    protected void setAfterAbortionURLToViewPage(
            final String theObjectId,
            final String pageAction) {
        HTTPURL url = getViewPageURL(theObjectId, pageAction);
        getMicrotran().setAfterAbortionURL(url);
    }

    /**Store data in the database.
     * The default implementation will call
     * {@link #checkIfObjectWasChangedByOthers} (if enabled),
     * {@link #filterDataSourceBeforeStoring}
     * and {@link #storeObjectFromDataSource}.
     */
    protected void storeObject()
            throws LocalizableException, RedirectException {
        // The change check runs first, on unfiltered data. Filtering, the restriction to store
        // keys and storing follow in that order.
        if (_wantCheckIfObjectWasChangedByOthers) {
            checkIfObjectWasChangedByOthers();
        }
        Map dataSource = filterDataSourceBeforeStoring(getDataSource());
        // Entries whose keys are not in getStoreKeys are dropped before storing.
        dataSource = MapUtils.subMapWithKeys(dataSource, getStoreKeys());
        storeObjectFromDataSource(dataSource);
    }

    /**Create a new object in the database.
     * The default implementation will call
     * {@link #filterDataSourceBeforeCreation}
     * and {@link #createNewObjectFromDataSource}.
     */
    protected void createNewObject()
            throws LocalizableException, RedirectException {
        Map dataSource = filterDataSourceBeforeCreation(getDataSource());
        dataSource = MapUtils.subMapWithKeys(dataSource, getCreateKeys());
        // A null id throws IllegalStateException. Otherwise completion leads to the view page of
        // the new object.
        String newObjectId = createNewObjectFromDataSource(dataSource);
        if (newObjectId != null) {
            //set the after completion URL
            setAfterCompletionURLToViewPage(newObjectId);
        } else {
            throw new IllegalStateException("missing new object id");
        }
    }

    /**
     * Reloads the object and compares each key of the fresh data with the snapshot. Keys that
     * exist only in the snapshot are not checked. Two null values count as equal. Registered keys
     * must hold Lists.
     */
    private void checkIfObjectWasChangedByOthers()
            throws FatalErrorException, NormalErrorException {
        Map dataSource = retrieveDataSource();
        Map dataSourceBefore = getDataSourceBefore();
        Object key;
        Object before;
        Object after;
        for (Iterator iterator = dataSource.keySet().iterator();
                iterator.hasNext();) {
            key = iterator.next();
            before = dataSourceBefore.get(key);
            after = dataSource.get(key);
            if (before != null || after != null) {
                if (before == null && after != null
                        || before != null && after == null
                        || (_keysForComparisonIgnoringOrdering.contains(key)
                                ? !equalsIgnoringOrdering((List)before,
                                                          (List)after)
                                : !before.equals(after))) {
                    throw new NormalErrorException(
                            getLocalizedString(
                                    LCL_OBJECT_WAS_CHANGED_BY_OTHERS,
                                    new Object[] {
                                            getObjectId(),
                                            key.toString(),
                                            before == null
                                                    ? null : before.toString(),
                                            after == null
                                                    ? null : after.toString()
                                    }),
                            key.toString());
                }
            }
        }
    }

    protected final void registerKeyForComparisonIgnoringOrdering(String key) {
        _keysForComparisonIgnoringOrdering.add(key);
    }

    /**
     * Compares the lists as sets, so duplicates do not matter: [a, a, b] equals [b, a]. The caller
     * reaches this only with both lists non-null.
     */
    private static boolean equalsIgnoringOrdering(List l1, List l2) {
        List intersect = new ArrayList(l1);
        intersect.removeAll(l2);
        List reverse = new ArrayList(l2);
        reverse.removeAll(l1);
        return intersect.isEmpty() && reverse.isEmpty();
    }

    /**Store data in the database.
     */
    protected abstract void storeObjectFromDataSource(final Map dataSource)
        throws LocalizableException, RedirectException;

    /**Create a new object in the database and return its id.
     */
    protected abstract String createNewObjectFromDataSource(
            final Map dataSource) throws LocalizableException,
                                         RedirectException;

    public void updateFromRequest(
            final Map requestParameters,
            final Map dataSource)
                    throws NormalErrorException {
        // A create page uses the create keys and an edit page the store keys. Only parameters that
        // are present overwrite values, so omitting a parameter leaves the existing value in
        // place.
        List keys = (getIsCreatePage() ? getCreateKeys() : getStoreKeys());
        if (keys != null) {
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                String key = (String)iterator.next();
                Object value = requestParameters.get(key);
                if (value != null) {
                    dataSource.put(key, value);
                }
            }
        }
    }

    /**Return a shallow clone of the data source. */
    protected Map cloneDataSource(final Map dataSource) {
        return new HashMap(dataSource);
    }
}
