/*
 * Configures the generic CMRTCListPage base for workflows: the pages linked for creating, viewing
 * and deleting, the list view, the header and search-question texts, and the search itself. A
 * search takes the text typed into the search form and asks the workflow accessor for the name and
 * title of each workflow matched by a nameLike condition. The result goes through sortSearch and
 * is then handed back to the base page for display.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cm.CMWorkflowAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CMWorkflowListPageServlet extends CMRTCListPage {

   protected static final String PAGE_WORKFLOW_NEW =
         "CMWorkflowMainEditPage.jsp";

   protected static final String PAGE_WORKFLOW_VIEW =
         "CMWorkflowViewPage.jsp";

   protected static final String PAGE_WORKFLOW_DELETE =
         "CMWorkflowDeletePage.jsp";

   protected static final String LCL_SEARCH_QUESTION_WORKFLOW_LIST =
         "search_question_workflow_list";

   protected static final String LCL_HEADER_TITLE_WORKFLOW_LIST =
         "header_title_workflow_list";

   protected static final String LCL_HEADER_SUBTITLE_WORKFLOW_LIST =
         "header_subtitle_workflow_list";

   protected String getNewPageName() {
      return PAGE_WORKFLOW_NEW;
   }

   protected String getViewPageName() {
      return PAGE_WORKFLOW_VIEW;
   }

   protected String getDeletePageName() {
      return PAGE_WORKFLOW_DELETE;
   }

   /**
    * Each call builds a new CMWorkflowListView bound to this page.
    */
   protected ListView getListView() {
      return new CMWorkflowListView(this);
   }

   protected Object get(String key) {
      // Marks the workflow list tab as selected in the local navigation. Keys not matched in this
      // chain are answered by CMRTCListPage.
      if (key.equals("selectedLocalNavigationTabView")) {
         return "viewTabWorkflowList";
      } else if (key.equals("headerTitle")) {
         return getLocalizedString(LCL_HEADER_TITLE_WORKFLOW_LIST);
      } else if (key.equals("headerSubtitle")) {
         return getLocalizedString(LCL_HEADER_SUBTITLE_WORKFLOW_LIST);
      } else if (key.equals(SearchFormView.KEY_SEARCH_QUESTION)) {
         return getLocalizedString(LCL_SEARCH_QUESTION_WORKFLOW_LIST);
      } else {
         return super.get(key);
      }
   }

   /**
    * For the search text "abc" the accessor receives the conditions {nameLike=abc} and the
    * properties [name, title]. The same list object it returns is passed to sortSearch and then
    * returned.
    */
   protected List performSearch(Map dataSource) throws FatalErrorException {
      String searchTextFieldValue = (String) dataSource
            .get(SearchFormView.KEY_SEARCH_TEXT);
      // A new accessor is created per search, with the same configuration and client as the other
      // workflow pages.
      CMWorkflowAccessor accessor = new CMWorkflowAccessor(
            SystemInfo.getInstance().getXmlapiConfig(),
            getUserInfo().getClient());
      List results = null;

      try {
         Vector properties = new Vector();
         Map conditions = new HashMap();
         properties.add("name");
         properties.add("title");
         // The search text goes into the condition unchanged; a missing form value becomes a null
         // entry, which HashMap accepts.
         conditions.put("nameLike", searchTextFieldValue);
         results = accessor.mgetWhere(conditions, properties);
      } catch (LocalizableException e) {
         // Any accessor error ends the request as a FatalErrorException, so performSearch never
         // returns a partial result.
         throw new FatalErrorException(e);
      }

      sortSearch(results);

      return results;
   }

   /**
    * Return the localized version of key.
    */
   public String getLocalizedString(String key) {
      return getLocalizer().getLocalizedString(key, this);
   }

   /**
    * Return the localized version of key with arguments applied.
    */
   public String getLocalizedString(String key, Object[] args) {
      return getLocalizer().getLocalizedString(key, args, this);
   }

   /**
    * Return a new List where each key in keyList is replaced by the
    * localized version of that key.
    */
   public List getLocalizedList(List keyList) {
      return getLocalizer().getLocalizedList(keyList, this);
   }

   /**
    * Return a new List where each key in keyList is replaced by the
    * localized version of that key with arguments applied.
    */
   public List getLocalizedList(List keyList, List argsList) {
      return getLocalizer().getLocalizedList(keyList, argsList, this);
   }

}
