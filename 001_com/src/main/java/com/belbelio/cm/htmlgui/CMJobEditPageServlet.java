/*
 * Edit page for a job, used both to create a job and to change an existing one. The initial stage
 * fetches the job's attributes, the list of global permissions and, for non-system jobs, the
 * script. The edit field keys then decide which field view each attribute gets. Buttons inside
 * subviews either send the user to a sub page, for user selection or the schedule entry editor,
 * whose return action comes back through dispatchAction, or change the schedule in the data source
 * in place. Saving goes through CMJobAccessor.set and creating through CMJobAccessor.create.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.views.BooleanEditFieldView;
import com.belbelio.libs.htmlgui.views.BrowseSelectEditFieldView;
import com.belbelio.libs.htmlgui.views.EditFieldView;
import com.belbelio.libs.htmlgui.views.EditPage;
import com.belbelio.libs.htmlgui.views.PopupEditFieldView;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.cm.CMJobAccessor;
import com.belbelio.libs.jif.cm.JobSchedule;
import com.belbelio.libs.jif.cm.JobScheduleEntry;
import com.belbelio.libs.util.History;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CMJobEditPageServlet
    extends EditPage {
  protected static final String PAGE_JOB_VIEW =
      "CMJobViewPage.jsp";
  protected static final String LCL_HEADER_TITLE_JOB_EDIT =
      "header_title_job_edit";
  protected static final String LCL_HEADER_TITLE_JOB_NEW =
      "header_title_job_new";
  protected static final String LCL_HEADER_SUBTITLE_JOB_EDIT =
      "header_subtitle_job_edit";
  protected static final String LCL_HEADER_SUBTITLE_JOB_NEW =
      "header_subtitle_job_new";
  protected static final String PAGE_USER_SELECT =
      "CMUserProxySelectPage.jsp";
  /**
   * These are the action names handed to redirectToSubPage as return actions and matched in
   * dispatchAction when the sub page returns. The not-edited action is passed only when a new
   * entry was added.
   */
  protected static final String PAGE_ACTION_SELECT_USER =
      "actionSelectUser";
  protected static final String PAGE_EDIT_SCHEDULE_ENTRY =
      "CMJobScheduleEntryEditPage.jsp";
  protected static final String PAGE_ACTION_EDIT_SCHEDULE_ENTRY =
      "actionEditScheduleEntry";
  protected static final String PAGE_ACTION_SCHEDULE_ENTRY_NOT_EDITED =
      "actionScheduleEntryNotEdited";
  protected static final String PAGE_ACTION_SCHEDULE_ENTRY_EDITED =
      "actionScheduleEntryEdited";

  protected static final String LCL_JOB_SCHEDULE = "job_schedule";
  public    static final String LCL_JOB_NO_SCHEDULE = "job_no_schedule";

  /**
   * Top-level view key where fetchAllGlobalPermissions stores the permission names that the
   * execPerm popup offers.
   */
  private static final String KEY_ALL_GLOBAL_PERMISSIONS =
      "allGlobalPermissions";

  protected static final int SIZE_FOR_TEXT_FIELDS = 50;
  protected static final int MAX_LENGTH_FOR_TEXT_FIELDS = 250;

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void resetInstance() {
    // Runs the base reset first and then turns on the check for changes made by others, so the
    // reset cannot switch it off again.
    super.resetInstance();
    setWantCheckIfObjectWasChangedByOthers(true);
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected Map getValues(List attributeList)
      throws FatalErrorException {
    // Reads the given attributes of the current job with one mget call; a LocalizableException
    // becomes a FatalErrorException.
    CMSystemInfo sysInfo = getSystemInfo();
    CMJobAccessor acc =
        new CMJobAccessor(sysInfo.getXmlapiConfig(), sysInfo.getClient());
    try {
      return acc.mget(getObjectId(), attributeList);
    }
    catch (LocalizableException exc) {
      throw new FatalErrorException(exc);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected List getFetchKeys() {
    // Attributes read for display. category and displayTitle get no field view, but they feed
    // isSystemJob and the subtitle. script is not listed here; the initial stage fetches it
    // separately.
    return new Vector(Arrays.asList(
        new String[]{"name", "category", "title", "displayTitle",
        "comment", "execLogin", "execPerm", "isActive", "schedule"}));
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected List getStoreKeys() {
    // Store keys. Unlike the fetch keys, they include script and leave out name, category and
    // displayTitle.
    return new Vector(Arrays.asList(
        new String[]{"title", "comment", "execLogin", "execPerm",
        "isActive", "schedule", "script"}));
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected List getCreateKeys() {
    // Copies the store keys into a LinkedList and adds name, since a new job needs a name while an
    // existing job shows its name read-only.
    List keys = new LinkedList(getStoreKeys());
    keys.add("name");
    return keys;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected String fetchScript(String jobName)
      throws FatalErrorException {
    // Reads only the script attribute of the named job. The initial stage calls it for non-system
    // jobs.
    CMSystemInfo sysInfo = getSystemInfo();
    CMJobAccessor acc =
        new CMJobAccessor(sysInfo.getXmlapiConfig(), sysInfo.getClient());
    try {
      return (String) acc.get(jobName, "script");
    }
    catch (LocalizableException exc) {
      throw new FatalErrorException(exc);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected boolean isSystemJob() {
    // A job is a system job when its category is exactly "system". This reads the data source, so
    // it only gives a meaningful answer once category is in it.
    return getDataSource().get("category").equals("system");
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected String getViewPageName() {
    return PAGE_JOB_VIEW;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void storeObjectFromDataSource(Map dataSource)
      throws LocalizableException {
    // Before saving, records a non-null, non-empty execLogin in the session's user selection
    // history, the same History the execLogin browse field is given. The whole data source is then
    // passed to set for the current job.
    History history =
        CMHistories.getUserSelectionHistory(this);
    Object login = dataSource.get("execLogin");
    if ((login != null) && (!login.equals(""))) {
      history.add(login);
    }
    CMSystemInfo sysInfo = getSystemInfo();
    CMJobAccessor acc = new CMJobAccessor(sysInfo.getXmlapiConfig(), sysInfo.getClient());
    acc.set(getObjectId(), dataSource);
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected String createNewObjectFromDataSource(Map dataSource)
      throws LocalizableException {
    // Creates the job from the data source and returns the "name" entry of the accessor's result,
    // cast to String.
    CMSystemInfo sysInfo = getSystemInfo();
    CMJobAccessor acc = new CMJobAccessor(sysInfo.getXmlapiConfig(), sysInfo.getClient());
    Map result = acc.create(dataSource);
    return (String) result.get("name");
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected List getEditFieldKeys() {
    // Starts from the fetch keys and appends script only for non-system jobs. For example, a job
    // with category "user" gets a script text area, while a "system" job gets none.
    List keys = getFetchKeys();
    if (!isSystemJob()) {
      keys = new LinkedList(keys);
      keys.add("script");
    }
    return keys;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void registerEditFieldViewForKey(String key) {
    // Chooses one field view per key. category and displayTitle get none; script gets a text area
    // from the system info; schedule gets the schedule editor; name gets a text field that is
    // read-only unless creating; execLogin gets a browse field tied to the user selection history;
    // isActive gets a boolean field; execPerm gets a popup; any other key gets a plain text field.
    try {
      if (key.equals("category") || key.equals("displayTitle")) {
        // skip
      }
      else if (key.equals("script")) {
        registerSubView(
            getSystemInfo().createTextAreaEditFieldView(key),
            key);
      }
      else if (key.equals("schedule")) {
        registerSubView(new CMJobScheduleEditView(key), key);
      }
      else if (key.equals("name")) {
        EditFieldView view = new TextEditFieldView(key);
        if (!getIsCreatePage()) {
          view.setIsReadOnly();
        }
        registerSubView(view, key);
      }
      else if (key.equals("execLogin")) {
        BrowseSelectEditFieldView view =
            new BrowseSelectEditFieldView("execLogin");
        History history = CMHistories.getUserSelectionHistory(this);
        view.setHistory(history);
        registerSubView(view, key);
      }
      else if (key.equals("isActive")) {
        registerSubView(new BooleanEditFieldView(key), key);
      }
      else if (key.equals("execPerm")) {
        // The values come from the top-level view, so fetchAllGlobalPermissions must have run
        // before this. The popup shows their localized forms and allows no selection.
        List values = (List) getFromTopLevelView(KEY_ALL_GLOBAL_PERMISSIONS);
        PopupEditFieldView execPerm =
            new PopupEditFieldView(
                "execPerm", values, getLocalizedList(values));
        execPerm.setIsNullAllowed(true);
        registerSubView(execPerm, key);
      }
      else {
        registerSubView(new TextEditFieldView(key), key);
      }
    } catch (NameAlreadyUsedException exc) {
      // A duplicate registration is turned into an unchecked exception, since this method declares
      // none.
      throw new RuntimeException(exc.toString());
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected Object get(String key) {
    // Header title and subtitle differ between creating and editing. The edit subtitle inserts the
    // display title; the create subtitle takes no argument.
    if (key.equals("headerTitle")) {
      if (!getIsCreatePage()) {
        return getLocalizedString(LCL_HEADER_TITLE_JOB_EDIT);
      } else {
        return getLocalizedString(LCL_HEADER_TITLE_JOB_NEW);
      }
    } else if (key.equals("headerSubtitle")) {
      if (!getIsCreatePage()) {
        return getLocalizedString(LCL_HEADER_SUBTITLE_JOB_EDIT, new String[]{
            getDisplayValue("displayTitle")});
      } else {
        return getLocalizedString(LCL_HEADER_SUBTITLE_JOB_NEW);
      }
    } else {
      return super.get(key);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void handleButtonOfSubview(String buttonName)
      throws NormalErrorException, FatalErrorException,
      RedirectException, StartMicrotranException {
    // Checked in this order: a name ending in button_browse comes first, then substring matches
    // for the delete, edit and add entry buttons and create schedule; any other name goes to the
    // base page.
    if (buttonName.endsWith("button_browse")) {
      // 'execLogin' button
      actionBrowse();
    }
    else if (buttonName.indexOf("buttonDeleteScheduleEntry") != -1) {
      actionDeleteScheduleEntry(buttonName);
    }
    else if (buttonName.indexOf("buttonEditScheduleEntry") != -1) {
      actionEditScheduleEntry(buttonName);
    }
    else if (buttonName.indexOf("buttonAddScheduleEntry") != -1) {
      actionAddScheduleEntry();
    }
    else if (buttonName.indexOf("buttonCreateSchedule") != -1) {
      actionCreateSchedule();
    }
    else {
      super.handleButtonOfSubview(buttonName);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void actionBrowse()
      throws RedirectException {
    try {
      // Copies the submitted form into the data source before leaving, so unsaved input is kept.
      // The microtran attributes ask the selection page for users only and clear any earlier
      // search string, and actionSelectUser is named as the return action.
      Microtran microtran = getMicrotran();
      updateDataSourceFromRequest();
      microtran.setAttribute("wantsUserSelection", Boolean.TRUE);
      microtran.setAttribute("wantsGroupSelection", Boolean.FALSE);
      microtran.removeAttribute("searchString");
      redirectToSubPage(PAGE_USER_SELECT, null, PAGE_ACTION_SELECT_USER, null);
    }
    catch (NormalErrorException exc) {
      redirectToNormalError(exc);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void actionSelectUser()
      throws RedirectException {
    // Runs on return from user selection. It takes the selected login from the microtran and
    // removes it so a later selection starts empty, stores it as execLogin, then redirects to this
    // page's URL to show it.
    Map dataSource = getDataSource();
    Microtran microtran = getMicrotran();
    String selectedUserLogin =
        (String) microtran.getAttribute("selectedObjectId");
    microtran.removeAttribute("selectedObjectId");
    dataSource.put("execLogin", selectedUserLogin);
    throw new RedirectException(getURL());
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  private JobScheduleEntry defaultScheduleEntry() {
    // A new entry starts at minute 0 of hour 0, with the other four constructor arguments null.
    int[] minutes = new int[] {0};
    int[] hours = new int[] {0};
    return new JobScheduleEntry(minutes, hours, null, null, null, null);
  }
////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void actionAddScheduleEntry()
      throws RedirectException {
    // Saves the form, appends a default entry to the current schedule and remembers its index;
    // with two entries, for example, the new one gets index 2. The entry editor is opened with
    // both return actions, so leaving it unedited removes this tentative entry.
    try {
      updateDataSourceFromRequest();
      Map dataSource = getDataSource();
      JobSchedule sch = (JobSchedule) get("schedule");
      sch.addEntry(defaultScheduleEntry());
      int index = sch.size() - 1;
      dataSource.put("scheduleIndex", new Integer(index));
      redirectToSubPage(PAGE_EDIT_SCHEDULE_ENTRY, null,
          PAGE_ACTION_SCHEDULE_ENTRY_EDITED,
          PAGE_ACTION_SCHEDULE_ENTRY_NOT_EDITED);
    }
    catch (NormalErrorException exc) {
      redirectToNormalError(exc);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void actionCreateSchedule()
      throws RedirectException {
    try {
      updateDataSourceFromRequest();
      // Puts an empty schedule into the data source, then adds its first entry through
      // actionAddScheduleEntry, which expects a schedule to be present.
      JobSchedule sch = new JobSchedule();
      getDataSource().put("schedule", sch);
      actionAddScheduleEntry();
    }
    catch (NormalErrorException exc) {
      redirectToNormalError(exc);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void actionDeleteScheduleEntry(String buttonName)
      throws FatalErrorException, RedirectException, StartMicrotranException {
    // The entry index is the trailing number of the button name, so a name ending in 3 removes
    // entry 3. Removing the last entry drops the schedule key altogether, leaving the job with no
    // schedule.
    try {
      updateDataSourceFromRequest();
      int index = extractTrailingNumber(buttonName);
      JobSchedule sch = (JobSchedule) get("schedule");
      sch.removeEntry(index);
      if (sch.size() == 0) {
        getDataSource().remove("schedule");
      }
      actionDefaultPage();
    }
    catch (NormalErrorException exc) {
      redirectToNormalError(exc);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void actionEditScheduleEntry(String buttonName)
      throws RedirectException {
    try {
      // Stores the index of the chosen entry for the entry editor. The editor opens with no
      // not-edited action, unlike for a newly added entry.
      updateDataSourceFromRequest();
      Map dataSource = getDataSource();
      int index = extractTrailingNumber(buttonName);
      dataSource.put("scheduleIndex", new Integer(index));
      redirectToSubPage(PAGE_EDIT_SCHEDULE_ENTRY, null,
          PAGE_ACTION_SCHEDULE_ENTRY_EDITED, null);
    }
    catch (NormalErrorException exc) {
      redirectToNormalError(exc);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void actionTentativeScheduleEntryNotEdited()
      throws FatalErrorException, RedirectException,
      StartMicrotranException {
    // Return action for an added entry left unedited. It removes the entry at the stored
    // scheduleIndex and drops a schedule that is now empty, such as one just made by
    // actionCreateSchedule. It then clears the index before showing the page again.
    Map dataSource = getDataSource();
    int index = ((Integer) dataSource.get("scheduleIndex")).intValue();
    JobSchedule sch = (JobSchedule) dataSource.get("schedule");
    sch.removeEntry(index);
    if (sch.size() == 0) {
      getDataSource().remove("schedule");
    }
    dataSource.remove("scheduleIndex");
    actionDefaultPage();
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void actionScheduleEntryEdited()
      throws FatalErrorException, RedirectException,
      StartMicrotranException {
    // Keeps the edited entry and only clears the stored index before showing the page.
    Map dataSource = getDataSource();
    dataSource.remove("scheduleIndex");
    actionDefaultPage();
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void dispatchAction(String action)
      throws FatalErrorException, RedirectException,
      StartMicrotranException {
    // Handles the three return actions of this page's sub pages; any other action goes to the base
    // page.
    if (action.equals(PAGE_ACTION_SELECT_USER)) {
      actionSelectUser();
    }
    else if (action.equals(PAGE_ACTION_SCHEDULE_ENTRY_EDITED)) {
      actionScheduleEntryEdited();
    }
    else if (action.equals(PAGE_ACTION_SCHEDULE_ENTRY_NOT_EDITED)) {
      actionTentativeScheduleEntryNotEdited();
    }
    else {
      super.dispatchAction(action);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void initDataSourcesInInitialStage()
      throws FatalErrorException {
    // The base stage runs first; isSystemJob and fetchScript then read category and name from the
    // data source. Permissions are fetched for create and edit pages alike. A new job gets
    // defaults and no script fetch.
    super.initDataSourcesInInitialStage();
    fetchAllGlobalPermissions();
    if (getIsCreatePage()) {
      initForCreation();
    }
    if (!getIsCreatePage()) {
      if (!isSystemJob()) {
        Map dataSource = getDataSource();
        dataSource.put("script",
            fetchScript((String) dataSource.get("name")));
      }
    }
  }

//////////////////////////////////////////////////////////////////////////////

  private void fetchAllGlobalPermissions()
      throws FatalErrorException {
    // Reads the elements under userManagement.globalPermissions from the system configuration and
    // stores their values for the execPerm popup. A read failure becomes a FatalErrorException.
    CMSystemInfo sysInfo = getSystemInfo();
    SystemConfigAccessor systemConfigAccessor =
        new SystemConfigAccessor(sysInfo.getXmlapiConfig(), sysInfo.getClient());
    try {
      XmlConfig config =
          systemConfigAccessor.getElements("userManagement.globalPermissions");
      setToTopLevelView(
          KEY_ALL_GLOBAL_PERMISSIONS, config.getValues());
    }
    catch (LocalizableException e) {
      throw new FatalErrorException(e);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  private void initForCreation() {
    // New jobs start active and in category "user", which makes isSystemJob false and gives them a
    // script field.
    Map dataSource = getDataSource();
    dataSource.put("isActive", Boolean.TRUE);
    dataSource.put("category", "user");
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  protected Map cloneDataSource(Map dataSource) {
    // Copies the map key by key. JobSchedule values are cloned because the schedule actions change
    // a schedule in place; all other values are shared between the original and the copy.
    HashMap copy = new HashMap();
    Iterator i = dataSource.keySet().iterator();
    while (i.hasNext()) {
      Object key = i.next();
      Object value = dataSource.get(key);
      if ((value != null) && (value instanceof JobSchedule)) {
        value = ((JobSchedule) value).clone();
      }
      copy.put(key, value);
    }
    return copy;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  public String getLocalizedString(String key) {
    // Forwards to the localizer with this page as context, like the other three localization
    // methods.
    return getLocalizer().getLocalizedString(key, this);
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  public String getLocalizedString(String key, Object[] args) {
    return getLocalizer().getLocalizedString(key, args, this);
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  public List getLocalizedList(List keys) {
    return getLocalizer().getLocalizedList(keys, this);
  }

////////////////////////////////////////////////////////////////////////////////////////////////////

  public List getLocalizedList(List keys, List argLists) {
    return getLocalizer().getLocalizedList(keys, argLists, this);
  }

}
