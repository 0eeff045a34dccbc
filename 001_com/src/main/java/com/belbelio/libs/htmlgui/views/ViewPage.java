package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.StatelessPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ecs.html.Form;
import org.apache.ecs.html.Input;

/**
 * This base class for View Pages, which reside in 
 * {@link com.belbelio.libs.htmlgui.views} package.
 * <P>
 * Pages of type ViewPage show some objects and provide the possibility to edit,
 * delete and create an object of the same type to tell the truth the minimum
 * interface is to provide the edit button and may optionally provide a delete
 * and/or new button.
 * </P>
 */
public abstract class ViewPage extends StatelessPage {
    
    /** Key of the objects unique ID */
    public static final String KEY_OBJECT_ID = "objectId";
    
    /** Key of the button which launches the object's deletion.*/
    public static final String KEY_BUTTON_DELETE = "delete";
    /** Key of the button which launches the object's editing.*/
    public static final String KEY_BUTTON_EDIT = "edit";
    /** Key of the button which launches the object's creation.*/
    public static final String KEY_BUTTON_NEW = "new";
    
    /** This key used to define an action of this ViewPage and has a sibling key
     * named as defined in {@link ViewPage#KEY_OBJECT_ID}. So we are able to
     * derive the editing action from a request like:
     * <PRE>
     * ....dispatch?objectId=323456345&gotoSubPage=edit&afterCompletionURL=...
     * </PRE>
     */
    public static final  String ACTION_EDIT = "edit";
    /** The "go to subpage deletion" constant.  */
    public static final  String ACTION_DELETE = "delete";
    
    /** The localized key of the TEXTS button "New". */
    protected static final String LCL_BUTTON_NEW = "button_new";
    
    /** The localized key of the TEXTS button "Edit". */
    protected static final String LCL_BUTTON_EDIT = "button_edit";
    
    /** The localized key of the TEXTS button "Delete". */
    protected static final String LCL_BUTTON_DELETE = "button_delete";
    

    /** The name of the property which indicates whether edit permissions
     * are granted, i.e. editing buttons should be shown in HTML representation of
     * the data.
     */
    public static final String KEY_USER_HAS_EDIT_PERMISSION = "userHasEditPermission";

    /** If evaluated to true the current user is allowed to modify the content part
     * of the management interface.
     */
    protected boolean currentUserHasPermToPerformEdit;

    /**
     * The data being displayed on the page. Note that a Map is used to have the
     * very same behavior like otherwise used objects.
     */
    protected Map<String, Object> dataSource;
    
    /**
     * Resets the instance variables of this Page. Be aware for any
     * sub class to override this method as well to reset its instance
     * variables also! Template Method
     *
     * @see StatelessPage#resetInstance()
     */
    @Override
    protected void resetInstance() {
        super.resetInstance();
        this.currentUserHasPermToPerformEdit = false;
        this.dataSource = null;
    }
    
    /**
     * Be aware for any sub class to call this method.
     * Template Method
     */
    @Override
    protected void initInstanceVariables() throws FatalErrorException {
        this.dataSource = null;
        this.currentUserHasPermToPerformEdit = false;
        super.initInstanceVariables();
    }
    
    /**
     * Fetches the data prior action execution and/ or HTML rendering
     * If you override this be aware that you have to call the super class's
     * method as well.
     *
     * @throws FatalErrorException could not fetch data for some reason
     */
    protected void initDataSources() throws FatalErrorException {
        this.dataSource = this.retrieveDataSource();
        this.currentUserHasPermToPerformEdit =
                this.retrieveIfCurrentUserHasPermToPerformEdit();
    }

    /**
     * Fetches the values of the keys listed by the method {@link
     * #getFetchKeys()}; returns an empty map if there are no keys.<BR>
     * Override if you need a specific dataSource.
     * <BR>Template Method.
     *
     * @return the filled dataSource
     * @throws FatalErrorException cannot do without the data
     */
    protected Map<String, Object> retrieveDataSource()
            throws FatalErrorException {
        List<String> fetchKeys = this.getFetchKeys();
        
        if (fetchKeys != null && fetchKeys.size()>0) {
            return this.getValues(fetchKeys);
        } else {
            return new HashMap<String, Object>();
        }
    }

