package com.belbelio.libs.htmlgui;

import com.belbelio.cm.htmlgui.CMDeployer;

import java.util.List;
import java.util.Map;

import org.apache.ecs.html.Input;

/**
 * Represents a page that is a part of a microtran
 * 
 * Microtrans are sequences of short actions that are done either as a whole or not at all. 
 * In this context a microtran is a sequence of at least two HTTP requests that modify data. 
 * To ensure that the user doesn't interfere with a running microtran the user has to complete 
 * or abort the microtran. To ensure that a microtran is only completed once all actions that 
 * are needed to complete it have been successfully executed the whole process of entering data 
 * and so on is done "virtually". The user can edit the data as often as he wants. The actual 
 * action is done in its own short process after the user has decided to submit the microtran. 
 * A microtran only succeeds when all its parts succeed.  
 */
public abstract class MicrotranPage extends StatelessPage {
    private static final String LCL_NO_VALID_MICROTRAN_FOUND = "no_valid_microtran_found";
    private static final String LCL_MISSING_MICROTRAN_ID = "missing_microtran_id";
    private static final String LCL_MISSING_MICROTRAN_STEP = "missing_microtran_step";
    private static final String LCL_INVALID_MICROTRAN_STEP = "invalid_microtran_step";
    private static final String LCL_CORRUPT_MICROTRAN_STEP_FORMAT = "corrupt_microtran_step_format";
    
    private Microtran _microtran;
    
    
    protected void initInstanceVariables() throws FatalErrorException {
        _microtran = null;
        super.initInstanceVariables();
    }
    protected void resetInstance() {
        super.resetInstance();
        
        _microtran = null;
    }
    
    /**
     * Initializes the page
     * 
     * Retrieves the microtran and checks that it does not abort because the current step is bad.
     * Also sets the actual URL as the page to redirect to from the next step.
     * 
     */
    protected void initPage() throws FatalErrorException, RedirectException, StartMicrotranException {
        retrieveMicrotran();
        
        String microtranStep = getMicrotranStep();
        if (microtranStep != null) {
            long step;
            
            try { step = Long.parseLong(microtranStep); }
            catch (NumberFormatException exception) {
                throw new FatalErrorException(LCL_CORRUPT_MICROTRAN_STEP_FORMAT, new Object[] { microtranStep });
            }
            
            if (_microtran.isCorrectStep(step)) {
                 
                /* the request URL is not recorded as the current page
                 * when the page action is a submit action
                 */
                String pageAction = (String) getParameter("pageAction");
                if (pageAction == null || !pageAction.equals("submitAction")) {
                    _microtran.setCurrentPageURL(getRequestURL());
                }
                
                super.initPage();
            } else {
                /* ERROR
                 * the current step is not the one the microtran is waiting for 
                 */
                HTTPURL continuationURL = _microtran.getCurrentPageURL();
                _microtran.encodeURL(continuationURL);
                
                throw new FatalErrorException(LCL_INVALID_MICROTRAN_STEP, continuationURL);
            }
        } else {
            /* ERROR
             * current step unknown
             */
            throw new FatalErrorException(LCL_MISSING_MICROTRAN_STEP, new Object[] { getServletPath() });
        }
    }
    
    protected String getMicrotranStep() {
        return (String) getParameter("microtranStep");
    }
    
    protected Object getMicrotranParameter(String key) {
        return getMicrotran().getAttribute(key);
    }
    protected void setMicrotranParameter(String key, Object value) {
        getMicrotran().setAttribute(key, value);
    }
    protected Object removeMicrotranParameter(String key) {
        Object value;
        
        value = getMicrotranParameter(key);
        getMicrotran().removeAttribute(key);
        
        return value;
    }
    
    protected Object get(String key) {
        Object value;
        
        value = getMicrotranParameter(key);
        return value != null ? value : super.get(key);
    }
    protected void set(String key, Object value) {
        setMicrotranParameter(key, value);
    }
    
    protected List getErrorMessages() {
        return _microtran.getErrorMessages();
    }
    protected Map getErrorReferences() {
        return _microtran.getErrorReferences();
    }
    
    /**
     * Dispatches the action
     * 
     * Deletes the errors when a submit action is encountered to allow the page to register new ones that might appear.
     * 
     */
    protected void dispatchAction(String action) throws FatalErrorException, RedirectException, StartMicrotranException {
        if ( action.equals( "submitAction" ) ) {
            _microtran.unregisterErrors();
        }
        super.dispatchAction( action );
    }
    
    /**
     * Returns an URL
     * 
     * During the microtran processing all URLs have to contain a reference to the current microtran.
     * If you need an URL to another page use {@link MicrotranPage#getURLForPage(String, String, boolean)},
     * which can leave out the reference to the microtran.
     * 
     * @param action Sets the action to be performed when clicking this link
     */
    public HTTPURL getURL(String action) {
        HTTPURL url;
        
        url = super.getURL(action);
        _microtran.encodeURL(url);
        
        return url;
    }
    
    /**
     * Returns an URL that references a microtran page
     * 
     * @param pageName The page to reference
     * 
     */
    public HTTPURL getURLForPage(String pageName) {
        return getURLForPage(pageName, true);
    }
    public HTTPURL getURLForPage(String pageName, boolean wantsMicrotranReference) {
        return getURLForPage(pageName, null, wantsMicrotranReference);
    }
    public HTTPURL getURLForPage(String pageName, String pageAction) {
        return getURLForPage(pageName, pageAction, true);
    }
    
