package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.jif.cm.CMJobAccessor;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPICalendar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ecs.html.Form;
import org.apache.ecs.html.PRE;

/**
 * This page displays a job document and offers actions on the job such as cancelling
 * or executing it.
 */
public abstract class CMJobViewPageServlet extends CMRTCViewPage {

	/**
	 * The page to display if the user wants to leave the current job.
	 */
	protected static final String PAGE_JOB_LIST = "CMJobListPage.jsp";
	
	/**
	 * The page to display to delete the current job
	 */
	protected static final String PAGE_JOB_DELETE = "CMJobDeletePage.jsp";
	
	/**
	 * The page to display to edit the job
	 */
	protected static final String PAGE_JOB_EDIT = "CMJobEditPage.jsp";
	
	/**
	 * The page to display to cancel the displayed job
	 */
	protected static final String PAGE_JOB_CANCEL = "CMJobCancelPage.jsp";

	/**
	 * The page to display to execute the displayed job immediately
	 */
	protected static final String PAGE_JOB_EXEC = "CMJobExecPage.jsp";

	/**
	 * The page to display the log of the displayed job
	 */
	protected static final String PAGE_JOB_VIEW_LOG = "CMJobLogPage.jsp";

	/**
	 * The page to display the last output of the displayed job
	 */
	protected static final String PAGE_JOB_VIEW_OUTPUT = "CMJobMonitorPage.jsp";
	
	/**
	 * A key for a resource bundle entry
	 */
	protected static final String LCL_HEADER_TITLE_JOB_VIEW = "header_title_job_view";
	
	/**
	 * A key for a resource bundle entry
	 */
	protected static final String LCL_HEADER_SUBTITLE_JOB_VIEW = "header_subtitle_job_view";
	
	/**
	 * A key that identifies the button corresponding to the execute-job action
	 */
	protected static final String KEY_BUTTON_EXEC_JOB = "buttonExecJob"; 
	
	/**
	 * A key that identifies the button corresponding to the cancel-job action
	 */
	protected static final String KEY_BUTTON_CANCEL_JOB = "buttonCancelJob";
	
	/**
	 * The key for the localized label of the execute-job button
	 */
	protected static final String LCL_BUTTON_EXEC_JOB = "button_exec_job";
	
	/**
	 * The key for the localized label of the cancel-job button
	 */
	protected static final String LCL_BUTTON_CANCEL_JOB = "button_cancel_job";
	
	/**
	 * The key for the localized label of the queue position of a job that is currently not
	 * in the queue
	 */
	protected static final String LCL_JOB_IS_NOT_IN_QUEUE = "job_is_not_in_queue";
	
	/**
	 * The key for the localized label of the queue position of a job that is running
	 */
	protected static final String LCL_JOB_RUNNING = "job_running";

	/**
	 * The key for the localized label of the result of the last execution of a job
	 */
	protected static final String LCL_JOB_LAST_EXEC_RESULT = "job_last_exec_result";
	
	/**
	 * The key for the localized label of the user category of jobs
	 */
	public static final String LCL_CATEGORY_USER = "job_category_user";

	/**
	 * The key for the localized label of the system category of jobs
	 */
	public static final String LCL_CATEGORY_SYSTEM = "job_category_system";

	public static final String LCL_BUTTON_VIEW_LOG = "job_view_log";
	public static final String KEY_BUTTON_VIEW_LOG = "viewLog";
	
	public static final String LCL_BUTTON_VIEW_LAST_OUTPUT = "job_view_last_output";
	public final static String KEY_BUTTON_VIEW_LAST_OUTPUT = "viewLastOutput";
	
	/*
	 * A key to identify one of this class's subviews
	 */
	protected static final String VIEW_SCHEDULE = "ScheduleView";
	
	/**
	 * A key for a resource bundle entry
	 */
	protected static final String LCL_JOB_SCHEDULE = "job_schedule";
	
	/**
	 * A key for a resource bundle entry
	 */
	protected static final String LCL_JOB_NO_SCHEDULE = "job_no_schedule";
	
	/**
	 * A key for a resource bundle entry
	 */
	protected static final String LCL_JOB_SERVER_TIME = "job_server_time";
	
	/**
	 * The key for the localized label of the content management name of jobs
	 */
	public static final String  LCL_JOB_NAME = "job_name";
	
	/**
	 * The key for the localized label of the content management title of jobs
	 */
	public static final String LCL_JOB_TITLE = "job_title";
	
	/**
	 * The key for the localized label of the job category which is either <code>user</code> or <code>system</code>.
	 */
	public static final String LCL_JOB_CATEGORY = "job_category";

