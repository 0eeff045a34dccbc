/*
 * Holds ten bounded histories, one for selections and one for searches for each of object classes,
 * users, groups, workflows and objects, and hands them out per session. Each static getter goes
 * through getInstance, which looks up the shared instance in the current SessionData under
 * "histories", creating and storing it on first use. So every page in a session that asks for,
 * say, the user selection history gets the same History object, and what one page adds another can
 * read. Callers add to or read from the returned History directly.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.util.History;

/**
 * Keeps the selection and search histories of a session. Each history is
 * created with a size of 20 and the instance is stored in the session data.
 */
public class CMHistories {

  /**
   * The first five fields record selections and the last five record searches, one pair per kind
   * of entry; no code here replaces them, so a History returned by a getter stays the one this
   * session uses.
   */
  private History objClassSelectionHistory = new History(20);
  private History userSelectionHistory = new History(20);
  private History groupSelectionHistory = new History(20);
  private History workflowSelectionHistory = new History(20);
  private History objectSelectionHistory = new History(20);
  private History objClassSearchHistory = new History(20);
  private History userSearchHistory = new History(20);
  private History groupSearchHistory = new History(20);
  private History workflowSearchHistory = new History(20);
  private History objectSearchHistory = new History(20);

////////////////////////////////////////////////////////////////////////////////////////////////////


  private static CMHistories getInstance(StatelessPage page) {
    // The first call in a session finds nothing under KEY_HISTORIES, creates a fresh instance and
    // stores it; later calls return that stored object, so the histories last across the requests
    // of one session.
    SessionData data = SessionData.getInstance();
    CMHistories histories = (CMHistories) data.get(KEY_HISTORIES);
    if (histories == null) {
      histories = new CMHistories();
      data.put(KEY_HISTORIES, histories);
    }
    return histories;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////


  public static History getObjClassSelectionHistory(StatelessPage page) {
    return getInstance(page).objClassSelectionHistory;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////


  public static History getUserSelectionHistory(StatelessPage page) {
    return getInstance(page).userSelectionHistory;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////


  public static History getGroupSelectionHistory(StatelessPage page) {
    return getInstance(page).groupSelectionHistory;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////


  public static History getWorkflowSelectionHistory(StatelessPage page) {
    return getInstance(page).workflowSelectionHistory;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////


  public static History getObjectSelectionHistory(StatelessPage page) {
    return getInstance(page).objectSelectionHistory;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////


  public static History getObjClassSearchHistory(StatelessPage page) {
    return getInstance(page).objClassSearchHistory;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////


  public static History getWorkflowSearchHistory(StatelessPage page) {
    return getInstance(page).workflowSearchHistory;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////


  public static History getUserSearchHistory(StatelessPage page) {
    return getInstance(page).userSearchHistory;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////


  public static History getGroupSearchHistory(StatelessPage page) {
    return getInstance(page).groupSearchHistory;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////


  public static History getObjectSearchHistory(StatelessPage page) {
    return getInstance(page).objectSearchHistory;
  }
  /**
   * Session data key under which getInstance stores and finds the shared instance.
   */
  private static final String KEY_HISTORIES = "histories";

}