    public HTTPURL getURLForPage(String pageName, String pageAction, boolean wantsMicrotranReference) {
        HTTPURL url;
        
        url = super.getURLForPage(pageName, pageAction);
        if (wantsMicrotranReference) {
            _microtran.encodeURL(url);
        }
        
        return url;
    }
    
    /**
     * Appends hidden fields carrying the microtran id and the current microtran step
     * 
     */
    protected String getFormField(String action) {
        Input         inputField;
        String        htmlCode;
        
        htmlCode = super.getFormField(action);
        
        //save the microtran-ID
        inputField = new Input("HIDDEN", "microtranId", _microtran.getId());
        inputField.addAttribute("ID", "microtranId");
        htmlCode += "\n" + inputField.toString();
                
        //save the microtran-step
        inputField= new Input("HIDDEN", "microtranStep", String.valueOf(_microtran.getCurrentStep()));
        htmlCode += "\n" + inputField.toString();
                
        return htmlCode;
    }
    
    protected Microtran getMicrotran() {
        return _microtran;
    }
    protected void setMicrotran(Microtran microtran) {
        _microtran = microtran;
    }
    
    /**
     * Retrieves the referenced microtran from the microtran container
     * 
     */
    protected void retrieveMicrotran() throws FatalErrorException {
        MicrotranContainer      container;
        Microtran               microtran;
        String                  microtranId;
        
        microtranId = (String) getParameter("microtranId");
        if (microtranId != null) {
            container = getMicrotranContainer();
            
            microtran = container.getMicrotran(microtranId);
            if (microtran != null) {
                if (microtran.isValid()) {
                    _microtran = microtran;
                } else {
                    throw new FatalErrorException(LCL_NO_VALID_MICROTRAN_FOUND, microtran.getAfterAbortionURL(), new Object[] { microtranId });
                }
            } else {
                throw new FatalErrorException(LCL_NO_VALID_MICROTRAN_FOUND, new Object[] { microtranId });
            }
        } else {
            throw new FatalErrorException(LCL_MISSING_MICROTRAN_ID, new Object[] { getServletPath() });
        }
    }
    
    /**
     * Sets the error messages and the error references
     * 
     */
    protected void saveNormalError(NormalErrorException exception) {
        _microtran.setErrorMessages(exception.getErrorMessages());
        _microtran.setErrorReferences(exception.getErrorReferences());
    }
    
    protected void redirectToSubPage(String subPage) throws RedirectException {
        redirectToSubPage(subPage, null, null, null);
    }
    
    /**
     * Prepares the microtran for redirecting to a subpage of the actual page
     * 
     * Issues a redirect to the subpage indicated and saves to the microtran where to redirect to 
     * on completion/abortion of the subpage (according to the actions attached to the subpage by
     * its name).
     * 
     * @param subPage The subpage to redirect to
     * @param pageAction The action to perform directly after initializing the subpage
     * @param afterCompletionActionOnParent The action to perform directly after initializing 
     * this page after the subpage-complete action has been executed. 
     * @param afterAbortionActionOnParent The action to perform directly after initializing this 
     * page after the subpage-abort action has been executed.
     * 
     */
    protected void redirectToSubPage(String subPage, String pageAction, String afterCompletionActionOnParent, String afterAbortionActionOnParent) throws RedirectException {
        HTTPURL subPageURL;
        
        subPageURL = getURLForPage(subPage, pageAction);
        
        //register the parent page information in the microtran
        _microtran.progress();
        _microtran.encodeURL(subPageURL);
        _microtran.activateInitialStageForPage(subPage);
        _microtran.addToParentPageHistory(getRequestURL(), afterCompletionActionOnParent, afterAbortionActionOnParent);
        
        throw new RedirectException(subPageURL);
    }
    
    /**
     * Returns to the parent page after a subpage has completed
     * 
     */
    protected final void returnFromSubPage() throws RedirectException {
        HTTPURL     parentURL;
        
        //get the parent page information
        parentURL = _microtran.getAfterCompletionParentPageURL(true);
        
        _microtran.progress();
        _microtran.encodeURL(parentURL);
        
        throw new RedirectException(parentURL);
    }
    protected final void abortSubPage() throws RedirectException {
        HTTPURL     parentURL;
        
        //get the parent page information
        parentURL = _microtran.getAfterAbortionParentPageURL(true);

        _microtran.progress();
        _microtran.encodeURL(parentURL);
        
        throw new RedirectException(parentURL);
    }
    
    protected final void returnFromMicrotran() throws RedirectException {
        HTTPURL           afterCompletionURL;
        MicrotranContainer    container;
        
        afterCompletionURL = _microtran.getAfterCompletionURL();
        
        container = getMicrotranContainer();
        
        if (afterCompletionURL == null) {
            afterCompletionURL = getURLForPage(CMDeployer.getDeployer().getStartPage());
        }
        
        container.finishMicrotran(_microtran);
        
        throw new RedirectException(afterCompletionURL);
    }
    protected final void abortMicrotran() throws RedirectException {
        HTTPURL              afterAbortionURL;
        MicrotranContainer       container;
        
        afterAbortionURL = _microtran.getAfterAbortionURL();
        
        container = getMicrotranContainer();
        
        if (afterAbortionURL == null) {
            afterAbortionURL = getURLForPage(CMDeployer.getDeployer().getStartPage());
        }
        
        container.finishMicrotran(_microtran);
        
        throw new RedirectException(afterAbortionURL);
    }

    protected HeaderView getHeaderView() {
        HeaderView view = new HeaderView();
        installHeaderManipulator(view);
        return view;
    }
}