	/**
	 * The key for the localized label of a comment to the corresponding job
	 */
	public static final String  LCL_JOB_COMMENT = "job_comment";
	
	/**
	 * The key for the localized label of the login of the user executing jobs in this category
	 */
	public static final String  LCL_JOB_EXEC_LOGIN = "job_exec_login";
	
	/**
	 * The key for the localized label of the permission for execution of jobs from this category
	 */
	public static final String  LCL_JOB_EXEC_PERM = "job_exec_put";
	
	/**
	 * The key for the localized label of the boolean flag for queue processing of job documents
	 */
	public static final String  LCL_JOB_IS_ACTIVE = "job_is_active";
	
	/**
	 * The key for the localized label of the local time stamp for end of last execution 
	 */
	public static final String  LCL_JOB_LAST_EXEC_END = "job_last_exec_end";

	/**
	 * The key for the localized label of the local time stamp for start of last execution 
	 */
	public static final String LCL_JOB_LAST_EXEC_START = "job_last_exec_start";
	
	/**
	 * The key for the localized label of the current queue position of the job document. -1 denotes not queued.
	 */
	public static final String LCL_JOB_QUEUE_POS = "job_queue_pos";
	
	/**
	 * The key for the localized label of the corresponding script file
	 */
	public static final String LCL_JOB_SCRIPT = "job_script";

	/**
	 * The key for the localized label of the local time stamp for next execution 
	 */
	public static final String LCL_NEXT_EXEC_START = "job_next_exec_start";

	/**
	 * The key for the localized label of the local time stamp for the end of the current or last execution of a job. 
	 */
	public static final String LCL_JOB_EXEC_END = "job_exec_end";

	/**
	 * The key for the localized label of the local time stamp for the start of the current or last execution of a job. 
	 */
	public static final String LCL_JOB_EXEC_START = "job_exec_start";

	/**
	 * The key for the localized label of the execution result of a job 
	 */
	public static final String LCL_JOB_EXEC_RESULT = "job_exec_result";

	/**
	 * Indicates whether the current user has the permission to execute this job or not.
	 */
	private boolean currentUserHasExecPerm = false;
	
	/**
	 * This method invokes the super method and reinitializes the fields that are specific to this
	 * subclass.
	 */ 
	protected void resetInstance() {
		// Clears the permission so that none from a previous request remains when the instance is
		// reused.
		super.resetInstance();
		this.currentUserHasExecPerm = false;
	}

	/**
	 * Returns the permission required to edit jobs.
	 */
	protected String getEditPermission() {
		return "permissionGlobalRoot";
	}
	
	/**
	 * Obtains various data that is stored in local member variables
	 * @throws FatalErrorException When communication with the content management server fails
	 */
	protected void initDataSources() throws FatalErrorException {
		super.initDataSources();	
		try {
			// Runs after super.initDataSources() because the check reads execPerm and execLogin
			// through get(). A failing server call is turned into a FatalErrorException.
			this.currentUserHasExecPerm = retrieveCurrentUserHasExecPerm();
		} catch (LocalizableException e) {
			throw new FatalErrorException(e);
		}
	}
	
	/**
	 * Invokes the super method and initializes the sub views.
	 * @throws FatalErrorException
	 * @throws StartMicrotranException
	 * @throws RedirectException 
	 */
	protected void actionDefaultPage() throws FatalErrorException, RedirectException, StartMicrotranException {
		super.actionDefaultPage();
		// Sub views are registered after the default page is prepared. Registering the same name
		// twice fails, see initSubViews.
		initSubViews();
	}
	
	protected void addButtonsToForm(Form form) {
		// Depends on "category" being present in dataSource. Only the value "system" counts as a
		// system job.
		if ( isSystemJob() ) {
			/*
			 * System jobs get the reduced button set without the
			 * regular edit buttons.
			 */
			super.addNewEditButtonsToForm( form );
		} else {
			super.addButtonsToForm( form );
		}
		
		/*
		 * If this user is allowed to execute the job then provide two additional
		 * buttons for manipulation of the current job
		 * (1) A button to cancel this job (if it is waiting in the queue)
		 * (2) A button to enforce immediate execution of this job (if it is active and not in the queue)
		 */ 
		if ( currentUserHasExecPerm ) {
			// Position 0 means the job is already running, so cancelling is offered only for jobs
			// still waiting (position above 0).
			if ( getIsQueued() && getQueuePos() != 0 ) {
				form.addElement(getCancelButtonAsHTML());
			}
			// Immediate execution is offered only for active jobs that are neither waiting nor
			// running (negative position).
			if ( !getIsQueued() && getIsActive() ) {
				form.addElement(getExecButtonAsHTML());
			}
		}

		// log and output can be viewed for every job
		form.addElement(getViewLogButtonAsHTML());
		form.addElement(getViewOutputButtonAsHTML());
	}
	