    /**
     * Does the real fetch work and returns the freshly fetched data in a Map
     * whose keys are those being contained in the parameter.
     *
     * @param theKeysToFetch the keys to fetch
     * @return the fetches key-value pair in a Map
     * @throws FatalErrorException something went really wrong -
     *         we cannot do without the data.
     */
    protected abstract Map<String, Object> getValues(List<String> theKeysToFetch)
            throws FatalErrorException;
    
    /**
     * Returns the previously checked flag if the current logged in user
     * has the permission to perform edit actions.
     *
     * @return true if and only if the user really has "Bearbeiten" permission
     */
    protected boolean getCurrentUserHasPermToPerformEdit() {
        return this.currentUserHasPermToPerformEdit;
    }
    
    /**
     * Determines if the current logged in user has the permission
     * to perform edit actions.
     *
     * @return true if and only if the user really has the right to edit contents
     * @throws FatalErrorException the real server rocked
     */
    protected abstract boolean retrieveIfCurrentUserHasPermToPerformEdit()
            throws FatalErrorException;

    /** Returns the id of the displayed object. */
    public String getObjectId() {
        return (String) this.getParameters().get(KEY_OBJECT_ID);
    }

    /**
     * Returns the list of keys to fetch data for.
     * <BR>Template Method
     * @return the list of keys to fetch data for.
     */
    protected abstract List<String> getFetchKeys();
    
    /* TEMPLATE METHODS */
    
    /** The name of the page used to edit the view's data.*/
    protected abstract String getEditPageName();
    
    /** The name of the page used to create a new object.<br>
        Default: returns {@link #getEditPageName()} */
    protected String getNewPageName() {
        return getEditPageName();
    }
    
    /** The name of the page used to delete the view's data. */
    protected abstract String getDeletePageName();
    
    /** The name of the page wie View listes all possible objects of this type.*/
    protected abstract String getListPageName();
    
    /**
     * The URL of the list page for the user, if this page needs to perform
     * a redirect.
     *
     * @return the URL of the management list page
     */
    protected HTTPURL getListPageURL() {
        return this.getListPageURL(null);
    }
    
    /**
     * The URL for a specific <CODE>pageAction</CODE> of the list page.<br>
     * See also {@link #getListPageURL()}
     *
     * @param pageAction the logical action to perform on the list page,
     *        e.g. {@link ViewPage#ACTION_EDIT}
     * @return the URL of the specific page action
     */
    protected HTTPURL getListPageURL(String pageAction) {
        if (pageAction == null) {
            pageAction = "defaultPageAction";
        }
        return this.getURLForPage(this.getListPageName(), pageAction);
    }

    /**
     * The URL for the default action of the current view page for this
     * user. Delegates to {@link #getCurrentViewPageURL(String)} with
     * <CODE>null</CODE> value for <CODE>pageAction</CODE> parameter.
     *
     * @return the current view page delegating url
     */
    protected HTTPURL getCurrentViewPageURL() {
        return this.getCurrentViewPageURL(null);
    }

    /**
     * Switching from and to <CODE>ViewPage</CODE> generally a method like this
     * should be defined.
     *
     * @param pageAction the action to perform on the view page,
     *        e.g. {@link ViewPage#ACTION_EDIT}
     * @return the URL of the view page using the current objectId and the
     *         given pageAction.
     */
    protected HTTPURL getCurrentViewPageURL(String pageAction) {
        return this.getViewPageURL(this.getObjectId(), pageAction);
    }
    
    
    /**
     * Switching from and to <CODE>ViewPage</CODE> generally a method like this
     * should be defined. Delegates to {@link #getViewPageURL(String, String)}
     * setting the <CODE>pageAction</CODE> parameter to <CODE>null</CODE>.
     *
     * @return the URL of the view page using the given id and the pageAction.
     */
    protected HTTPURL getViewPageURL(String anObjectId) {
        return this.getViewPageURL(anObjectId, null);
    }
    
