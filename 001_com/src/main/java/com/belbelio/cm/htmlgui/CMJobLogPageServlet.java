package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HtmlGUIUtils;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.FormPage;
import com.belbelio.libs.jif.cm.CMJobAccessor;
import com.belbelio.libs.jif.cm.JobLog;
import com.belbelio.libs.jif.cm.JobLogEntry;
import com.belbelio.libs.util.LocalizableException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base class of the job log page.
 */
public abstract class CMJobLogPageServlet
extends FormPage
{
   protected static final String LCL_JOB_LOG_TITLE      = "job_log_title";
   protected static final String LCL_JOB_LOG_SUBTITLE      = "job_log_subtitle";
   protected static final String LCL_BUTTON_VIEW_OUTPUT = "job_view_output";
   protected static final String KEY_BUTTON_VIEW_OUTPUT = "buttonViewOutput";

   //////////////////////////////////////////////////////////////////////////////////////
   //           G  E  T    M  E  T  H  O  D  S
   //////////////////////////////////////////////////////////////////////////////////////


   /**
    * Returns the value stored under the given key, providing the header
    * texts of this page.
    */
   protected Object get(String name)
   {

      // The subtitle is formatted with a single argument, the displayTitle fetched by
      // retrieveDataSource.
      if (name.equals("headerTitle"))
         return getLocalizedString(LCL_JOB_LOG_TITLE);

      if (name.equals("headerSubtitle"))
         return getLocalizedString(LCL_JOB_LOG_SUBTITLE,
            new Object[] {getDisplayValue("displayTitle")});

      return super.get(name);
   }


   //////////////////////////////////////////////////////////////////////////////////////
   //           I  N  I  T  I  A  L      S  T  A  G  E
   //////////////////////////////////////////////////////////////////////////////////////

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
      String action = (String) getParameter("pageAction");
      // Data is reloaded only when no page action or the default action is requested. For other
      // actions the previously fetched logEntries stay in place, so the buttons listed by
      // getSubmitButtonNames still match the entries they were rendered for.
      if (action == null || action.equals("defaultPageAction"))
         initDataSourcesInInitialStage();
   }

   /**
    * @return The Map of the object data
    * @throws FatalErrorException
    */
   protected Map retrieveDataSource()
   throws FatalErrorException
   {
      // logEntries is the key getSubmitButtonNames iterates, and name is handed on to the monitor
      // page by actionShowOutput.
      List keysForOneObject = Arrays.asList(new String[]
            {
             "name",
             "displayTitle",
             "logEntries"
            });

      try {
         CMJobAccessor cmJobAccessor =
            new CMJobAccessor(
               SystemInfo.getInstance().getXmlapiConfig(),
               getUserInfo().getClient());

         // The job name must already be in the data source before this fetch runs.
         String name = (String) getDataSource().get("name");

         Map result = cmJobAccessor.mget(name, keysForOneObject);

         return result;

      } catch(LocalizableException e) {
         // Accessor failures reach the caller only as FatalErrorException.
         throw new FatalErrorException(e);
      }
   }


   //////////////////////////////////////////////////////////////////////////////////////
   //           A  C  T  I  O  N      S  T  A  G  E
   //////////////////////////////////////////////////////////////////////////////////////


   private String getViewOutputButtonName(String entryId)
   {
      // The button name is KEY_BUTTON_VIEW_OUTPUT, an underscore and the entry id, passed through
      // getFullQualifiedFieldName. For entry id "12" that is "buttonViewOutput_12" before
      // qualification.
      return getFullQualifiedFieldName(KEY_BUTTON_VIEW_OUTPUT + "_" +entryId);
   }

   protected String makeButtonForViewOutput(String entryId)
   {
      return HtmlGUIUtils.getSubmitButtonAsHTML
      (getViewOutputButtonName(entryId), getLocalizedString(LCL_BUTTON_VIEW_OUTPUT));
   }


   protected String getSubmitButtons()
   {
      // Only the OK button goes here. The view-output buttons come one per entry from
      // makeButtonForViewOutput.
      return getOkButtonAsHTML();
   }


   public List getSubmitButtonNames()
   {
      // This lists one view-output button name per log entry, and the list is empty when no
      // logEntries are present.
      List result = new LinkedList();
      JobLog logs = (JobLog) get("logEntries");
      if (logs != null) {
         for (Iterator iter = logs.iterator(); iter.hasNext();) {
            JobLogEntry entry = (JobLogEntry) iter.next();
            result.add(getViewOutputButtonName(entry.getId()));
         }
      }
      return result;
   }


   protected void handleButtonOfSubview(String sourceButton)
   throws FatalErrorException, RedirectException, StartMicrotranException

   {
      // Any button name that contains "buttonViewOutput" counts as a view-output button. All other
      // buttons are ignored here.
      if (sourceButton.indexOf(KEY_BUTTON_VIEW_OUTPUT) != -1)
         actionShowOutput(sourceButton);
   }



   protected void actionShowOutput(String sourceButton)
   throws FatalErrorException, RedirectException, StartMicrotranException
   {
      // The entry id appended by getViewOutputButtonName is read back from the end of the button
      // name. For this to work, entry ids must be numbers.
      int logEntryId = extractTrailingNumber(sourceButton);
      Map dataSource = getDataSource();
      // CMJobMonitorPageServlet.retrieveDataSource reads exactly these two keys, "name" and
      // "logEntryId", to pick the job and the log entry it shows.
      dataSource.put("name", get("name"));
      dataSource.put("logEntryId", new Integer(logEntryId));

      redirectToSubPage("CMJobMonitorPage.jsp", null, null, null);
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


} // public abstract class CMJobLogPageServlet