	protected boolean isSystemJob() {
		return this.dataSource.get("category").equals("system");
	}

	protected String getCancelButtonAsHTML() {
		return getSubmitButtonAsHTML(KEY_BUTTON_CANCEL_JOB, getLocalizedString(LCL_BUTTON_CANCEL_JOB));
	}

	protected String getExecButtonAsHTML() {
		return getSubmitButtonAsHTML(KEY_BUTTON_EXEC_JOB, getLocalizedString(LCL_BUTTON_EXEC_JOB));
	}
	
	protected String getViewLogButtonAsHTML() {
		return getSubmitButtonAsHTML(KEY_BUTTON_VIEW_LOG, getLocalizedString(LCL_BUTTON_VIEW_LOG));
	}

	protected String getViewOutputButtonAsHTML() {
		return getSubmitButtonAsHTML(KEY_BUTTON_VIEW_LAST_OUTPUT, getLocalizedString(LCL_BUTTON_VIEW_LAST_OUTPUT));
	}

	/**
	 * Returns whether the job is in the XMLAPI working queue (running jobs included).
	 * @return true if the queue position is not negative
	 */
	private boolean getIsQueued() {
		// A position of 0 (running) also counts as queued.
		return getQueuePos() >= 0;
	}

	/**
	 * Returns the job's current position in the XMLAPI working queue
	 * @return the current position in the queue
	 */
	private int getQueuePos() {
		// queuePos must be an Integer in the fetched data; -1 denotes a job that is not queued.
		return ((Integer) get("queuePos")).intValue();
	}

	/**
	 * Returns whether the job is active.
	 * @return the job's active flag
	 */
	private boolean getIsActive() {
		return ((Boolean) get("isActive")).booleanValue();
	}
	
	/**
	 * Returns the localized label for the queue position of this job. If the job
	 * is not in the queue, the label for this case is returned.
	 * @return which label to display for the job's queue position
	 */
	protected String getQueuePosDisplayValue() {
		int queuePos = getQueuePos();
		// A positive value is shown as the plain number, 0 as "running", and a negative value as
		// "not in queue".
		if ( queuePos > 0 ) {
			return ((Integer) get( "queuePos" ) ).toString();
		}
		if ( queuePos == 0 ) {
			return getLocalizedString(LCL_JOB_RUNNING);
		}
		
		// queue position < 0: the job is currently not in the queue
		return getLocalizedString(LCL_JOB_IS_NOT_IN_QUEUE);
	}
		
	/**
	 * Requests the specified values from the current job document.
	 * The script is fetched additionally for jobs that are not system jobs.
	 */
	protected Map getValues(List attributes) throws FatalErrorException {
		CMJobAccessor cma = new CMJobAccessor(
			// XMLAPI config obtained from system
			SystemInfo.getInstance().getXmlapiConfig(),
			getUserInfo().getClient()
		);
		try {
			Map result = cma.mget(getObjectId(), attributes);	
			// System jobs never get a "script" entry. For other jobs the script is fetched by the
			// job's name in a second request.
			if (!result.get("category").equals("system"))
				result.put( "script", fetchScript((String)result.get("name")));
			return result;
		} catch (LocalizableException exception) {
			throw new FatalErrorException(exception);
		}
	}
	
	/**
	 * Obtains the script of the specified job document.
	 * @param id identifies the job document whose script is required
	 * @return the script of the job
	 * @throws FatalErrorException if a FatalError occurs at CM server side
	 */
	protected String fetchScript( String id ) throws FatalErrorException {
		CMJobAccessor cma = new CMJobAccessor(
			// XMLAPI config obtained from system
			SystemInfo.getInstance().getXmlapiConfig(),
			getUserInfo().getClient()
		);

		try {
			return (String) cma.get( id, "script" );	
		} catch (LocalizableException exception) {
			throw new FatalErrorException(exception);
		}
	}

	/**
	 * A list of field names that are to be displayed
	 */
	protected List getFetchKeys() {
		// Copied into a Vector because the list from Arrays.asList cannot grow, and subclasses may
		// need to add keys. The category, queuePos, isActive, execPerm, execLogin and schedule
		// keys are read elsewhere on this page, so removing one breaks it.
		Vector fetchKeys = new Vector(
			Arrays.asList( new String[] {
				"name", "category", "title", "displayTitle", "comment",
				"execLogin", "execPerm", "isActive",
				"lastExecEnd", "lastExecStart", "lastExecResult",
				"nextExecStart", "queuePos",
				"schedule"
			} )
		);
		return fetchKeys;
	}
	