    /**
     * Switching from and to <CODE>ViewPage</CODE> generally a method like this
     * should be defined.
     *
     * @return the URL of the view page using the given id and the pageAction.
     */
    protected HTTPURL getViewPageURL(String anObjectId, String pageAction) {
        HTTPURL viewPageURL = this.getURL(pageAction);
        viewPageURL.setValueForParameter(KEY_OBJECT_ID, anObjectId);
        return viewPageURL;
    }
    
    // looks up the edit permission and the fetched data before the super class
    protected Object get(String aKey) { 
        if (aKey.equals(KEY_USER_HAS_EDIT_PERMISSION)) {
            // cached value
            return new Boolean(this.currentUserHasPermToPerformEdit);
        }
        if (this.dataSource.get(aKey) != null) {
            return this.dataSource.get(aKey);
        }
        return super.get(aKey);
    }

    /** 
     * See also 
     * {@link com.belbelio.libs.htmlgui.StatelessPage#actionDefaultPage()}.
     * <BR><I>Prepares the data source which will be used in the view.
     * If a sub-action is requested, this method delegates the action.</I> 
     *   
     * @throws FatalErrorException errors thrown by called method or inner throws
     * @throws RedirectException normal way to enforce a redirect
     * @throws StartMicrotranException a transaction will be launched.
     *         See {@link #runMicrotranForPage(String,
     *         HTTPURL, HTTPURL, java.util.Map)}.
     * @modifies {@link #dataSource}
     * @see StatelessPage#actionDefaultPage() 
     */
    protected void actionDefaultPage()
            throws FatalErrorException, RedirectException,
                   StartMicrotranException {
        this.initDataSources();
        super.actionDefaultPage();
        
        String gotoSubPage = (String) this.getParameters().get("gotoSubPage");
        if (gotoSubPage != null) {
            String afterCompletionURL =
                    (String) this.getParameters().get("afterCompletionURL");
            HTTPURL returnURL = afterCompletionURL == null ? null : new HTTPURL(afterCompletionURL);
            if (gotoSubPage.equals(ACTION_EDIT)) {
                this.actionEdit(returnURL, returnURL);
            } else if (gotoSubPage.equals(ACTION_DELETE)) {
                this.actionDelete(returnURL, returnURL);
            }
        }
    }
    
    /**
     * Service method to call on issued form button actions.
     *
     * @throws FatalErrorException errors thrown by called method or inner throws
     * @throws RedirectException normal way to enforce a redirect
     * @throws StartMicrotranException a transaction could be launched.
     * @see ViewPage#isButtonPressed(String)
     */
    protected void actionSubmitButton()
            throws FatalErrorException, RedirectException,
                   StartMicrotranException {
        if (this.isButtonPressed(KEY_BUTTON_NEW)) {
            this.actionNew();
        } else if (this.isButtonPressed(KEY_BUTTON_EDIT)) {
            this.actionEdit();
        } else if (this.isButtonPressed(KEY_BUTTON_DELETE)) {
            this.actionDelete();
        } else {
            super.actionSubmitButton();
        }
    }
    
    /**
     * This method returns a Map which contains the information which should be
     * given the edit page in case a new object should be created. This can
     * be overridden by subclasses.
     * Template Method
     *
     * @return Map describing the objectdata used as a source for the EditPage.
     */
    protected Map<String, Object> newObjectData() {
        return new HashMap<String, Object>();
    }
    
    
    /**
     * A call of this method will return the information created by {@link
     * #newObjectData()} enriched by some "internal" information like the fact
     * of being a newObjectData() page.
     *
     * @return the Map describing the objectdata used as a source for the
     * EditPage.
     */
    private Map<String, Object> _newObjectData() {
        Map<String, Object> newObjectData = new HashMap<String, Object>();
        newObjectData.put("isCreatePage", Boolean.TRUE); // flag: this is a new
        newObjectData.put("newObjectData", this.newObjectData());
        return newObjectData;
    }
    
