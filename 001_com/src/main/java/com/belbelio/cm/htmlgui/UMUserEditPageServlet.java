package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.htmlgui.views.BeamEditFieldView;
import com.belbelio.libs.htmlgui.views.BooleanEditFieldView;
import com.belbelio.libs.htmlgui.views.BrowseSelectEditFieldView;
import com.belbelio.libs.htmlgui.views.DateEditFieldView;
import com.belbelio.libs.htmlgui.views.MultiSelectEditFieldView;
import com.belbelio.libs.htmlgui.views.PopupEditFieldView;
import com.belbelio.libs.htmlgui.views.SplitMultiSelectEditFieldView;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;
import com.belbelio.libs.jif.PropertyValue;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.UserConfigAccessor;
import com.belbelio.libs.jif.um.UMGroupAccessor;
import com.belbelio.libs.jif.um.UMUserAccessor;
import com.belbelio.libs.jif.um.UMUserAttributeAccessor;
import com.belbelio.libs.util.History;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Diese Servlet erlaubt die Editierung eines User-Objektes der User-Management-Schicht. Das
 * Lesen und Schreiben der Benutzerdaten wird mittels der Klasse UMUserAccessor durchgefuehrt.
 */
public abstract class UMUserEditPageServlet extends CMEditPage {

  // Konstanten
  protected static final String PAGE_USER_VIEW = "UMUserViewPage.jsp";
  protected static final String PAGE_USER_SELECT = "UMUserSelectPage.jsp";
  protected static final String PAGE_GROUP_SELECT = "UMGroupSelectPage.jsp";
  protected static final String PAGE_ACTION_SELECT_OWNER = "actionSelectOwner";
  protected static final String PAGE_ACTION_SELECT_DEFAULT_GROUP = "actionSelectDefaultGroup";
  protected static final String PAGE_ACTION_SELECT_GROUP = "actionSelectGroup";

  protected static final String LCL_HEADER_TITLE_USER_EDIT = "header_title_user_edit";
  protected static final String LCL_HEADER_TITLE_USER_NEW = "header_title_user_new";
  protected static final String LCL_HEADER_SUBTITLE_USER_EDIT = "header_subtitle_user_edit";
  protected static final String LCL_HEADER_SUBTITLE_USER_NEW = "header_subtitle_user_new";

  protected static final String LCL_USER_EDIT_SELECTED_GROUPS_HEADER =
      "user_edit_selected_groups_header";
  protected static final String LCL_USER_EDIT_UNSELECTED_GROUPS_HEADER =
      "user_edit_unselected_groups_header";
  protected static final String LCL_USER_EDIT_SELECTED_PERMISSIONS_HEADER =
      "user_edit_selected_permissions_header";
  protected static final String LCL_USER_EDIT_UNSELECTED_PERMISSIONS_HEADER =
      "user_edit_unselected_permissions_header";

  // Liste der globalen Berechtigungen.
  protected static final String KEY_ALL_GLOBAL_PERMISSIONS = "allGlobalPermissions";

  // Liste aller Gruppennamen.
  private static final String KEY_ALL_GROUP_NAMES = "allGroupNames";
  private static final String KEY_GROUP_TITLES = "groupTitles";

  // Liste der Beschreibungen der Benutzer-Attribute.
  protected static final String KEY_ALL_EXTERNAL_ATTRIBUTE_DESCRIPTIONS = "allExternalDescriptions";

  // Allgemeine Konstanten fuer die View-Layer.
  protected static final int SIZE_FOR_TEXT_FIELDS = 50;
  protected static final int MAX_LENGTH_FOR_TEXT_FIELDS = 250;
  protected static final int SIZE_FOR_MULTISELECTION_FIELDS = 5;

  @Override
  protected void resetInstance() {
    super.resetInstance();
    // Set again after super.resetInstance() so that a reset in the superclass cannot clear it;
    // every edit of a reused instance checks whether the user was changed by others.
    setWantCheckIfObjectWasChangedByOthers(true);
  }

