package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;
import com.belbelio.libs.jif.cm.CMChannelAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Main edit page for a channel, used both to create a channel (name editable) and to edit one
 * (name read-only).
 */
public abstract class CMChannelMainEditPageServlet 
    extends CMChannelEditPageServlet {

  // tag header_title_channel_main_edit Verwaltung der Kanäle
  protected static final String LCL_HEADER_TITLE_CHANNEL_MAIN_EDIT =
    "header_title_channel_main_edit";

  // tag header_title_channel_main_new Verwaltung der Kanäle
  protected static final String LCL_HEADER_TITLE_CHANNEL_MAIN_NEW =
    "header_title_channel_main_new";

  // tag header_subtitle_channel_main_edit '{0}'
  protected static final String LCL_HEADER_SUBTITLE_CHANNEL_MAIN_EDIT =
    "header_subtitle_channel_main_edit";

  // tag header_subtitle_channel_main_new Neuer Kanal anlegen
  protected static final String LCL_HEADER_SUBTITLE_CHANNEL_MAIN_NEW =
    "header_subtitle_channel_main_new";

  // the size for generated text fields
  protected static final int SIZE_FOR_TEXT_FIELDS = 50;
  // the maxlength for generated text fields
  protected static final int MAX_LENGTH_FOR_TEXT_FIELDS = 250;
  protected static final int NUM_COLS_FOR_TEXT_AREAS = 6;
  protected static final int NUM_ROWS_FOR_TEXT_AREAS = 25;


  // the editfield name corresponding to the submit button
  protected static final String KEY_BUTTON_LANGUAGE_TITLE = 
    "buttonOtherLangTitles";
  // the labels of the submit buttons
  protected static final String LCL_BUTTON_LANGUAGE_TITLE =
    "channel_button_other_lang_titles";
  // the name of the pages to use
  protected static final String PAGE_MAIN_EDIT = "CMChannelMainEditPage.jsp";
  protected static final String PAGE_LANGUAGE_TITLE = 
    "CMChannelLanguageTitleEditPage.jsp";


  /**
   * Überschreibe diese Methode, damit der CMChannelMainEditPageServlet
   * die gewünschten Daten speichert.
   */
  protected void storeObjectFromDataSource(Map dataSource) 
      throws LocalizableException {
    CMChannelAccessor accessor = 
      new CMChannelAccessor(SystemInfo.getInstance().getXmlapiConfig(),
                            getUserInfo().getClient());
    // Writes the whole data source onto the current channel.
    accessor.set(getObjectId(), dataSource);
  }


  /**
   * Überschreibe diese Methode, damit der CMChannelMainEditPageServlet die 
   * gewünschten Daten holt.
   */
  protected List getFetchKeys() {
    // install languages are needed, because you have to get and store the
    // language-dependant attributes
    List installedLanguages = getInstalledLanguages();
    // Keys are "name", "title", then one title key per installed language. The capacity of 6 is
    // only a starting size, and more languages grow the list.
    List keys = new ArrayList(6);

    List titleKeys = SystemInfo.getKeysForLanguages("title", 
                                                    installedLanguages);

    keys.add("name");
    keys.add("title");
    keys.addAll(titleKeys);

    return keys;
  }


  /**
   * The Name for the Title in actual Session Language
   */
  protected String getTitleKey() {
    return getUserInfo().getKeyForLanguage("title");
  }


  /**
   * Überschreibe diese Methode, damit der CMChannelEditPageServlet
   * die gewünschten Daten nach dem editieren holt.
   */

  protected List getStoreKeys() {
    List installedLanguages = getInstalledLanguages();
    List keys = new ArrayList(6);
    List titleKeys = SystemInfo.getKeysForLanguages("title", 
                                                    installedLanguages);

    // Only the per-language title keys are listed for storing. "name" and plain "title" are not
    // among them.
    keys.addAll(titleKeys);

    return keys;
  }


  /**
   * Überschreibe diese Methode, damit der CMChannelEditPageServlet beim
   * Anlegen eines Kanals die gewünschten Daten anzeigt. Als Rückgabe reicht
   * eine Liste der Schlüsselwörter der Daten.
   */
  protected List getCreateKeys() {
    List installedLanguages = getInstalledLanguages();
    List keys = new ArrayList(6);
    List titleKeys = SystemInfo.getKeysForLanguages("title", 
                                                    installedLanguages);

    // On create the per-language titles come first and "name" is last. Unlike the fetch keys,
    // plain "title" is left out.
    keys.addAll(titleKeys);
    keys.add("name");

    return keys;
  }


  /**
   * Here you have to register the corresponding EditFieldView for the
   * given key. The name field is read-only unless a new channel is
   * being created.
   */
  protected void registerEditFieldViewForKey(String key) {
    try {
      if (key.equals("name")) {
        TextEditFieldView name = new TextEditFieldView(key);

        // The name can be entered only while creating, and it is read-only on every edit.
        if (!getIsCreatePage()) {
          name.setIsReadOnly();
        }

        registerSubView(name, key);
      } else if (key.equals("title")) {
        registerSubView(new TextEditFieldView(key), key);
      } else if (key.equals(getTitleKey())){
        registerSubView(new TextEditFieldView(key), makeViewName(key));
      }
    } catch (NameAlreadyUsedException e) {
      // this should never happen
      throw new RuntimeException(e.toString());
    }
  }


  protected void initSubViews() {
    super.initSubViews();
  }


  protected Object get(String key) {
    if (key.equals("headerTitle")) {
      if (!getIsCreatePage()) {
        return getLocalizedString(LCL_HEADER_TITLE_CHANNEL_MAIN_EDIT);
      } else {
        return getLocalizedString(LCL_HEADER_TITLE_CHANNEL_MAIN_NEW);
      }
    } else if (key.equals("headerSubtitle")) {
      if (!getIsCreatePage()) {
        return getLocalizedString(LCL_HEADER_SUBTITLE_CHANNEL_MAIN_EDIT,
                                  new String[] {
                                    getDisplayValue("name"),
                                  });
      } else {
        return getLocalizedString(LCL_HEADER_SUBTITLE_CHANNEL_MAIN_NEW);
      }
    } else {
      return super.get(key);
    }
  }


  protected void initDataSourcesInInitialStage()
      throws FatalErrorException {
    // This must come before the superclass initialization, because the fetch, store and create
    // keys are all built from the installed languages.
    fetchInstalledLanguages();
    super.initDataSourcesInInitialStage();
  }


  protected void actionLanguageTitle()
      throws RedirectException {
    redirectToSubPage(PAGE_LANGUAGE_TITLE, null, null, null);
  }


  protected void actionSubmitButton()
      throws FatalErrorException, RedirectException, StartMicrotranException {
    try {
      // Request values are read into the data source before the button is checked, so both
      // branches see them. An input error redirects to the error display.
      updateDataSourceFromRequest();
    } catch (NormalErrorException e) {
      redirectToNormalError(e);
    }
      
    // The language-title button leads to the sub-page instead of the normal submit handling.
    if (isButtonPressed(KEY_BUTTON_LANGUAGE_TITLE)) {
      actionLanguageTitle();
    } else {
      super.actionSubmitButton();
    }
  }


  protected String getLanguageTitleSubmitButton() {
    return getSubmitButtonAsHTML(KEY_BUTTON_LANGUAGE_TITLE,
                                 getLocalizedString(LCL_BUTTON_LANGUAGE_TITLE));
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
