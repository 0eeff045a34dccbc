/*
 * Provides the channel list page, with a search form and links to the new, view and delete pages.
 * performSearch takes the search text and the matching mode from the form values and runs a single
 * mgetWhere query on CMChannelAccessor. That query returns name and title for each matching
 * channel, and the list is sorted before it is handed back. get supplies the navigation tab, the
 * localized headers and the search question, and passes every other key to CMRTCListPage.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cm.CMChannelAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CMChannelListPageServlet extends CMRTCListPage {

  // the name of some of the pages to link to
  protected static final String PAGE_CHANNEL_NEW = "CMChannelMainEditPage.jsp";
  /**
   * The view and delete page names are returned by the getters below.
   */
  protected static final String PAGE_CHANNEL_VIEW = "CMChannelViewPage.jsp";
  protected static final String PAGE_CHANNEL_DELETE = "CMChannelDeletePage.jsp";

  // tag search_question_channel_list Nach welchen Kanälen soll gesucht werden?
  protected static final String LCL_SEARCH_QUESTION_CHANNEL_LIST = 
    "search_question_channel_list";

  // tag header_title_channel_list Verwaltung der Kanäle
  protected static final String LCL_HEADER_TITLE_CHANNEL_LIST =
    "header_title_channel_list";

  // tag header_subtitle_channel_list Auswahl des zu bearbeitenden Kanals
  protected static final String LCL_HEADER_SUBTITLE_CHANNEL_LIST =
    "header_subtitle_channel_list";


  /**
   * Returns the name of the page used to create a new channel.
   */
  protected String getNewPageName() {
    // Creating a channel reuses the main edit page.
    return PAGE_CHANNEL_NEW;
  }


  /**
   * Returns the name of the channel view page.
   */
  protected String getViewPageName() {
    return PAGE_CHANNEL_VIEW;
  }


  /**
   * Returns the name of the channel delete page.
   */
  protected String getDeletePageName() {
    return PAGE_CHANNEL_DELETE;
  }


  protected ListView getListView() {
    // A new list view bound to this page is built on each call.
    return new CMChannelListView(this);
  }


  protected SearchFormView createSearchFormView() {
    return new CMChannelSearchFormView();
  }


  protected Object get(String key) {
    if (key.equals("selectedLocalNavigationTabView")) {
      // Marks the channel list tab as selected in the local navigation.
      return "viewTabChannelList";
    } else if (key.equals("headerTitle")) {
      return getLocalizedString(LCL_HEADER_TITLE_CHANNEL_LIST);
    } else if (key.equals("headerSubtitle")) {
      return getLocalizedString(LCL_HEADER_SUBTITLE_CHANNEL_LIST);
    } else if (key.equals(SearchFormView.KEY_SEARCH_QUESTION)) {
      // Supplies the question the search form shows above its input.
      return getLocalizedString(LCL_SEARCH_QUESTION_CHANNEL_LIST);
    } else {
      return super.get(key);
    }
  }


  /**
   * The matching value must be non-null, since equals is called on it. For example, matching equal
   * to KEY_MATCHING_PREFIX with text "ne" sends {namePrefix=ne}, and any other matching value
   * sends {nameLike=ne}.
   */
  protected List performSearch(Map searchValues) throws FatalErrorException {
    String searchText = 
      (String) searchValues.get(SearchFormView.KEY_SEARCH_TEXT);
    String matching = 
      (String) searchValues.get(CMChannelSearchFormView.KEY_MATCHING);
    CMChannelAccessor accessor = new CMChannelAccessor(
                                     SystemInfo.getInstance().getXmlapiConfig(),
                                     getUserInfo().getClient());
    List result = null;
    
    try {
      // Only name and title are fetched for each hit, which is what the list view gets to show.
      ArrayList propNames = new ArrayList(2);
      Map where = new HashMap();
      propNames.add("name");
      propNames.add("title");
      
      // Chooses the where-clause key: namePrefix for prefix matching, nameLike for everything
      // else.
      if (matching.equals(CMChannelSearchFormView.KEY_MATCHING_PREFIX)) {
        where.put("namePrefix", searchText);
      } else {
        where.put("nameLike", searchText);
      }

      // The whole search is one query, and its failure becomes a FatalErrorException.
      result = accessor.mgetWhere(where, propNames);
    } catch (LocalizableException e) {
      throw new FatalErrorException(e);
    }
    // Sorting happens after the try block, on the list the accessor returned.
    sortSearch(result);
    return result;
  }


  /**
   * Each localization method hands this page to the localizer as its context.
   */
  public String getLocalizedString(String aTag) {
    return getLocalizer().getLocalizedString(aTag, this);
  }

  public String getLocalizedString(String aTag, Object[] args) {
    return getLocalizer().getLocalizedString(aTag, args, this);
  }

  public List getLocalizedList(List aTagList) {
    return getLocalizer().getLocalizedList(aTagList, this);
  }

  public List getLocalizedList(List aTagList, List aDefaultList) {
    return getLocalizer().getLocalizedList(aTagList, aDefaultList, this);
  }
}