    /**
     * This method constructs a new map which will be given to the EditPage when
     * "edit" button is pressed. This might be enriched by calling the <CODE>super
     * </CODE> method.<BR>Template Method
     *
     * @return the map which will be given to the edit page
     * @throws FatalErrorException something goes wrong
     */
    protected Map<String, Object> currentObjectData()
            throws FatalErrorException {
        Map<String, Object> objectData = new HashMap<String, Object>();
        objectData.put(KEY_OBJECT_ID, this.getObjectId());
        return objectData;
    }

    /**
     * Delegates to the EditPage invoking it to create a new object of this
     * type. A microtransaction of the EditPage is launched.
     *
     * @param afterCompletionURL the URL to return after completing the
     *        transaction
     * @param afterAbortURL the URL to return after abortion of the transaction
     * @throws StartMicrotranException always. See {@link
     *         #runMicrotranForPage(String, HTTPURL,
     *         HTTPURL, java.util.Map)}.
     */
    protected void actionNew(HTTPURL afterCompletionURL, HTTPURL afterAbortURL)
            throws StartMicrotranException {
        String pageName = this.getNewPageName();
        HTTPURL microCompleteUrl = this.getViewPageURL(this.getObjectId());
        if (afterCompletionURL == null) {
            afterCompletionURL = microCompleteUrl;
        }
        if (afterAbortURL == null) {
            afterAbortURL = microCompleteUrl;
        }
        this.runMicrotranForPage(pageName, afterCompletionURL, afterAbortURL,
                                 _newObjectData());
    }
    
    /**
     * Special subpage action for "new" buttons.
     *
     * @see #actionNew(HTTPURL, HTTPURL)
     * @throws StartMicrotranException always. See {@link
     *         #runMicrotranForPage(String, HTTPURL,
     *         HTTPURL, java.util.Map)}.
     */
    protected void actionNew() throws StartMicrotranException {
        this.actionNew(null, null);
    }
    
    /**
     * This method delegates the call starting a edit subpage transaction
     * <BR>A microtransaction of the EditPage is launched.
     *
     * @param afterCompletionURL the URL to return after completing the
     *        transaction
     * @param afterAbortURL the URL to return after abortion of the transaction
     * @throws FatalErrorException error by TMgr invocation
     * @throws StartMicrotranException always. See {@link
     *         #runMicrotranForPage(String, HTTPURL,
     *         HTTPURL, java.util.Map)}.
     */
    protected void actionEdit(HTTPURL afterCompletionURL, HTTPURL afterAbortURL)
            throws StartMicrotranException, FatalErrorException {
        String pageName = this.getEditPageName();
        HTTPURL microCompleteUrl = this.getViewPageURL(this.getObjectId());
        
        Map<String, Object> objectData = this.currentObjectData();
        
        if (afterCompletionURL == null) {
            afterCompletionURL = microCompleteUrl;
        }
        if (afterAbortURL == null) {
            afterAbortURL = microCompleteUrl;
        }
        objectData.put("isCreatePage", Boolean.FALSE);
        this.runMicrotranForPage(pageName, afterCompletionURL, afterAbortURL,
                                 objectData);
    }
    
     /**
      * Special subpage action for "edit" buttons.
      *
      * @see #actionEdit(HTTPURL, HTTPURL)
      * @throws StartMicrotranException always. See {@link
      *         #runMicrotranForPage(String, HTTPURL,
      *         HTTPURL, java.util.Map)}.
      * @throws FatalErrorException error by TMgr invocation   
      */
    protected void actionEdit() throws StartMicrotranException, 
                                       FatalErrorException {
        this.actionEdit(null, null);
    }
    
