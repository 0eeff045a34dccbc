package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cm.CMJobAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of the job list page.
 */
public abstract class CMJobListPageServlet
extends CMRTCListPage
{
   /**
    * These four scope values are the only ones performSearch accepts. createSearchInValues stores
    * them in this order, and any other value makes performSearch throw IllegalArgumentException.
    */
   private static final String IN_JOBS_IN_QUEUE = "in_jobs_in_queue";
   private static final String IN_JOBS = "in_jobs";
   private static final String IN_ACTIVE_JOBS = "in_active_jobs";
   private static final String IN_EXECUTABLE_JOBS = "in_executable_jobs";

   /**
    * The key under which the list of selectable search scopes is stored.
    */
   public static final String KEY_SEARCH_IN_VALUES = "searchInValues";

   // name of pages called by this page to edit a cmobject
   protected static final String PAGE_JOB_NEW    = "CMJobEditPage.jsp";
   protected static final String PAGE_JOB_VIEW   = "CMJobViewPage.jsp";
   protected static final String PAGE_JOB_DELETE = "CMJobDeletePage.jsp";
   protected static final String LCL_HEADER_TITLE_JOB_LIST      = "header_title_job_list";
   protected static final String LCL_HEADER_SUBTITLE_JOB_LIST   = "header_subtitle_job_list";
   protected static final String LCL_SEARCH_QUESTION_JOB_LIST   = "search_question_job_list";

   //////////////////////////////////////////////////////////////////////////////////////
   //           I  N  I  T  I  A  L      S  T  A  G  E
   //////////////////////////////////////////////////////////////////////////////////////

   /**
    * Path of page for new cmobject.
    */
   protected String getNewPageName()
   {
      return PAGE_JOB_NEW;
   }

   /**
    * Path of page to view a cmobject.
    */
   protected String getViewPageName()
   {
      return PAGE_JOB_VIEW;
   }

   /**
    * Path of page to delete a cmobject.
    */
   protected String getDeletePageName()
   {
      return PAGE_JOB_DELETE;
   }

   /**
    * Name of permission of global object to grant user adding permission.
    */
   protected String getEditPermission()
   {
      return "permissionGlobalRoot";
   }


   //////////////////////////////////////////////////////////////////////////////////////
   //           S  E  A  R  C  H    F  U  N  C  T  I  O  N  S
   //////////////////////////////////////////////////////////////////////////////////////


   protected List performSearch(Map dataSource)
   throws FatalErrorException
   {
      // searchIn must be one of the four scope values, and whereCategory is put into the clause as
      // it is.
      String searchIn     = (String) dataSource.get("searchIn");
      String searchString = (String) dataSource.get(SearchFormView.KEY_SEARCH_TEXT);
      String whereCategory = (String) dataSource.get("whereCategory");

      UserInfo userInfo = getUserInfo();
      CMJobAccessor cmJobAccessor =
         new CMJobAccessor
         (SystemInfo.getInstance().getXmlapiConfig(),
          userInfo.getClient());
      List properties = getListProperties();

      // mgetWhere receives a list holding exactly one clause map, and all conditions are combined
      // in that map.
      List mgetWhereClause    = new ArrayList(2);
      Map  whereClauseOfClass = new HashMap();

      // An empty search text counts as no text, so no "title" condition is added for it.
      if ("".equals(searchString))
         searchString = null;


      // IN_JOBS adds no scope condition. Each other scope adds exactly one key: isQueued,
      // isActive, or execLogin set to the login of the current user.
      if (searchIn.equals(IN_JOBS)) {
         // nothing.
      } else if (searchIn.equals(IN_JOBS_IN_QUEUE)) {
         whereClauseOfClass.put("isQueued", new Boolean(true));
      } else if (searchIn.equals(IN_ACTIVE_JOBS)) {
         whereClauseOfClass.put("isActive", new Boolean(true));
      } else if (searchIn.equals(IN_EXECUTABLE_JOBS)) {
         whereClauseOfClass.put("execLogin", userInfo.getLogin());
      } else {
         throw new IllegalArgumentException
            ("Unknown searchIn for jobs: " + searchIn);
      }
      // The category condition is always part of the clause, whatever the scope.
      whereClauseOfClass.put("category", whereCategory);
      if (searchString != null)
         whereClauseOfClass.put ("title", searchString);

      mgetWhereClause.add(whereClauseOfClass);

      List cmobjects = null;
      try
      {
         // Only the properties from getListProperties are fetched for each job.
         cmobjects =
            cmJobAccessor.mgetWhere
            (mgetWhereClause, properties);
      }
      catch(LocalizableException le)
      {
         // Accessor failures reach the caller only as FatalErrorException.
         throw new FatalErrorException(le);
      }

      // The result is sorted before it is returned.
      sortSearch(cmobjects);

      return cmobjects;
   }

   /**
    * Returns the name of the key which should be used for each
    * map of the search result to store the primary key in.
    */
   protected String getPrimaryKeyOfListedObjects()
   {
      // This key must stay among the properties fetched in getListProperties.
      return "name";
   }

   /**
    * Returns the list of properties fetched for each listed job.
    *
    * @return a List of properties to display.
    */
   private List getListProperties()
   {
      // The capacity of 7 matches the seven names added. "name" must stay in this list because it
      // is the primary key of each listed object.
      List properties = new ArrayList(7);

      properties.add("category");
      properties.add("name");
      properties.add("isActive");
      properties.add("title");
      properties.add("execLogin");
      properties.add("lastExecStart");
      properties.add("queuePos");

      return properties;
   }

   protected void initDataSources()
   {
      // The inherited data sources are set up first, then the scope list is stored under
      // KEY_SEARCH_IN_VALUES.
      super.initDataSources();
      createSearchInValues();
   }

   private void createSearchInValues()
   {
      List searchInValues = new ArrayList(4);

      searchInValues.add(IN_JOBS);
      searchInValues.add(IN_JOBS_IN_QUEUE);
      searchInValues.add(IN_ACTIVE_JOBS);
      searchInValues.add(IN_EXECUTABLE_JOBS);

      set(KEY_SEARCH_IN_VALUES, searchInValues);
   }

   //////////////////////////////////////////////////////////////////////////////////////
   //           G  E  T    M  E  T  H  O  D  S
   //////////////////////////////////////////////////////////////////////////////////////


   // Starting: Sub-View - ListView
   /**
    * Returns the list view of this page.
    */
   protected ListView getListView() {
      return new CMJobListView(this);
   }
   // Ending: Sub-View - ListView


   /**
    * Returns the value stored under the given key, providing the selected
    * navigation tab, the header texts and the search question of this page.
    */
   protected Object get(String name)
   {
      // Keys handled here take precedence over super.get, and every other key falls through to it.
      if (name.equals("selectedLocalNavigationTabView"))
         return "viewTabJobList";

      if (name.equals("headerTitle"))
         return getLocalizedString(LCL_HEADER_TITLE_JOB_LIST);

      if (name.equals("headerSubtitle"))
         return getLocalizedString(LCL_HEADER_SUBTITLE_JOB_LIST);

      if (name.equals(SearchFormView.KEY_SEARCH_QUESTION))
         return getLocalizedString(LCL_SEARCH_QUESTION_JOB_LIST);

      return super.get(name);
   }

   // Starting: Sub-View - SearchFormView
   /**
    * Creates the search form view of this page.
    */
   protected SearchFormView createSearchFormView()
   {
      return new CMJobSearchFormView();
   }
   // Ending: Sub-View - SearchFormView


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
      // The localizer receives this page as the component that owns the literal.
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


} // public abstract class CMJobListPageServlet
