/*
 * Holds one user's preferences by name and answers each lookup against the current role. Role
 * preferences marked fixed win; otherwise the user's own preference is used, with the role's
 * preference as fallback. Instances are built by passing the user's config root element, the empty
 * non-role declarations and the role declarations to parsePreferenceValues, then resolving the
 * role named in CURRENT_ROLE. Writes go through set, which copies a role preference into the user
 * map on first write. Storing rewrites the user's XmlConfig and sends it back through
 * UserConfigAccessor.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.jif.UserConfigAccessor;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserPreferences extends AbstractPreferences {
  public static final String BROWSER_NAME = "browserName";

  public static final String TREE_BROWSER = "tb";
  public static final String COLUMN_BROWSER = "cb";
  public static final String ICON_BROWSER = "ib";
  public static final String PREVIEW_BROWSER = "pb";
  public static final String LIST_BROWSER = "lb";
  public static final String WIZARD_BROWSER = "wb";
  public static final String DETAILS_BROWSER = "db";
  public static final String THEME_NAME = "theme";
  public static final String USER_MENU = "userMenu";
  public static final String USER_SEARCHES = "userSearches";
  public static final String USER_STYLE = "userStyle";
  public static final String DEFAULT_TEMPLATE = "defaultTemplate";
  public static final String EXTERNAL_EDITORS = "externalEditors";
  public static final String EXTERNAL_EDITOR_ENCODING = "externalEditorEncoding";
  public static final String PREFER_EDITED_CONTENTS = "preferEditedContents";
  public static final String PREFER_EDITED_TEMPLATES = "preferEditedTemplates";
  public static final String START_AREA = "startArea";
  public static final String STARTING_PUBLICATION = "startingPublication";
  public static final String TIME_ZONE = "timeZone";
  public static final String WANT_WORKFLOW_CONFIRMATION = "wantWorkflowConfirmation";
  public static final String WANT_REMINDER_EMAILS = "wantReminderEmails";

  public static final String BROWSER_STATES = "browserStates";
  public static final String SHOW_TITLES_IN_BROWSER = "browserShowsTitles";
  public static final String ENABLE_TOOL_BAR = "enableToolBar";
  public static final String CURRENT_ROLE = "currentRole";
  public static final String BLOB_EDITORS = "blobEditors";
  public static final String LANGUAGES = "languages";
  public static final String OBJ_CLASS_HISTORY = "objClassHistory";
  public static final String OBJECT_HISTORY = "objectHistory";
  public static final String HIDE_MENU = "hideMenu";

  public static final String SHOW_RELATIVE_DATES = "showRelativeDates";
  
  /**
   * User-side preferences keyed by name; set can add entries by cloning a role preference, so the
   * map grows after construction.
   */
  private final Map _preferencesByName;
  /**
   * Fixed preferences of this role override user values in getPreference and block writes in set;
   * it is replaced only through setCurrentRole.
   */
  private Role _currentRole;

  /**
   * Declares every non-role preference with no value yet; the boolean argument is the global flag,
   * so only LANGUAGES, TIME_ZONE and WANT_REMINDER_EMAILS are written directly under the config
   * root and all others go under guiPreferences.
   */
  protected static List createEmptyNonRolePreferences() {
    List preferences = new ArrayList();
    preferences.add(
        new ListPreference(LANGUAGES, true, new StringPreference(null, true)));

    preferences.add(new StringPreference(TIME_ZONE, true));
    preferences.add(new BooleanPreference(WANT_REMINDER_EMAILS, true));
    preferences.add(new StringPreference(CURRENT_ROLE, false));
    preferences.add(
        new MapPreference(
            EXTERNAL_EDITORS, false, new StringPreference(null, false)));
    preferences.add(new StringPreference(EXTERNAL_EDITOR_ENCODING, false));
    preferences.add(new StringPreference(START_AREA, false));
    preferences.add(new StringPreference(STARTING_PUBLICATION, false));
    preferences.add(new StringPreference(THEME_NAME, false));
    preferences.add(new XmlPreference(USER_MENU, false));
    preferences.add(new XmlPreference(USER_SEARCHES, false));
    preferences.add(new StylePreference(USER_STYLE, false));
    preferences.add(new BooleanPreference(WANT_WORKFLOW_CONFIRMATION, false));
    preferences.add(new BrowserStates.BrowserStatesPreference());
    preferences.add(
        new MapPreference(
            BLOB_EDITORS, false, new StringPreference(null, true)));
    preferences.add(
        new HistoryPreference(
            OBJ_CLASS_HISTORY, false, new StringPreference("objClass", false), 10));
    preferences.add(
        new HistoryPreference(
            OBJECT_HISTORY, false, new StringPreference("object", false), 10));
    preferences.add(new BooleanPreference(HIDE_MENU, false));
    preferences.add(new BooleanPreference(SHOW_RELATIVE_DATES, false));
    preferences.add(new BooleanPreference("wantChildrenSorted", false));
    return preferences;
  }

  /**
   * Appends one child element per preference, in the collection's iteration order.
   */
  protected static void buildPreferencesElement(Element valuesElement, Collection preferences) {
    for (Iterator i = preferences.iterator(); i.hasNext();) {
      Preference p = (Preference) i.next();
      buildXml(valuesElement, p);
    }
  }

  /**
   * The element name comes from thing.getName(), so a null name would fail in createElement; the
   * asserted precondition makes that explicit. The returned node is the one actually appended,
   * which thing then fills.
   */
  public static Element buildXml(Element parent, Xmlizable thing) {
    Document document = parent.getOwnerDocument();
    
    assert thing.getName() != null;
    Element child = document.createElement(thing.getName());
    child = (Element) parent.appendChild(child);
      
    thing.buildXml(child);
    
    return child;
  }
  
  /**
   * Creates the user preferences from the root element of the given XmlConfig.
   * 
   * @param preferences the preferences from the XmlConfig
   * @return the user preferences
   */
  public static synchronized UserPreferences createInstance(XMLAPIConfig apiConfig, XMLAPIClient client, XmlConfig preferences)
      throws LocalizableException, ParseException
  {
    return createPreferences(apiConfig, client, preferences.getRootElement());
  }
  
  public static UserPreferences createInstance(
      XMLAPIConfig config, XMLAPIClient client, String login) throws LocalizableException, ParseException {
    // For a given login, the full configuration is fetched remotely rather than taken from a local
    // UserInfo.
    Element rootElement = new UserConfigAccessor(config, client).getAll(login).getRootElement();
    return createPreferences(config, client, rootElement);
  }

  private static UserPreferences createPreferences(XMLAPIConfig config, XMLAPIClient client, Element rootElement)
      throws ParseException {
    // The resulting map is keyed by preference name, which getRole relies on to find CURRENT_ROLE.
    Map preferencesByName =
        parsePreferenceValues(rootElement, createEmptyNonRolePreferences(), Role.createEmptyPreferences());

    // The role can be resolved only after parsing, because its name is itself a stored preference
    // value.
    Role role = getRole(preferencesByName);

    return new UserPreferences(config, client, role, preferencesByName);
  }

  private static Role getRole(Map preferencesByName) throws ParseException {
    Preference currentRolePreference = (Preference) preferencesByName.get(CURRENT_ROLE);
    String currentRoleName = (String) currentRolePreference.getValue();
    Role currentRole = getSystemPreferences().getRole(currentRoleName);
    // A stored role name that the system does not know fails the whole construction, and the
    // message lists the available roles.
    if (currentRole == null) {
      throw new ParseException(
          "The current role '"
              + currentRoleName
              + "' is not among the available roles '"
              + getSystemPreferences().getAllRoles() + "'.");
    }
    return currentRole;
  }

  private static SystemPreferences getSystemPreferences() {
    return SystemInfo.getInstance().getSystemPreferences();
  }

  /**
   * Passing a null login stores for the user behind userInfo and refreshes that UserInfo
   * afterwards.
   */
  public void store(UserInfo userInfo, String login) throws XMLAPIException, ConfigException {
    store(this, userInfo, login);
  }

  /**
   * Stores the given GUI preferences together with the user's other
   * XmlConfig-based preferences.
   *  
   * @param instance the GUI preferences
   * @param userInfo the current user's UserInfo instance. Used for xml api client
   * @param login the user to store the preferences for. If this is non-null,
   * the preferences are stored for that user and the current UserInfo is not updated.
   */
  public static void store(UserPreferences instance, UserInfo userInfo, String login) throws XMLAPIException,
      ConfigException {
    UserConfigAccessor accessor =
        new UserConfigAccessor(SystemInfo.getInstance().getXmlapiConfig(), userInfo.getClient());
    // Start with the current values of the user configuration.
    // For the current user, these are just the userInfo's values, while for another user,
    // here they are loaded from the remote location.
    XmlConfig xmlConfig = login == null ? userInfo.getPreferences() : accessor.getAll(login);
    // now, add the UserPreferences.
    instance.buildXml(xmlConfig);
    // and store the complete file back.
    accessor.setPreferences(xmlConfig, login);
    
    if (login == null) {
      // update the current instance.
      userInfo.updatePreferences(true);
    }
  }
  
  protected UserPreferences(XMLAPIConfig config, XMLAPIClient client,
      Role currentRole, Map preferencesByName)
  {
    super(config, client);
    _currentRole = currentRole;
    _preferencesByName = preferencesByName;
  }

  /**
   * Rewrites config in place: it removes the old guiPreferences element and, for each global
   * preference, a root child of the same name, and then appends fresh elements. Removing them
   * first keeps repeated stores from piling up duplicate elements. ConfigException from reading
   * the config is rethrown unchecked.
   */
  public void buildXml(XmlConfig config) {
    try {
      Document document = config.getDocument();
      Element globalElement = config.getRootElement();
      Element guiElement = XmlUtil.getChild(globalElement, "guiPreferences");
      if (guiElement != null) {
        globalElement.removeChild(guiElement);
      }
      
      Collection guiPreferences = new ArrayList();
      Collection globalPreferences = new ArrayList();
      for (Iterator i = _preferencesByName.values().iterator(); i.hasNext(); ) {
        Preference p = (Preference) i.next();
        String name = p.getName();
        if (p.isGlobal()) {
          Element c = XmlUtil.getChild(globalElement, name);
          if (c != null) {
            globalElement.removeChild(c);
          }
          globalPreferences.add(p);
        }
        else {
          guiPreferences.add(p);
        }
      }
      
      // the global preferences are set directly below the root element.
      buildPreferencesElement(globalElement, globalPreferences);
      
      // the GUI preferences are collected in their own element.
      guiElement = document.createElement("guiPreferences");
      // Appended after the global elements, so guiPreferences ends up as the last child of the
      // root.
      globalElement.appendChild(guiElement);
      buildPreferencesElement(guiElement, guiPreferences);
    } 
    catch (ConfigException e) {
      throw new RuntimeException(e);
    }
  }

  public Object get(String key) throws IllegalArgumentException {
    return getPreference(key).getValue();
  }

  /**
   * With fromRole true, the role's preference is tried first. With fromRole false, or when the
   * role lacks the key, the system default is used. For example, getDefaultValue(THEME_NAME,
   * false) skips the role entirely, and an unknown key throws.
   */
  public Object getDefaultValue(String key, boolean fromRole) throws IllegalArgumentException {
    Preference p = fromRole ? getCurrentRole().getPreference(key) : null;
    if (p == null) {
      p = (Preference) getSystemPreferences().getDefaultPreferencesByName().get(key);
      if (p == null) {
        throw new IllegalArgumentException(
            "There is no preference with name '" + key + "' declared in the code.");
      }
    }
    return p.getValue();
  }

  /**
   * Resolution order: a fixed role preference, then the user's preference, then a non-fixed role
   * preference, else an exception. For example, if the role fixes THEME_NAME, the role's value is
   * returned even when the user has stored a different one.
   */
  public Preference getPreference(String key) throws IllegalArgumentException {
    Preference rolePreference = _currentRole.getPreference(key);
    if (rolePreference != null && rolePreference.isFixed()) {
      return rolePreference;
    }
    
    Preference userPreference = (Preference) _preferencesByName.get(key);
    if (userPreference == null) {
      if (rolePreference == null) {
        throw new IllegalArgumentException("There is no preference with name '" + key + "' declared in the code.");
      }
      return rolePreference;
    }

    return userPreference;
  }

  public Class getType(String key) throws IllegalArgumentException {
    return getPreference(key).getType();
  }

  public boolean isFixed(String key) throws IllegalArgumentException {
    return getPreference(key).isFixed();
  }
  
  /**
   * A value that is not an Integer throws ClassCastException; a null value throws
   * NullPointerException on unboxing.
   */
  public int getInt(String key) throws ClassCastException, IllegalArgumentException {
    return ((Integer) get(key)).intValue();
  }
  
  public void setInt(String key, int value) throws IllegalArgumentException {
    set(key, new Integer(value));
  }

  public boolean getBoolean(String key) throws ClassCastException, IllegalArgumentException {
    return ((Boolean)get(key)).booleanValue();
  }
  
  /**
   * The current value may come from a fixed role preference, in which case the following set
   * throws IllegalArgumentException.
   */
  public void toggleBoolean(String key) throws ClassCastException, IllegalArgumentException {
    setBoolean(key, !getBoolean(key));
  }

  public void setBoolean(String key,boolean value) throws IllegalArgumentException {
    set(key, new Boolean(value));
  }

  public void set(String key, Object value) throws IllegalArgumentException {
    set(key, value, false);
  }

  /**
   * Fixed preferences are skipped silently here, but unknown keys still throw.
   */
  public void setOrIgnore(String key, Object value) {
    set(key, value, true);
  } 
  
  /**
   * CURRENT_ROLE is handled separately and must carry a String role name. For any other key, the
   * role and user preferences are each checked for being fixed before the value is written to the
   * user-side preference.
   */
  private void set(String key, Object value, boolean ignoreFixedValues) throws IllegalArgumentException
  {
    if (CURRENT_ROLE.equals(key)) {
      // An unknown name yields whatever getRole returns; a null is then rejected by setCurrentRole
      // with IllegalArgumentException.
      setCurrentRole(getSystemPreferences().getRole((String) value));
    }
    else {
      Preference rp = _currentRole.getPreference(key);
      if (rp != null && rp.isFixed()) {
        if (ignoreFixedValues) {
          return;
        }
        throw new IllegalArgumentException("The preference '" + key
            + "' is fixed in the current role '" + _currentRole + "'.");
      }
      
      ModifiablePreference p = (ModifiablePreference) _preferencesByName.get(key);
      if (p == null) {
        if (rp == null) {
          throw new IllegalArgumentException("There is no preference with name '" + key + "'.");
        }
        try {
          // The first write to a preference that only the role declares stores a clone, so the
          // role's own preference object is never modified; XmlPreference additionally deep-copies
          // its element.
          p = (ModifiablePreference) rp.clone();
        }
        catch (CloneNotSupportedException e) {
          throw new AssertionError("CloneNotSupportedException occured on cloning Preferences");
        }
        _preferencesByName.put(p.getName(), p);
      }

      if (p.isFixed()) {
        if (ignoreFixedValues) {
          return;
        }
        throw new IllegalArgumentException("Cannot set the fixed preference '" + p + "'.");
      }
      
      p.setValue(value);
    }
  }

  public Role getCurrentRole() {
    return _currentRole;
  }
  
  /**
   * Only non-null roles from the system's list are accepted. The new role name is also written
   * into the CURRENT_ROLE preference, which createEmptyNonRolePreferences always declares, so a
   * later store persists the switch.
   */
  public void setCurrentRole(Role r) {
    if (r == null) {
      throw new IllegalArgumentException("Null role is not allowed.");
    }
    // prohibit changing to a role that is not among the available roles.
    List availableRoles = getSystemPreferences().getAllRoles();

    if (!availableRoles.contains(r)) {
      throw new IllegalArgumentException("The role '" + r.getName()
          + "' is not allowed for this user.");
    }

    _currentRole = r;

    // explicit our role so we can save it.
    ModifiablePreference p = (ModifiablePreference) _preferencesByName.get(CURRENT_ROLE);
    p.setValue(r.getName());
  }

  /**
   * Looks up the editor by the object class handle's name. It returns null when the map is null or
   * empty, when the entry is missing, or when the entry is blank; for example, an entry of "  "
   * trims to length 0 and gives null.
   */
  public String getPreferredBlobEditor(CMObjClassHandle handle) {
    Map editors = (Map) get(BLOB_EDITORS);
    if (editors != null && !editors.isEmpty()) {
      String editor = (String) editors.get(handle.getName());
      if (editor != null && editor.trim().length() > 0) {
        return editor;
      }
    }
    return null;
  }

  public String toString() {
    return "Preferences(" + _preferencesByName + ", current role=" + _currentRole + ")";
  }

  /**
   * Throws NullPointerException if the preference has no value, because the cast Boolean is
   * unboxed.
   */
  public boolean wantsRelativeDates() {
    return getBoolean(SHOW_RELATIVE_DATES);
  }

}
