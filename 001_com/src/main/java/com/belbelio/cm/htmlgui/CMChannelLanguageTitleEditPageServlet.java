/*
 * Provides the edit page for a channel's language-dependent titles. getEditFieldKeys derives one
 * "title" key per installed language, and registerEditFieldViewForKey gives each of those keys a
 * text field. The installed languages are read from the top-level view, so fetchInstalledLanguages
 * must have stored them there first.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;

import java.util.List;

public abstract class CMChannelLanguageTitleEditPageServlet 
    extends CMChannelEditPageServlet {


  // tag header_title_channel_title Verwaltung der Kanäle
  protected static final String LCL_HEADER_TITLE_CHANNEL_TITLE = 
    "header_title_channel_language_title";

  // tag header_subtitle_channel_title Sprachabhängigen Titel bearbeiten
  protected static final String LCL_HEADER_SUBTITLE_CHANNEL_TITLE =
    "header_subtitle_channel_language_title";


  /**
   * Set to the user's locale language code each time getEditFieldKeys runs.
   */
  protected String language;

  /**
   * Records the session language as a side effect and returns the per-language title keys.
   */
  protected List getEditFieldKeys() {
    /* define the language for which we want to show all the available
         titles into a String */
    this.language = getUserInfo().getLocale().getLanguage();

    // Builds the keys from the "title" prefix and the installed-language list cached in the
    // top-level view.
    return SystemInfo.getKeysForLanguages("title", getInstalledLanguages());
  }


  protected Object get(String key) {
    if (key.equals("headerTitle")) {
      return getLocalizedString(LCL_HEADER_TITLE_CHANNEL_TITLE);
    } else if (key.equals("headerSubtitle")) {
      return getLocalizedString(LCL_HEADER_SUBTITLE_CHANNEL_TITLE);
    } else {
      return super.get(key);
    }
  }


  protected void registerEditFieldViewForKey(String key) {
    try {
      // Only keys beginning with "title" get a view; any other key is ignored.
      if (key.startsWith("title")) {
        // Views are registered under makeViewName(key) rather than the raw key.
        registerSubView(new TextEditFieldView(key), makeViewName(key));
      }
    } catch (NameAlreadyUsedException e) {
      // this should never happen
      throw new RuntimeException(e.toString());
    }
  }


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