    /**
     * This method delegates the call to the called DeletePage. A
     * microtransaction of the DeletePage is launched.
     *
     * @param afterCompletionURL the URL to return after completing the
     *        transaction
     * @param afterAbortURL the URL to return after abortion of the transaction
     * @throws FatalErrorException error by TMgr invocation
     * @throws StartMicrotranException always. See {@link
     *         #runMicrotranForPage(String, HTTPURL,
     *         HTTPURL, java.util.Map)}.
     */
    protected void actionDelete(HTTPURL afterCompletionURL, HTTPURL afterAbortURL)
            throws StartMicrotranException, FatalErrorException {
        String pageName = this.getDeletePageName();
        HTTPURL microCompleteUrl = this.getViewPageURL(this.getObjectId());
        HTTPURL listPageUrl = this.getListPageURL();

        if (afterCompletionURL == null) {
            afterCompletionURL = listPageUrl;
        }
        if (afterAbortURL == null) {
            afterAbortURL = microCompleteUrl;
        }
        this.runMicrotranForPage(pageName, afterCompletionURL, afterAbortURL,
                this.currentObjectData());
    }

    /**
     * Special subpage action for "delete" buttons.
     *
     * @throws StartMicrotranException always. See {@link
     *         #runMicrotranForPage(String, HTTPURL,
     *         HTTPURL, java.util.Map)}.
     * @throws FatalErrorException see actionDelete(URL, URL)
     * @see #actionDelete(HTTPURL, HTTPURL)
     */
    protected void actionDelete() throws StartMicrotranException,
                                       FatalErrorException {
        this.actionDelete(null, null);
    }
    
    /**
     * Add the required buttons (new / edit / delete) to the given form
     * depending on the current user's permissions.
     *
     * @param form the form the buttons will be added to
     */
    protected void addButtonsToForm(Form form) {
        if (this.currentUserHasPermToPerformEdit) {
            form.addElement(this.getNewButtonAsHTML());
            form.addElement(this.getEditButtonAsHTML());
            form.addElement(this.getDeleteButtonAsHTML());
        } 
    }
    
    /**
     * The only two buttons <BR>"New" and <BR>"Edit".
     *
     * @see #addButtonsToForm(Form)
     * @param form the form to add the buttons to
     */
    protected void addNewEditButtonsToForm(Form form) {
        if (this.currentUserHasPermToPerformEdit) {
            form.addElement(this.getNewButtonAsHTML());
            form.addElement(this.getEditButtonAsHTML());
        }
    }
    
    /**
     * Returns the complete form including the three buttons New, Edit and
     * Delete.
     * 
     * @return the HTML form.
     */
    protected String getActionForm() {
        HTTPURL actionURL = this.getURL();
        Form actionForm = new Form(actionURL.toURLString(this._response));
        actionForm.setName("actionForm");
        actionForm.addElement(this.getFormFieldForSubmitAction());
        actionForm.addElement(new Input("HIDDEN", KEY_OBJECT_ID, this.getObjectId()));
        
        this.addButtonsToForm(actionForm);
        return actionForm.toString();
    }
    
    /**
     * The HTML representation of the "New" Button.
     *
     * @return the HTML code for the button
     */
    protected String getNewButtonAsHTML() {
        return this.getSubmitButtonAsHTML(KEY_BUTTON_NEW, this.getLocalizedString(LCL_BUTTON_NEW));
    }
    
    /**
     * The HTML representation of the "Edit" button.
     *
     * @return the HTML code for the button
     */
    protected String getEditButtonAsHTML() {
        return this.getSubmitButtonAsHTML(KEY_BUTTON_EDIT, this.getLocalizedString(LCL_BUTTON_EDIT));
    }
    
    /**
     * The HTML representation of the "Delete" button.
     *
     * @return the HTML code for the button
     */
    protected String getDeleteButtonAsHTML() {
        return this.getSubmitButtonAsHTML(KEY_BUTTON_DELETE, this.getLocalizedString(LCL_BUTTON_DELETE));
    }
    
}
