package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.FormPage;
import com.belbelio.libs.jif.cm.CMAppAccessor;
import com.belbelio.libs.jif.cm.JobSchedule;
import com.belbelio.libs.jif.cm.JobScheduleEntry;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPICalendar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of the page for editing a job schedule entry.
 */
public abstract class CMJobScheduleEntryEditPageServlet
extends FormPage
{
   protected static final String LCL_JOB_SCHEDULE_ENTRY_EDIT_TITLE
      = "job_schedule_entry_edit_title";
   protected static final String LCL_JOB_SCHEDULE_ENTRY_EDIT_SUBTITLE
      = "job_schedule_entry_edit_subtitle";


   /**
    * Callers must put the entry index under this key as an Integer, and the schedule under
    * "schedule", before the page loads.
    */
   public static final String KEY_SCHEDULE_ENTRY_INDEX = "scheduleIndex";
   protected static final String KEY_SCHEDULE_ENTRY = "scheduleEntry";
   private static final String KEY_SCHEDULE = "schedule";
   protected static final String KEY_SERVER_TIME_ZONE = "serverTimeZone";
   protected static final String KEY_SERVER_TIME = "serverTime";


   //////////////////////////////////////////////////////////////////////////////////////
   //           G  E  T    M  E  T  H  O  D  S
   //////////////////////////////////////////////////////////////////////////////////////


   /**
    * Returns the value stored under the given key, providing the header
    * texts of this page.
    *
    * @param name    is the key in the <code>Page</code>s
    *                map with all elements.
    * @return        the value within a <code>Page</code> which is stored
    *                with the given key.
    */
   protected Object get(String name)
   {

      if (name.equals("headerTitle"))
         return getLocalizedString(LCL_JOB_SCHEDULE_ENTRY_EDIT_TITLE);

      if (name.equals("headerSubtitle"))
         return getLocalizedString(LCL_JOB_SCHEDULE_ENTRY_EDIT_SUBTITLE,
            new Object[] {getDisplayValue("displayTitle")});

      return super.get(name);
   }


   //////////////////////////////////////////////////////////////////////////////////////
   //           I  N  I  T  I  A  L      S  T  A  G  E
   //////////////////////////////////////////////////////////////////////////////////////

   protected Map retrieveDataSource()
   throws FatalErrorException
   {
      try {
         // The result holds the entry being edited, the server time and the server time zone.
         Map result = new HashMap(1);

         Map dataSource = getDataSource();
         // The entry is read from the schedule at the index supplied by the caller. atComplete
         // writes it back at that same index.
         int index = ((Integer) dataSource.get(KEY_SCHEDULE_ENTRY_INDEX)).intValue();
         JobSchedule schedule =
            (JobSchedule) dataSource.get(KEY_SCHEDULE);
         JobScheduleEntry jse = schedule.getEntry(index);

         result.put(KEY_SCHEDULE_ENTRY, jse);

         // get the current server-time
         CMAppAccessor cmAppAccessor =
            new CMAppAccessor(
               SystemInfo.getInstance().getXmlapiConfig(),
               getUserInfo().getClient());
         // The server time is fetched on every load, so getTime shows the time of the latest
         // request.
         XMLAPICalendar serverTime = cmAppAccessor.fetchServerTime();

         result.put(KEY_SERVER_TIME, serverTime);
         result.put(KEY_SERVER_TIME_ZONE, SystemInfo.getInstance().getServerTimeZone());

         return result;

      } catch(LocalizableException e) {
         throw new FatalErrorException(e);
      }
   }


   /**
    * Always reloads the data sources.
    *
    * @throws FatalErrorException
    *         if the data could not be fetched.
    */
   protected void initDataSourcesInNormalStage()
   throws FatalErrorException
   {
      // Unlike the job log and monitor pages, this page reloads on every request, whatever page
      // action is given.
      initDataSourcesInInitialStage();
   }

   protected void initSubViews()
   {
      try
      {
         // The subview is registered under the same key as the edited entry in the data source.
         CMJobScheduleEntryEditView scheduleEntryView =
            new CMJobScheduleEntryEditView(KEY_SCHEDULE_ENTRY);

         registerSubView(scheduleEntryView, KEY_SCHEDULE_ENTRY);
      }
      catch (NameAlreadyUsedException errorOnRegisterSubView)
      {
         // initSubViews declares no checked exceptions, so a duplicate registration name is
         // rethrown unchecked.
         throw new RuntimeException(errorOnRegisterSubView.toString());
      }
   }


   //////////////////////////////////////////////////////////////////////////////////////
   //           A  C  T  I  O  N      S  T  A  G  E
   //////////////////////////////////////////////////////////////////////////////////////


   /**
    * Discards the edited schedule entry and aborts the page.
    *
    * @throws NormalErrorException   if the abort fails with a normal error.
    * @throws FatalErrorException    is thrown if other
    *                                problems occurred.
    */
   protected void atAbort()
   throws FatalErrorException, NormalErrorException
   {
      // remove temporary schedule entry
      getDataSource().remove(KEY_SCHEDULE_ENTRY);
      // The temporary entry is removed before the inherited abort runs. The schedule is left
      // unchanged, because only atComplete writes to it.
      super.atAbort();
   }

   /**
    * Replaces the entry at the edited index of the schedule with the
    * edited schedule entry.
    */
   protected void atComplete()
   {
      Map dataSource = getDataSource();
      int index = ((Integer)dataSource.get(KEY_SCHEDULE_ENTRY_INDEX)).intValue();
      JobSchedule schedule =
         (JobSchedule)dataSource.get(KEY_SCHEDULE);
      JobScheduleEntry jse = (JobScheduleEntry)dataSource.get(KEY_SCHEDULE_ENTRY);
      // The schedule object held in the data source receives the edited entry at the index it was
      // read from.
      schedule.replaceEntry(index, jse);
      // delete the temporary schedule-entry
      dataSource.remove(KEY_SCHEDULE_ENTRY);
   }



   //////////////////////////////////////////////////////////////////////////////////////
   //           S  E  R  V  L  E  T    M  E  T  H  O  D  S
   //////////////////////////////////////////////////////////////////////////////////////


   protected String getTime()
   {
      XMLAPICalendar serverTime =
         (XMLAPICalendar)getDataSource().get(KEY_SERVER_TIME);
      // Server time uses the same formatting helper as the job view and monitor pages.
      return CMJobViewPageServlet.withServerTime(this, serverTime);
   }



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


} // public abstract class CMJobScheduleEntryEditPageServlet