	/**
	 * This method is overridden in order to add special labels for this view implementation
	 */
	protected Object get( String key ) {
		
		// nav tab
		if (key.equals("selectedLocalNavigationTabView")) {
			// Keeps the job list tab highlighted while a single job is shown.
			return "viewTabJobList"; 
		}
		
		// page header
		if (key.equals("headerSubtitle")) {
			// as subtitle the object's display title is used
			return getLocalizedString(LCL_HEADER_SUBTITLE_JOB_VIEW, 
					new String[] { getDisplayValue("displayTitle") });
		}
		if (key.equals("headerTitle")) {
			return getLocalizedString(LCL_HEADER_TITLE_JOB_VIEW);
		}
		
		// default behaviour
		return super.get(key);
	}
	
	/**
	 * Returns an HTML representation of a script 
	 * @param script as text
	 * @return a PRE tag enclosing the script
	 */
	protected Object getScript(String script) {
		PRE pre = new PRE(script);
		return pre.toString();
	}
	
	protected String getEditPageName() {
		return PAGE_JOB_EDIT;
	}
	
	protected String getDeletePageName() {
		return PAGE_JOB_DELETE;
	}
	
	protected String getListPageName() {
		return PAGE_JOB_LIST;
	}
	
	/**
	 * @return the name of the JSP page that allows to cancel this job
	 */
	protected String getCancelPageName() {
		return PAGE_JOB_CANCEL;
	}
	
	/**
	 * @return the name of the JSP page that allows to execute this job
	 */
	protected String getExecPageName() {
		return PAGE_JOB_EXEC;
	}

	/**
	 * Retrieves whether or not the current user has permission execute and cancel this job.
	 * The user is eligible to do so iff it has the permission denoted by the entry execPerm 
	 * or it's login name is the entry to execute jobs of this category. This method is called by
	 * <code>initDataSources</code>
	 * @return if the current user has permission execute and cancel this job
	 * @throws LocalizableException
	 */
	private boolean retrieveCurrentUserHasExecPerm() throws LocalizableException {
		
		UserInfo userInfo = getUserInfo();
		String login = userInfo.getLogin();
		
		CMUserProxyAccessor cma = new CMUserProxyAccessor(SystemInfo.getInstance().getXmlapiConfig(), userInfo.getClient());
		
		// The global permission to check is the one named by the job's own execPerm entry.
		boolean hasExecPerm = cma.hasGlobalPermission(login, (String)get("execPerm"));
		
		// not sufficient: check for login to execute this job
		if (!hasExecPerm) {
			String execLogin = (String)get("execLogin");
			// The fallback grants permission only if the login equals execLogin exactly; a null
			// execLogin yields false.
			hasExecPerm = login.equals(execLogin);
		}
		
		return hasExecPerm;
	
	}
	
	/**
	 * This method is invoked when SUBMIT is pressed.
	 * The job specific buttons (cancel, execute, view log, view last output) are handled
	 * here, all other buttons by <code>super.actionSubmitButton()</code>.
	 * @throws FatalErrorException
	 * @throws StartMicrotranException
	 * @throws RedirectException
	 */
	protected void actionSubmitButton() throws FatalErrorException, RedirectException, StartMicrotranException {
		// The first pressed button in this order wins. Any other button is left to the superclass.
		if ( isButtonPressed(KEY_BUTTON_CANCEL_JOB) ) {
			actionCancelJob();
		}
		else if ( isButtonPressed(KEY_BUTTON_EXEC_JOB) ) {
			actionExecJob();
		}
		else if ( isButtonPressed(KEY_BUTTON_VIEW_LOG) ) {
			actionViewLog();
		}
		else if ( isButtonPressed(KEY_BUTTON_VIEW_LAST_OUTPUT) ) {
			actionViewOutput();
		}
		else {
			super.actionSubmitButton();
		}
	}

	/**
	 * Starts a microtran for the cancel page of the current job. 
	 * @throws StartMicrotranException
	 * @throws FatalErrorException
	 */
	private void actionCancelJob() throws StartMicrotranException, FatalErrorException {
				
		String cancelPageName = getCancelPageName();
        // The same view URL is passed for both URL arguments, so control comes back to this job's
        // view.
        HTTPURL viewPageURL = getViewPageURL(getObjectId());

        Map objectData = currentObjectData();
        runMicrotranForPage(cancelPageName, viewPageURL, viewPageURL, objectData);
	}
	
