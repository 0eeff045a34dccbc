/*
 * Boolean preference action bound to the "browserShowsTitles" preference key.
 */
package com.belbelio.cm.htmlgui.browse.browser;

public class ToggleTitlesAction extends BooleanPreferenceAction {

  protected final String getUserPreferenceKey() {
    return "browserShowsTitles";
  }
}
