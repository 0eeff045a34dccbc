package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.views.EditPage;

/**
  Base class for Edit pages.
 */
abstract class CMEditPage extends EditPage {

/**
 * Sets the view page as after completion URL only if it lies in the same GUI part
 * as the current after completion URL.
 */
protected void setAfterCompletionURLToViewPage(String theObjectId, String pageAction) {

    // The GUI part is the path before the last '/'. For example, "/p/b/x" and "/p/w/y" both split
    // at index 4, but "/p/b" differs from "/p/w", so the after completion URL is kept.
    String oldBackPath = getMicrotran().getAfterCompletionURL().getPath();
    int    oldPageIndex = oldBackPath.lastIndexOf('/');
    String newBackPath = getViewPageURL(theObjectId, pageAction).getPath();
    int    newPageIndex = newBackPath.lastIndexOf('/');

    boolean backToOtherGUIPart = oldPageIndex != newPageIndex; // e.g. "browse" vs. "wizard"
    // If neither path contains '/', both indexes are -1. The prefix check is then skipped and the
    // URL is replaced.
    if(oldPageIndex == newPageIndex && newPageIndex > 0 ) {
        backToOtherGUIPart =
            !oldBackPath.substring(0,oldPageIndex).equals(newBackPath.substring(0,newPageIndex));
    }

    if(!backToOtherGUIPart) {   // only do when not leaving home module
        super.setAfterCompletionURLToViewPage(theObjectId, pageAction);
    }
}

}
