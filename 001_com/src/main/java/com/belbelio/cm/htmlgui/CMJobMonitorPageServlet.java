package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.htmlgui.HtmlGUIUtils;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.FormPage;
import com.belbelio.libs.jif.cm.CMJobAccessor;
import com.belbelio.libs.jif.cm.JobLogEntry;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPICalendar;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Base class of the job monitor page.
 */
public abstract class CMJobMonitorPageServlet
extends FormPage
{
   protected static final String LCL_JOB_MONITOR_TITLE = "job_monitor_title";
   protected static final String LCL_JOB_MONITOR_SUBTITLE = "job_monitor_subtitle";
   protected static final String LCL_BUTTON_RELOAD = "job_output_button_reload";

   protected static final String KEY_BUTTON_RELOAD = "buttonReload";
   protected static final String KEY_JOB_OUTPUT = "jobOutput";
   protected static final String KEY_LOG_ENTRY = "logEntry";

   protected static final String LCL_NOT_STARTED_YET = "job_not_started_yet";
   protected static final String LCL_NOT_FINISHED_YET = "job_not_finished_yet";

   //////////////////////////////////////////////////////////////////////////////////////
   //           G  E  T    M  E  T  H  O  D  S
   //////////////////////////////////////////////////////////////////////////////////////


   /**
    * Returns the value stored under the given key, providing the header
    * texts of this page.
    */
   protected Object get(String name)
   {

      if (name.equals("headerTitle"))
         return getLocalizedString(LCL_JOB_MONITOR_TITLE);

      if (name.equals("headerSubtitle"))
         return getLocalizedString(LCL_JOB_MONITOR_SUBTITLE,
            new Object[] {getDisplayValue("displayTitle")});

      return super.get(name);
   }

   ///////////////////////////////////////////////////////////////////////////////////////
   //           D A T A B A S E   S T A G E
   ///////////////////////////////////////////////////////////////////////////////////////


   /**
    * Reloads the data sources unless a page action other than the default
    * one was requested.
    *
    * @throws FatalErrorException
    *         if the data could not be fetched.
    */
   protected void initDataSourcesInNormalStage()
   throws FatalErrorException
   {
      // As on the log page, the default action reloads the data; so does the reload button,
      // whose submit action then only renders the page (actionDefaultPage).
      String action = (String) getParameter("pageAction");
      if (action == null || action.equals("defaultPageAction") || isButtonPressed(KEY_BUTTON_RELOAD))
         initDataSourcesInInitialStage();
   }

   /**
    * Fetches the job, the selected (or last) log entry and its output.
    *
    * @throws FatalErrorException
    */
   protected Map retrieveDataSource()
   throws FatalErrorException
   {
      // Only job fields are fetched here. The log entry and its output are fetched separately
      // below.
      List keysForOneObject = Arrays.asList(new String[]
            {
             "name",
             "displayTitle",
             "title",
            });

      try {
         CMJobAccessor cmJobAccessor =
            new CMJobAccessor(
               SystemInfo.getInstance().getXmlapiConfig(),
               getUserInfo().getClient());

         String name = (String) getDataSource().get("name");
         Integer logEntryId =
            (Integer) getDataSource().get("logEntryId");

         Map result = cmJobAccessor.mget(name, keysForOneObject);

         JobLogEntry logEntry;
         // Without a logEntryId the job's last log entry is shown. With one, the page shows the
         // entry chosen on the log page.
         if (logEntryId == null) {
            logEntry = (JobLogEntry) cmJobAccessor.get(name, "lastLogEntry");
         } else {
            logEntry = cmJobAccessor.fetchLogEntry(name, logEntryId);
         }
         // KEY_LOG_ENTRY is stored even when it is null, and the exec getters check for that.
         result.put(KEY_LOG_ENTRY, logEntry);

         // Output is fetched only when there is a log entry. Otherwise KEY_JOB_OUTPUT stays
         // absent.
         if (logEntry != null) {
            result.put(KEY_JOB_OUTPUT, cmJobAccessor.fetchJobOutput(name, logEntry.getId()));
         }


         return result;

      } catch(LocalizableException e) {
         throw new FatalErrorException(e);
      }
   }

   /**
    * This shows the not-started text unless a log entry exists and has a start time.
    */
   protected String getExecStart()
   {
      JobLogEntry logEntry = (JobLogEntry) getDataSource().get(KEY_LOG_ENTRY);
      String result = getLocalizedString(LCL_NOT_STARTED_YET);
      if (logEntry != null) {
         XMLAPICalendar execStart = logEntry.getExecStart();
         if (! execStart.isEmpty()) {
            result = CMJobViewPageServlet.withServerTime(this, execStart);
         }
      }
      return result;
   }


   /**
    * There are three states: the end time once the job has ended, the not-finished text if it has
    * started but not ended, and the not-started text otherwise.
    */
   protected String getExecEnd()
   {
      JobLogEntry logEntry = (JobLogEntry) getDataSource().get(KEY_LOG_ENTRY);
      String result = getLocalizedString(LCL_NOT_STARTED_YET);
      if (logEntry != null) {
         XMLAPICalendar execStart = logEntry.getExecStart();
         XMLAPICalendar execEnd = logEntry.getExecEnd();
         if (! execEnd.isEmpty()) {
            result = CMJobViewPageServlet.withServerTime(this, execEnd);
         } else if (! execStart.isEmpty()) {
            result = getLocalizedString(LCL_NOT_FINISHED_YET);
         }
      }
      return result;
   }


   /**
    * The result text is shown only once the end time is set. Before that, the same texts as in
    * getExecEnd are shown.
    */
   protected String getExecResult()
   {
      JobLogEntry logEntry = (JobLogEntry) getDataSource().get(KEY_LOG_ENTRY);
      String result = getLocalizedString(LCL_NOT_STARTED_YET);
      if (logEntry != null) {
         XMLAPICalendar execStart = logEntry.getExecStart();
         XMLAPICalendar execEnd = logEntry.getExecEnd();
         if (! execEnd.isEmpty()) {
            result = logEntry.getExecResult();
         } else if (! execStart.isEmpty()) {
            result = getLocalizedString(LCL_NOT_FINISHED_YET);
         }
      }
      return result;
   }

   protected String getButtonForReload()
   {
      return HtmlGUIUtils.getSubmitButtonAsHTML
      (KEY_BUTTON_RELOAD, getLocalizedString(LCL_BUTTON_RELOAD));
   }


   protected String getSubmitButtons()
   {
      // The reload button is appended only while reloadShouldBePossible holds.
      return getOkButtonAsHTML()
      + (reloadShouldBePossible() ? getButtonForReload() : "");
   }

   /**
    * Reloads the page if the reload button was pressed, otherwise the
    * submit is handled as usual.
    *
    * @throws FatalErrorException
    *         if the data could not be fetched.
    *
    * @throws RedirectException   may be thrown to indicate that the current
    *                             page is left.
    */
   protected void actionSubmitButton()
   throws FatalErrorException, RedirectException, StartMicrotranException
   {
      // The data of the reload was fetched in initDataSourcesInNormalStage; the reload button
      // re-runs the default page action, which renders it.
      if (isButtonPressed(KEY_BUTTON_RELOAD))
         actionDefaultPage();
      else
         super.actionSubmitButton();
   }


   /**
    * When no logEntryId is given, reload is always offered, because each fetch asks for the last
    * log entry again and may get a newer one. For an entry chosen by id, reload is offered only
    * while its end time is empty.
    */
   protected boolean reloadShouldBePossible()
   {
      Map dataSource = getDataSource();
      Integer logEntryId =
         (Integer)dataSource.get("logEntryId");
      if (logEntryId == null)
         return true;

      JobLogEntry logEntry = (JobLogEntry)dataSource.get(KEY_LOG_ENTRY);
      XMLAPICalendar execEnd = logEntry.getExecEnd();
      return execEnd.isEmpty();
   }


   protected HeaderView getHeaderView()
   {
      HeaderView result = super.getHeaderView();
      // The header manipulator, given the current request URL and 60, is registered only under the
      // same condition as the reload button.
      if (reloadShouldBePossible())
         result.registerHeaderManipulator(
            new CMJobMonitorPageHeaderManipulator(getCurrentRequestURL().toPureString(), 60));
      return result;
   }


   //////////////////////////////////////////////////////////////////////////////////////
   //           S  E  R  V  L  E  T    M  E  T  H  O  D  S
   //////////////////////////////////////////////////////////////////////////////////////

   /**
    * Returns a localized String for this component.
    *
    * @param literal   Identification of a string literal in the appropriate
    *                  language.
    * @return          a localized String for this component.
    */
   public String getLocalizedString(String literal)
   {
      return getLocalizer().getLocalizedString(literal, this);
   }

   /**
    * Returns a localized String for this component.
    * This is a special method of the getLocalizedString-Method.
    * Only when you need to place a special formated argument in a literal
    * you can provide in the second parameter a object representing this object.
    *
    * @param literal   Identification of a string literal in the appropriate
    *                  language.
    * @param args      object of arguments which need to be format to display
    *                  in the localized string
    * @return          a localized String for this component.
    */
   public String getLocalizedString(String literal, Object[] args)
   {
      return getLocalizer().getLocalizedString(literal, args, this);
   }

   /**
    * Returns a localized list of Strings for this component.
    *
    * @param listOfLiterals A list of Strings representing keys for localized
    *                       string.
    * @return an ordered list of localized list with string or a list with the
    *         keys.
    */
   public List getLocalizedList(List listOfLiterals)
   {
      return getLocalizer().getLocalizedList(listOfLiterals, this);
   }

   public List getLocalizedList(List literal, List args)
   {
      return getLocalizer().getLocalizedList(literal, args, this);
   }


} // public abstract class CMJobMonitorPageServlet
