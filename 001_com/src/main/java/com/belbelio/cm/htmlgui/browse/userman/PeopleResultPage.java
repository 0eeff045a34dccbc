/*
 * A completion result page that lists people handles supplied through its InputData. On entry it
 * stores the group and user flags and picks a title and subtitle for that combination. Each handle
 * is wrapped in a PeopleNode for display, the list view shows one column per node, and a selected
 * node is turned back into its handle.
 */
package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.AbstractListView;
import com.belbelio.cm.htmlgui.browse.browser.ListViewPage;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.search.CompletionResultPage;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.CMPeopleHandle;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PeopleResultPage extends CompletionResultPage {
  
  private static final LocalizedString TITLE_GROUPS_AND_USERS = new LocalizedMessage("people_result_page_title_groups_and_users", "com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString TITLE_GROUPS = new LocalizedMessage("people_result_page_title_groups", "com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString TITLE_USERS = new LocalizedMessage("people_result_page_title_users", "com.belbelio.cm.htmlgui.browse.localizer");

  private static final LocalizedString SUBTITLE_GROUPS_AND_USERS = new LocalizedMessage("people_result_page_subtitle_groups_and_users", "com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString SUBTITLE_GROUPS = new LocalizedMessage("people_result_page_subtitle_groups", "com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString SUBTITLE_USERS = new LocalizedMessage("people_result_page_subtitle_users", "com.belbelio.cm.htmlgui.browse.localizer");
  
  /**
   * These flags are copied from InputData on each entry and drive only the title and subtitle.
   */
  private boolean _isGroupDisplay;
  private boolean _isUserDisplay;

  public PeopleResultPage(String name) {
    super(name);
  }
  
  /**
   * The input data must be a PeopleResultPage.InputData; any other BasicInputData fails with a
   * ClassCastException at the casts below.
   */
  protected void entered(RequestContext ctx, GuiSubpage.BasicInputData genericData) throws IOException, PageException {
    super.entered(ctx, genericData);
    
    _isGroupDisplay = ((InputData) genericData).isGroupDisplay();
    _isUserDisplay = ((InputData) genericData).isUserDisplay();
    // Both flags must be stored before these calls, which throw IllegalStateException if neither
    // flag is true.
    computeTitle();
    computeSubtitle();
  }
  
  protected void prepareListView(ListViewPage frame, ViewManager vm) {
    super.prepareListView(frame, vm);

    // Each node gets exactly one column: the real name when the result manager asks for long
    // labels, otherwise the login or group name.
    frame.setFieldDeterminer(new AbstractListView.FieldDeterminer() {
      public List determineFields(Node node) {
        return Collections.singletonList(
            getResultManager().useLongLabels() ?
            PeopleNode.REALNAME :
            PeopleNode.LOGIN_OR_NAME);
      }
    });
  }

  /**
   * The handles to list come straight from the input data rather than being computed from the
   * request.
   */
  protected List computeBasicHandles(RequestContext ctx) {
    return ((InputData) getInputData()).getPeopleHandles();
  }

  /**
   * Each handle must be a CMPeopleHandle to be wrapped.
   */
  protected Object getNodeForHandle(Object handle) {
    return new PeopleNode((CMPeopleHandle) handle);
  }
  
  /**
   * Despite its name, the parameter is a PeopleNode, and its underlying handle is what gets stored
   * as the selection.
   */
  protected void setSelection(Object handle) {
    _selectedHandle = ((PeopleNode) handle).getPeopleHandle();
  }
  
  /**
   * For example, groups true and users false selects TITLE_GROUPS, and both true selects
   * TITLE_GROUPS_AND_USERS.
   */
  private void computeTitle() {
    if (_isGroupDisplay && _isUserDisplay) {
      setTitle(TITLE_GROUPS_AND_USERS);
    }
    else if (_isGroupDisplay) {
      setTitle(TITLE_GROUPS);
    }
    else if (_isUserDisplay) {
      setTitle(TITLE_USERS);
    }
    else {
      throw new IllegalStateException("must be at least one of _isGroupDisplay or _isUserDisplay");
    }
  }
  
  private void computeSubtitle() {
    if (_isGroupDisplay && _isUserDisplay) {
      setSubtitle(SUBTITLE_GROUPS_AND_USERS);
    }
    else if (_isGroupDisplay) {
      setSubtitle(SUBTITLE_GROUPS);
    }
    else if (_isUserDisplay) {
      setSubtitle(SUBTITLE_USERS);
    }
    else {
      throw new IllegalStateException("must be at least one of _isGroupDisplay or _isUserDisplay");
    }
  }

  /**
   * Carries the people handles and the two display flags. The base class gets an empty list, false
   * and null, so the handles live only in this subclass.
   */
  public static class InputData extends GuiSubpage.BasicInputData {
    private List _peopleHandles;
    private final boolean _isGroupDisplay;
    private final boolean _isUserDisplay;

    public InputData(ViewManager vm, List peopleHandles, boolean isGroupDisplay, boolean isUserDisplay) {
      super(vm, Collections.EMPTY_LIST, false, null);
      // The list reference is stored as given, so later changes by the caller show through.
      _peopleHandles = peopleHandles;
      _isGroupDisplay = isGroupDisplay;
      _isUserDisplay = isUserDisplay;
    }

    public List getPeopleHandles() {
      return _peopleHandles;
    }
    
    public boolean isGroupDisplay() {
      return _isGroupDisplay;
    }
    public boolean isUserDisplay() {
      return _isUserDisplay;
    }

  }

}
