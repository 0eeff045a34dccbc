/*
 * Holds the view settings for browsing: whether edited templates and edited contents are
 * preferred, a template name, and whether edit markers are shown. getViewConfig looks for a view
 * manager on the request's top-level page and uses its config, otherwise building one from the
 * session's current user preferences; getDefaultViewConfig builds one from preference defaults
 * instead. The two preference flags can be packed into an int mode with getMode and tested again
 * with the static preferEdited.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.MenuProvidingPage;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.page.Page;

/**
 * Configures the view on content or templates
 *
 */
public class ViewConfig {

  /**
   * Each flag has its own bit, so both can be held in one mode value: contents alone is 1,
   * templates alone is 2, both is 3.
   */
  private static final int MODE_PREFER_EDITED_CONTENTS   = 1;
  private static final int MODE_PREFER_EDITED_TEMPLATES  = 2;
  public static final String DEFAULT_TEMPLATE = "mastertemplate";

  private boolean _preferEditedTemplates;
  private boolean _preferEditedContents;
  private String _templateName;
  private boolean _showEditMarkers;

	/**
	 * Masks out the bit for the requested kind; for example mode 2 with isTemplate true gives 2 &
	 * 2 = 2, so true, while with isTemplate false it gives 2 & 1 = 0, so false.
	 */
	public static boolean preferEdited(int mode, boolean isTemplate) {
		return (mode & (isTemplate ? MODE_PREFER_EDITED_TEMPLATES : MODE_PREFER_EDITED_CONTENTS)) != 0;
	}

  /**
   * When no manager is found, including for a null page, a fresh config is built from the session
   * preferences, so changes to it are not kept anywhere.
   */
  public static ViewConfig getViewConfig(Page page){
    ViewManager manager = getViewManager(page);
    return manager != null ? manager.getViewConfig() : getCurrentViewConfig();
  }

	/**
	 * The view manager is held by the top-level page, so nested pages resolve to it.
	 */
	protected static Page getManagingPage(Page requestingPage) {
		return requestingPage.getTopLevelPage();
	}

	/**
	 * A null page yields null; MenuProvidingPage is checked first, so a page that is also a
	 * GuiSubpage gets the browse manager.
	 */
	public static ViewManager getViewManager(Page page){
    page = page == null ? null : getManagingPage(page);
    if ( page instanceof MenuProvidingPage) {
      return ((MenuProvidingPage)page).getBrowseManager();
    } else if ( page instanceof GuiSubpage) {
        return ((GuiSubpage)page).getInputData().getManager();
    }
    return null; // no manager found
  }

  /**
   * The casts require the defaults to be stored as Boolean and String; a missing Boolean default
   * fails with a NullPointerException on unboxing.
   */
  public static ViewConfig getDefaultViewConfig(){
    UserPreferences prefs = SessionData.getInstance().getPreferences();
    return new ViewConfig(
      ((Boolean)prefs.getDefaultValue("preferEditedTemplates", true)).booleanValue(),
      ((Boolean)prefs.getDefaultValue("preferEditedContents", true)).booleanValue(),
      (String)prefs.getDefaultValue("defaultTemplate", true)
    );
  }

  /**
   * Without session preferences both preference flags are false and DEFAULT_TEMPLATE is used.
   */
  public static ViewConfig getCurrentViewConfig(){
	UserPreferences preferences = SessionData.getInstance().getPreferences();
	return preferences == null
		  ? new ViewConfig(false, false, DEFAULT_TEMPLATE)
		  : new ViewConfig(
			  preferences.getBoolean("preferEditedTemplates"),
			  preferences.getBoolean("preferEditedContents"),
			  (String)preferences.get("defaultTemplate")
		  );
  }

  /**
   * Edit markers start switched on; only the copy constructor and the setter change that.
   */
  public ViewConfig(boolean preferEditedTemplates, boolean preferEditedContents, String templateName){
  	_preferEditedTemplates = preferEditedTemplates;
	_preferEditedContents = preferEditedContents;
	_templateName = templateName;
	_showEditMarkers = true;
  }

  /**
   * The edit-marker flag is copied afterwards because the delegated constructor resets it to true.
   */
  public ViewConfig(ViewConfig anotherConfig) {
    this(anotherConfig._preferEditedTemplates,
         anotherConfig._preferEditedContents,
         anotherConfig._templateName);
    _showEditMarkers = anotherConfig._showEditMarkers;
  }

	public void setPreferEditedTemplates(boolean b) {
		_preferEditedTemplates = b;
	}

	public void setPreferEditedContents(boolean b) {
		_preferEditedContents = b;
	}

  public boolean preferEdited(boolean isTemplate) {
    return isTemplate ? _preferEditedTemplates : _preferEditedContents;
  }

  public boolean preferEditedTemplates() {
  	return _preferEditedTemplates;
  }

  public boolean preferEditedContents() {
  	return _preferEditedContents;
  }
	public int getMode() {
		return getMode(preferEditedContents(), preferEditedTemplates());
	}
	
	/**
	 * The bits are distinct, so adding them equals OR-ing them; both true gives 1 + 2 = 3. Note
	 * that contents comes first in the argument list, unlike the constructor.
	 */
	public static int getMode(boolean preferEditedContents, boolean preferEditedTemplates) {
		int mode = 0;
		if(preferEditedContents) {
			mode = mode + MODE_PREFER_EDITED_CONTENTS;
		}
		if(preferEditedTemplates) {
			mode = mode + MODE_PREFER_EDITED_TEMPLATES;
		}
		return mode;
	}

  public String getTemplateName() {
	  return _templateName;
  }

  public void setTemplateName(String name) {
	  _templateName = name;
  }

  public boolean showEditMarkers() {
    return _showEditMarkers;
  }

  public void setShowEditMarkers(boolean b) {
    _showEditMarkers = b;
  }

  /**
   * Copies all four settings into this instance, so anything already holding this object sees the
   * new values.
   */
  public void setFromConfig(ViewConfig viewConfig) {
    setPreferEditedTemplates(viewConfig.preferEditedTemplates());
    setPreferEditedContents(viewConfig.preferEditedContents());
    setTemplateName(viewConfig.getTemplateName());
    setShowEditMarkers(viewConfig.showEditMarkers());
  }
}