	/**
	 * Starts a microtran for the execution page of the current job.
	 * @throws StartMicrotranException
	 * @throws FatalErrorException
	 */
	private void actionExecJob() throws StartMicrotranException, FatalErrorException {
				
		String execPageName = getExecPageName();
        HTTPURL viewPageURL = getViewPageURL(getObjectId());
        
        Map objectData = currentObjectData();
        runMicrotranForPage(execPageName, viewPageURL, viewPageURL, objectData);
	}

	/**
	 * Displays the execution log of the current job using CMJobLogPage.jsp. 
	 * @throws StartMicrotranException
	 */
	private void actionViewLog() throws StartMicrotranException {
				
        String viewLogPageName = PAGE_JOB_VIEW_LOG;
        HTTPURL viewPageURL = getViewPageURL(getObjectId());

    	// The log page gets a new data source holding only the job's name, set from the object ID,
    	// rather than the full object data used by cancel and exec.
    	Map ds = new HashMap();

		ds.put( "name", getObjectId());
        Map attributes = new HashMap();
        attributes.put("dataSource", ds);
        runMicrotranForPage(viewLogPageName, viewPageURL, viewPageURL, attributes);
	}

	/**
	 * Displays the last output of the current job using CMJobMonitorPage.jsp. 
	 * @throws StartMicrotranException
	 */
	private void actionViewOutput() throws StartMicrotranException {
				
        String viewLogPageName = PAGE_JOB_VIEW_OUTPUT;
        HTTPURL viewPageURL = getViewPageURL(getObjectId());

    	// Same attribute layout as the log page; only the target page differs.
    	Map ds = new HashMap();

		ds.put( "name", getObjectId());
        Map attributes = new HashMap();
        attributes.put("dataSource", ds);
        runMicrotranForPage(viewLogPageName, viewPageURL, viewPageURL, attributes);
	}


	/**
	 * @return if the current job document defines a schedule
	 */
	protected boolean hasSchedule() {
		// A null schedule means the job has no schedule.
		return get("schedule") != null;
	}
	
	/**
	 * Initializes the sub views that are required by this jsp view implementation. This method
	 * should be invoked from <code>actionDefaultPage</code> to prepare all sub views before the
	 * content of the page is displayed. The schedule view is initialized and registered.
	 */
	protected void initSubViews() { 
		// The key "schedule" must match the fetched field, because the sub view reads its value
		// from the top-level view under this key.
		CMJobScheduleView scheduleView = new CMJobScheduleView("schedule");
		try  {
			registerSubView(scheduleView, VIEW_SCHEDULE);
		}
		catch (NameAlreadyUsedException exception) {
			// Rethrown unchecked because the caller does not declare NameAlreadyUsedException.
			throw new RuntimeException(exception.toString());
		}
	}

	/**
	 * @return the localized label of the job's category
	 */
	public String getDisplayValueForCategory() {
		// category
		String value = (String)dataSource.get("category");
		// Every category other than "user" is shown with the system label.
		if (value.equals("user"))
			return getLocalizedString(LCL_CATEGORY_USER);
		return getLocalizedString(LCL_CATEGORY_SYSTEM);
	}

	public String withServerTime(XMLAPICalendar cal) {
		return withServerTime(this, cal);
	}

	public static String withServerTime(StatelessPage page, XMLAPICalendar cal) {
		// Returns an empty string for a null or empty calendar; otherwise returns the
		// user-formatted time followed by the server-formatted time in parentheses.
		if ( cal == null || cal.isEmpty() ) {
			return "";
		}
		else {
			return cal.getUserConfigFormatted()
			  + " ("
			  + page.getLocalizedString(LCL_JOB_SERVER_TIME)
			  + ": " + cal.getSystemConfigFormatted() + ")";
		}
	}

	////////////////////// forwarding to Localizer ///////////////////////

	public String getLocalizedString(String key) {
		// Passes this page as context for resolving the key.
		return getLocalizer().getLocalizedString(key, this);
	}
	
	public String getLocalizedString(String key, Object[] params) {
		return getLocalizer().getLocalizedString(key, params, this);
	}

	public java.util.List getLocalizedList(List keyList) {
		return getLocalizer().getLocalizedList(keyList, this);
	}
	
	public java.util.List getLocalizedList(List keyList, List paramsList) {
		return getLocalizer().getLocalizedList(keyList, paramsList, this);
	}

}