  /** Die Daten werden vom Application-Server besorgt. */
  @Override
  protected Map getValues(List keys) throws FatalErrorException {
    CMSystemInfo systemInfo = getSystemInfo();
    UMUserAccessor accessor = new UMUserAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());
    try {
      // Reads exactly the requested keys of the user named by getObjectId(); any
      // LocalizableException is escalated as fatal, so a failed read never yields a partial map.
      Map result = accessor.mget(getObjectId(), keys);
      return result;
    }
    catch (LocalizableException exception) {
      throw new FatalErrorException(exception);
    }
  }

  /** Die Liste der Default-Keys aus den Objekteigenschaften, inklusive der externen Attribute */
  @Override
  protected List getFetchKeys() {
    // Copied into an ArrayList because the list from Arrays.asList has a fixed size and addAll
    // below would throw UnsupportedOperationException.
    List fetchKeys =
        new ArrayList(Arrays.asList("login", "displayTitle", "realName", "email", "owner",
            "defaultGroup", "userLocked", "groups", "globalPermissions"));

    // The descriptions are in the top-level view only after fetchAllUserAttributes; before that
    // this is null and only the fixed keys are fetched.
    final Map externalUserAttributes =
        (Map) getFromTopLevelView(UMUserEditPageServlet.KEY_ALL_EXTERNAL_ATTRIBUTE_DESCRIPTIONS);
    if (externalUserAttributes != null) {
      fetchKeys.addAll(externalUserAttributes.keySet());
    }

    return fetchKeys;
  }

  @Override
  protected List getStoreKeys() {
    final List storeKeys =
        new ArrayList(Arrays.asList("realName", "email", "owner", "defaultGroup", "groups",
            "globalPermissions"));

    // When the logged-in user edits their own account, "userLocked" is not stored, so this page
    // never writes the lock state of one's own account.
    if (!loggedInUserEqualsUserToEdit()) {
      storeKeys.add("userLocked");
    }

    // The login is written only on creation, matching the read-only login field on the edit page.
    if (getIsCreatePage()) {
      storeKeys.add("login");
    }

    Map externalUserAttributes =
        (Map) getFromTopLevelView(UMUserEditPageServlet.KEY_ALL_EXTERNAL_ATTRIBUTE_DESCRIPTIONS);
    if (externalUserAttributes != null) {
      storeKeys.addAll(externalUserAttributes.keySet());
    }
    return storeKeys;
  }

  @Override
  protected String getViewPageName() {
    return UMUserEditPageServlet.PAGE_USER_VIEW;
  }

  @Override
  protected Map filterDataSourceBeforeStoring(Map dataSource) {
    // External attribute values are wrapped in a PropertyValue carrying their declared type; all
    // other keys are copied unchanged. For example, a key "x" described with type "date" becomes
    // new PropertyValue("date", value).
    Map allAttrDesc =
        (Map) getFromTopLevelView(UMUserEditPageServlet.KEY_ALL_EXTERNAL_ATTRIBUTE_DESCRIPTIONS);
    // Changes go into a copy, so the map being iterated is never modified and the caller's map
    // stays as it was.
    Map result = new HashMap(dataSource);
    for (Iterator iterator = dataSource.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();
      final String key = (String) entry.getKey();
      Map description = (Map) allAttrDesc.get(key);
      if (description != null) {
        result.put(key, new PropertyValue((String) description.get("type"), entry.getValue()));
      }
    }
    return result;
  }

  @Override
  protected Map filterDataSourceBeforeCreation(Map dataSource) {
    // New users get the same typed wrapping of external attributes as stored ones.
    return filterDataSourceBeforeStoring(dataSource);
  }

  @Override
  protected void storeObjectFromDataSource(Map dataSource) throws LocalizableException {
    // Nicht leere Werte von 'owner' und 'defaultGroup' werden in die Auswahl-Historien
    // uebernommen, damit sie auf den Auswahlseiten fuer Benutzer bzw. Gruppen
    // wieder angeboten werden koennen.
    History userHistory = CMHistories.getUserSelectionHistory(this);
    History groupHistory = CMHistories.getGroupSelectionHistory(this);

    Object ownerValue = dataSource.get("owner");
    if (ownerValue != null && !ownerValue.equals("")) {
      userHistory.add(ownerValue);
    }

    Object defaultGroupValue = dataSource.get("defaultGroup");
    if (defaultGroupValue != null && !defaultGroupValue.equals("")) {
      groupHistory.add(defaultGroupValue);
    }

    // Der JIF-Accessor veraendert die Benutzer-Eigenschaften und speichert diese ab.
    CMSystemInfo systemInfo = getSystemInfo();
    UMUserAccessor accessor = new UMUserAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());

    // Der Cache der Benutzerdaten muss explizit invalidiert werden.
    systemInfo.getUserData().invalidate();

    // If set throws, the histories have already been extended and the cache invalidated.
    accessor.set(getObjectId(), dataSource);
  }

  @Override
  protected String createNewObjectFromDataSource(Map dataSource) throws LocalizableException {
    // Der JIF-Accessor legt den Benutzer mit den Eigenschaften an.
    CMSystemInfo systemInfo = getSystemInfo();
    UMUserAccessor accessor = new UMUserAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());

    Map result = accessor.create(dataSource);
    // The new user is identified by the login returned from create; this becomes the page's object
    // id.
    return (String) result.get("login");
  }

  /**
   * Registriere die View, um ein externes Attribut des Typs type anzuzeigen.
   *
   * @param name
   *          der Name des Attributs
   * @param allAttrDesc
   *          die Attribut-Beschreibungen, nach Attributnamen abgelegt
   */
  protected void registerEditFieldViewForExternalKey(String name, Map allAttrDesc)
      throws NameAlreadyUsedException {
    // Callers pass only names contained in allAttrDesc (see registerEditFieldViewForKey), so desc
    // is present.
    Map desc = (Map) allAttrDesc.get(name);
    String type = (String) desc.get("type");
    if (type.equals("enum")) {
      final Object ovalues = desc.get("values");
      final List values;
      // A missing or non-list "values" entry yields a popup with no options instead of a
      // ClassCastException.
      if (ovalues instanceof List) {
        values = (List) ovalues;
      }
      else {
        values = new LinkedList();
      }
      PopupEditFieldView view = new PopupEditFieldView(name, values);
      registerSubView(view, name);
    }
    else if (type.equals("date")) {
      DateEditFieldView view =
          new DateEditFieldView(name, new UserConfigAccessor(getSystemInfo().getXmlapiConfig(), getSystemInfo().getClient()),
              getLocalizer());
      registerSubView(view, name);
    }
    else if (type.equals("multienum")) {
      final Object ovalues = desc.get("values");
      final List values;
      if (ovalues instanceof List) {
        values = (List) ovalues;
      }
      else {
        values = new LinkedList();
      }
      MultiSelectEditFieldView view = new MultiSelectEditFieldView(name, values, false);
      // Multi-enum fields show SIZE_FOR_MULTISELECTION_FIELDS (5) rows.
      view.setNumberOfRows(UMUserEditPageServlet.SIZE_FOR_MULTISELECTION_FIELDS);
      registerSubView(view, name);
    }
    else {
      // Alle uebrigen Typen werden wie Strings dargestellt.
      TextEditFieldView text =
          new TextEditFieldView(name, UMUserEditPageServlet.SIZE_FOR_TEXT_FIELDS,
              UMUserEditPageServlet.MAX_LENGTH_FOR_TEXT_FIELDS);
      registerSubView(text, name);
    }
  }

  /**
   * Prueft, ob der User, dessen Eigenschaften gerade veraendert werden sollen, mit dem gerade
   * eingeloggten Benutzer uebereinstimmt.
   */
  protected boolean loggedInUserEqualsUserToEdit() {
    // On a create page the login is usually not yet set; null counts as "not the logged-in user".
    String userToEdit = (String) get("login");
    if (userToEdit != null) {
      return userToEdit.equals(getSystemInfo().getLogin());
    }
    else {
      return false;
    }
  }

  /**
   * registriere die enstprechende EditFieldView anhand des Keys.
   *
   * @param fieldKey
   *          die Objekteigenschaft, fuer die ein View benoetigt wird
   */
  @Override
  protected void registerEditFieldViewForKey(String fieldKey) {
    // The map is read through get, not getFromTopLevelView.
    Map allAttrDesc = (Map) get(UMUserEditPageServlet.KEY_ALL_EXTERNAL_ATTRIBUTE_DESCRIPTIONS);
    try {
      if (fieldKey.equals("userLocked")) {
        // The second argument is true exactly when the logged-in user edits their own account, the
        // same case in which "userLocked" is left out of the stored keys.
        registerSubView(new BooleanEditFieldView("userLocked", loggedInUserEqualsUserToEdit()),
            fieldKey);
      }
      else if (fieldKey.equals("login")) {
        // Der Login kann nur beim Anlegen eines Benutzers editiert werden.
        final TextEditFieldView tv = new TextEditFieldView(fieldKey);
        if (!getIsCreatePage()) {
          tv.setIsReadOnly();
        }
        registerSubView(tv, fieldKey);
      }
      else if (fieldKey.equals("groups")) {
        BeamEditFieldView groupAssign =
            new BeamEditFieldView("groups", "groups", getLocalizedString(
                UMUserEditPageServlet.LCL_USER_EDIT_SELECTED_GROUPS_HEADER),
                (List) getFromTopLevelView(fieldKey), "browseSelectMultiSelect");
        // Group titles come from the KEY_GROUP_TITLES pool, filled in
        // initDataSourcesInInitialStage and extended by addGroupTitle.
        groupAssign.setTitlePoolKey(UMUserEditPageServlet.KEY_GROUP_TITLES);

        registerSubView(groupAssign, fieldKey);
      }
      else if (fieldKey.equals("globalPermissions")) {
        List permissions =
            (List) getFromTopLevelView(UMUserEditPageServlet.KEY_ALL_GLOBAL_PERMISSIONS);
        // Unselected header first, then selected; the permission keys and their localized labels
        // are passed as two lists in the same order.
        SplitMultiSelectEditFieldView split =
            new SplitMultiSelectEditFieldView(getLocalizedString(
                UMUserEditPageServlet.LCL_USER_EDIT_UNSELECTED_PERMISSIONS_HEADER),
                getLocalizedString(UMUserEditPageServlet.LCL_USER_EDIT_SELECTED_PERMISSIONS_HEADER),
                "globalPermissions", permissions, getLocalizedList(permissions));
        registerSubView(split, fieldKey);
      }
      else if (!allAttrDesc.containsKey(fieldKey)) {
        if (fieldKey.equals("defaultGroup")) {
          BrowseSelectEditFieldView view = new BrowseSelectEditFieldView(fieldKey);
          History history = CMHistories.getGroupSelectionHistory(this);
          view.setHistory(history);
          registerSubView(view, fieldKey);
        }
        else if (fieldKey.equals("owner")) {
          BrowseSelectEditFieldView view = new BrowseSelectEditFieldView(fieldKey);
          History history = CMHistories.getUserSelectionHistory(this);
          view.setHistory(history);
          registerSubView(view, fieldKey);
        }
        else {
          TextEditFieldView text =
              new TextEditFieldView(fieldKey, UMUserEditPageServlet.SIZE_FOR_TEXT_FIELDS,
                  UMUserEditPageServlet.MAX_LENGTH_FOR_TEXT_FIELDS);
          registerSubView(text, fieldKey);
        }
      }
      else { // Spezielle Behandlung bei externen Eigenschaften.
        registerEditFieldViewForExternalKey(fieldKey, allAttrDesc);
      }
    }
    catch (NameAlreadyUsedException exception) {
      // registerEditFieldViewForKey cannot declare NameAlreadyUsedException, so it is rethrown
      // unchecked; only its text is kept, not the exception as cause.
      throw new RuntimeException(exception.toString());
    }
  }

  protected Object get(String key) {
    // The edit subtitle includes the user's displayTitle; the create page uses a fixed text.
    if (key.equals("headerSubtitle")) {
      if (!getIsCreatePage()) {
        // Edit-Page
        return getLocalizedString(UMUserEditPageServlet.LCL_HEADER_SUBTITLE_USER_EDIT,
            new String[] {getDisplayValue("displayTitle")});
      }
      else {
        return getLocalizedString(UMUserEditPageServlet.LCL_HEADER_SUBTITLE_USER_NEW);
      }
    }
    if (key.equals("headerTitle")) {
      if (!getIsCreatePage()) {
        // Edit-Page
        return getLocalizedString(UMUserEditPageServlet.LCL_HEADER_TITLE_USER_EDIT);
      }
      else {
        return getLocalizedString(UMUserEditPageServlet.LCL_HEADER_TITLE_USER_NEW);
      }
    }
    else {
      return super.get(key);
    }
  }

  /** Prueft, ob es sich um einen Verschiebe-Button einer Split-View handelt. */
  private boolean isSplitViewButton(String name) {
    // endsWith is case-sensitive, so "globalLeft" and "globalRight" do not match "left"/"right"
    // and are listed separately.
    return (name.endsWith("left") || name.endsWith("right") || name.endsWith("globalLeft") ||
        name.endsWith("globalRight"));
  }

  /** Prueft, ob es sich um einen Browse-Button handelt. */
  private boolean isBrowseButton(String name) {
    return (name.endsWith("button_browse"));
  }

  /**
   * Bearbeite alle Anfragen von (den Buttons) der SubViews.
   *
   * Folgende Moeglichkeiten sind vorhanden: 1 Objekt und Gruppen Auswahl (Owner, Gruppe) 1 Daten
   * Transfer von links nach rechts und umgekehrt
   */
  @Override
  protected void dispatchButtonsOfSubViews() throws FatalErrorException, RedirectException {
    List buttonNames = getAllSubmitButtonNames();
    Iterator iterator = buttonNames.iterator();
    // Die Datenquellen werden initialisiert, damit die Views darauf zugreifen koennen.
    initDataSources();
    while (iterator.hasNext()) {
      String buttonName = (String) iterator.next();
      // Only the first pressed button is handled; the RedirectException below ends the loop.
      if (isButtonPressed(buttonName)) {
        rememberAnchor(buttonName);
        try {
          // Schiebeoperationen zwischen den MultiSelect-Feldern behandeln.
          if (BeamEditFieldView.isMoveButton(buttonName)) {
            updateDataSourceFromRequest();
          }
          else if (isSplitViewButton(buttonName)) {
            updateDataSourceFromRequest();
          }
          else if (isBrowseButton(buttonName)) {
            // The browse button is mapped to its sub view, and the view name picks the action; any
            // browse view other than "owner" and "defaultGroup" opens the group selection.
            View view = getSubView(buttonName);
            String name = view.getName();
            if (name.equals("owner")) {
              actionBrowseOwner();
            }
            else if (name.equals("defaultGroup")) {
              actionBrowseDefaultGroup();
            }
            else { // Browse-Button der Gruppenzuordnung
              actionBrowseGroups();
            }
          }
        }
        catch (NormalErrorException exception) {
          redirectToNormalError(exception);
        }

        // Nach der Bearbeitung wird zur Seite zurueckgeleitet.
        throw new RedirectException(getAnchorSupportURL());
      }
    }
  }

  /** Erzeuge die benoetigten SubViews. */
  @Override
  protected void initSubViews() {
    super.initSubViews();
  }

  /** Die Daten werden vom Application-Server besorgt. */
  @Override
  protected void initDataSourcesInInitialStage() throws FatalErrorException {
    // Both lists are put into the top-level view before the superclass step; getFetchKeys and
    // getStoreKeys read the attribute descriptions from there and fall back to the fixed keys when
    // they are absent.
    fetchAllGlobalPermissions();
    fetchAllUserAttributes();
    super.initDataSourcesInInitialStage();

    // Fetch group titles:
    List groups = (List) get("groups");
    setToTopLevelView(UMUserEditPageServlet.KEY_GROUP_TITLES, fetchGroupTitles(groups));
  }

  /**
   * Liefert die Displayvalues von den Gruppen, die zurueckgegeben werden.
   */
  private Map fetchGroupTitles(List groups) throws FatalErrorException {
    CMSystemInfo systemInfo = getSystemInfo();
    UMGroupAccessor accessor = new UMGroupAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());
    Map groupTitles = null;
    // For null or empty input the server is not asked and an empty HashMap is returned.
    if ((groups != null) && !(groups.isEmpty())) {
      try {
        groupTitles = accessor.getDisplayTitles(groups);
      }
      catch (LocalizableException exception) {
        throw new FatalErrorException(exception);
      }
    } else {
      groupTitles = new HashMap();
    }
    return groupTitles;
  }

  /**
   * Es wird hier nur eine Gruppe angefordert.
   */
  private void addGroupTitle(String group) throws FatalErrorException {
    List groupList = new Vector();
    groupList.add(group);
    // Expects the title pool set in initDataSourcesInInitialStage; the existing map is extended in
    // place and stored again.
    final Map groupTitles = (Map) get(UMUserEditPageServlet.KEY_GROUP_TITLES);
    groupTitles.putAll(fetchGroupTitles(groupList));
    setToTopLevelView(UMUserEditPageServlet.KEY_GROUP_TITLES, groupTitles);
  }

  /** Die Daten werden vom Application-Server besorgt. */
  private void fetchAllGlobalPermissions() throws FatalErrorException {
    XmlConfig config;
    CMSystemInfo systemInfo = getSystemInfo();
    SystemConfigAccessor systemConfigAccessor =
        new SystemConfigAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());
    try {
      config = systemConfigAccessor.getElements("userManagement.globalPermissions");
      setToTopLevelView(UMUserEditPageServlet.KEY_ALL_GLOBAL_PERMISSIONS, config.getValues());
    }
    catch (LocalizableException exception) {
      throw new FatalErrorException(exception);
    }
  }

  /** Die Daten werden vom Application-Server besorgt. */
  private void fetchAllUserAttributes() throws FatalErrorException {
    // Der JIF-Accessor liefert die Beschreibungen der Benutzer-Attribute.
    CMSystemInfo systemInfo = getSystemInfo();
    UMUserAttributeAccessor accessor = new UMUserAttributeAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());
    // Only name, type and values of each attribute are requested; these are the entries read by
    // registerEditFieldViewForExternalKey and filterDataSourceBeforeStoring.
    final List properties = new Vector(3);
    properties.add("name");
    properties.add("type");
    properties.add("values");
    final List result;
    try {
      result = accessor.list(properties);
    }
    catch (LocalizableException exception) {
      throw new FatalErrorException(exception);
    }
    // Descriptions are keyed by attribute name; if two have the same name, the later one replaces
    // the earlier.
    final Map attrDesc = new HashMap(result.size());
    for (Iterator it = result.iterator(); it.hasNext();) {
      final Map description = (Map) it.next();
      final String name = (String) description.get("name");
      attrDesc.put(name, description);
    }
    setToTopLevelView(UMUserEditPageServlet.KEY_ALL_EXTERNAL_ATTRIBUTE_DESCRIPTIONS, attrDesc);
  }

  /** Auswahl des Inhabers; Benutzer und Gruppen werden zur Auswahl angeboten. */
  protected void actionBrowseOwner() throws RedirectException {
    try {
      Microtran microtran = getMicrotran();
      // Current form input is taken over first so it is not lost while the selection page is
      // shown.
      updateDataSourceFromRequest();

      // The owner can be a user or a group, so both selections are offered.
      microtran.setAttribute("wantsUserSelection", Boolean.TRUE);
      microtran.setAttribute("wantsGroupSelection", Boolean.TRUE);
      // A search string left from an earlier selection is cleared so the selection page starts
      // without it.
      microtran.removeAttribute("searchString");

      // On return the selection page triggers PAGE_ACTION_SELECT_OWNER, which dispatchAction maps
      // to actionSelectOwner; "actionAbortSelection" is used on cancel.
      redirectToSubPage(UMUserEditPageServlet.PAGE_USER_SELECT, null,
          UMUserEditPageServlet.PAGE_ACTION_SELECT_OWNER, "actionAbortSelection");
    }
    catch (NormalErrorException exception) {
      redirectToNormalError(exception);
    }

  }

  protected void actionBrowseDefaultGroup() throws RedirectException {
    try {
      Microtran microtran = getMicrotran();
      updateDataSourceFromRequest();

      microtran.setAttribute("wantsUserSelection", Boolean.FALSE);
      microtran.setAttribute("wantsGroupSelection", Boolean.TRUE);
      microtran.removeAttribute("searchString");

      redirectToSubPage(UMUserEditPageServlet.PAGE_GROUP_SELECT, null,
          UMUserEditPageServlet.PAGE_ACTION_SELECT_DEFAULT_GROUP,
          "actionAbortSelection");
    }
    catch (NormalErrorException exception) {
      redirectToNormalError(exception);
    }

  }

  protected void actionBrowseGroups() throws RedirectException {
    try {
      Microtran microtran = getMicrotran();
      updateDataSourceFromRequest();

      // Unlike the other browse actions, a stored "searchString" is kept here.
      microtran.setAttribute("wantsUserSelection", Boolean.FALSE);
      microtran.setAttribute("wantsGroupSelection", Boolean.TRUE);

      redirectToSubPage(UMUserEditPageServlet.PAGE_GROUP_SELECT, null,
          UMUserEditPageServlet.PAGE_ACTION_SELECT_GROUP, "actionAbortSelection");
    }
    catch (NormalErrorException exception) {
      redirectToNormalError(exception);
    }

  }

  /**
   * Uebernimmt die Auswahl aus der Auswahlseite (Inhaber, Default-Gruppe bzw. Gruppe) in die
   * Datenquelle.
   */
  protected void actionSelectOwner() throws RedirectException {
    Map dataSource = getDataSource();

    Microtran microtran = getMicrotran();
    // Das selektierte Objekt wird aus dem Microtran geholt
    // und das Attribut anschliessend entfernt.
    String selectedOwner = (String) microtran.getAttribute("selectedObjectId");
    // The attribute is removed so a later selection does not pick up this value again.
    microtran.removeAttribute("selectedObjectId");

    // The value is stored as read, null if the selection page set none.
    dataSource.put("owner", selectedOwner);

    throw new RedirectException(getAnchorSupportURL());
  }

  protected void actionSelectDefaultGroup() throws RedirectException  {
    Map dataSource = getDataSource();

    Microtran microtran = getMicrotran();
    // Das selektierte Objekt wird aus dem Microtran geholt
    // und das Attribut anschliessend entfernt.
    String selectedDefaultGroup = (String) microtran.getAttribute("selectedObjectId");
    microtran.removeAttribute("selectedObjectId");

    dataSource.put("defaultGroup", selectedDefaultGroup);

    throw new RedirectException(getAnchorSupportURL());
  }

  protected void actionSelectGroup() throws FatalErrorException, RedirectException {
    Map dataSource = getDataSource();

    Microtran microtran = getMicrotran();
    // Das selektierte Objekt wird aus dem Microtran geholt.
    String selectedGroup = (String) microtran.getAttribute("selectedObjectId");
    // The list held in the data source is extended in place; it must not be null.
    List groups = (List) dataSource.get("groups");
    if (!groups.contains(selectedGroup)) {
      groups.add(selectedGroup);
    }
    dataSource.put("groups", groups);

    // Attribut im Microtran entfernen.
    microtran.removeAttribute("selectedObjectId");

    dataSource.put(UMUserEditPageServlet.KEY_ALL_GROUP_NAMES, selectedGroup);

    // The title of the new group is fetched at once so the beam view can show it.
    addGroupTitle(selectedGroup);

    throw new RedirectException(getAnchorSupportURL());
  }

  @Override
  protected void dispatchAction(String action) throws FatalErrorException, RedirectException, StartMicrotranException {
    // These action names are the ones passed to redirectToSubPage by the browse actions; all
    // others go to the superclass.
    if (action.equals(UMUserEditPageServlet.PAGE_ACTION_SELECT_OWNER)) {
      actionSelectOwner();
    }
    else if (action.equals(UMUserEditPageServlet.PAGE_ACTION_SELECT_DEFAULT_GROUP)) {
      actionSelectDefaultGroup();
    }
    else if (action.equals(UMUserEditPageServlet.PAGE_ACTION_SELECT_GROUP)) {
      actionSelectGroup();
    }
    else {
      super.dispatchAction(action);
    }
  }

  /**
   * Aktuelle Lokalisierung hinsichtlich this.
   *
   * @param key
   *          der Schlüssel für die anzugebende Lokalisierung.
   * @return zu key lokalisierter String
   */
  public String getLocalizedString(String key) {
    // Localization always uses this page as context; the overloads below differ only in parameters
    // and list form.
    return getLocalizer().getLocalizedString(key, this);
  }

  /**
   * Aktuelle Lokalisierung hinsichtlich this.
   *
   * @param key
   *          der Schlüssel für die anzugebende Lokalisierung.
   * @param params
   *          die Parameter für die Formatierung des mit key referenzierten Lokalisierungstexts.
   * @return zu key lokalisierter und mit params formatierter String
   */
  public String getLocalizedString(String key, Object[] params) {
    return getLocalizer().getLocalizedString(key, params, this);
  }

  /**
   * Aktuelle Lokalisierung hinsichtlich this.
   *
   * @param keyList
   *          die Schlüssel für die anzugebende Lokalisierung.
   * @return die Liste der zu den Schlüsseln lokalisierten Strings
   */
  public List getLocalizedList(List keyList) {
    return getLocalizer().getLocalizedList(keyList, this);
  }

  /**
   * Aktuelle Lokalisierung hinsichtlich this.
   *
   * @param keyList
   *          die Schlüssel für die anzugebende Lokalisierung.
   * @param paramsList
   *          die Parameter für die Formatierung der Lokalisierungstexte.
   * @return die Liste der zu den Schlüsseln lokalisierten und formatierten Strings
   */
  public List getLocalizedList(List keyList, List paramsList) {
    return getLocalizer().getLocalizedList(keyList, paramsList, this);
  }
}
