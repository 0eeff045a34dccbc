package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.cm.htmlgui.CMGuard;
import com.belbelio.cm.htmlgui.CMSystemInfo;
import com.belbelio.cm.htmlgui.browse.preview.PreviewServlet;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.ConfigAccessor;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.UserConfigAccessor;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is an in-memory representation of the user preferences. It keeps a map
 * of preferences.
 * 
 */
public final class Preferences implements PreferencesConstants {
    
    /** logger for this class */
    private static Log _log = LogFactory.getLog(Preferences.class);
    
    /**
     * Element under the preferences root that holds all non-global preferences; global ones sit
     * directly under the root. SESSION_KEY has the same text but is an independent session
     * attribute name.
     */
    public static final String GUI_ELEMENT = "guiPreferences";
    
    /**
     * Session attribute under which the per-session instance is cached, so later requests of the
     * same session reuse it instead of parsing again.
     */
    public static final String SESSION_KEY = "guiPreferences"; 
    
    
    /** The user's preferences by name */
    private final Map/*<String,Preference>*/ _preferencesByName;
    
    /**
     * The default user preferences as defined in the user management.
     */
    private static Map _defaultPreferencesByName;
    
    /**
     * The GUI config preferences as defined in the "gui" config.
     */
    private static Map _configPreferencesByName;
    
    private Role _currentRole;
    
    private static RolesRepository _rolesRepository;
    
    /**
     * Per-thread current instance. Each createInstance(HttpSession, SystemInfo) call sets it,
     * getInstance() reads it and clearInstance() resets it. A pooled thread keeps the previous
     * value until it is set again.
     */
    private static ThreadLocal/*<Preferences>*/ _preferences =
            new ThreadLocal/*<Preferences>*/();
    
    
    /**
     * Creates a preference list with all available config preferences.
     * <p>
     * These preferences come from "gui.xml".
     */
    protected static List/*<Preference>*/ createEmptyConfigPreferences() {
        // Each call returns fresh preference objects, because parsing stores the parsed values in
        // the objects themselves. The two-argument parsePreferenceValues requires every one of
        // these, so a "gui" config lacking any of them is rejected.
        List/*<Preference>*/ preferences = new ArrayList/*<Preference>*/();
        preferences.add(new XmlPreference(PREVIEW_MASTER_TEMPLATES, true));
        preferences.add(new MapPreference(JRE_VERSION_SPECIFICATION, true,
                new StringPreference(JRE_VERSION_CLSID, true)));
        preferences.add(new SetPreference(DYNAMIC_PREVIEW_EXTENSIONS, true,
                new StringPreference("extension", true)));
        preferences.add(new StringPreference(DYNAMIC_PREVIEW_URL, true));
        preferences.add(new StringPreference(DYNAMIC_PREVIEW_DIRECTORY, true));
        
        preferences.add(new XmlPreference(CONTENT_MENU, true));
        preferences.add(new XmlPreference(CONTENT_INSPECTORS, true));
        preferences.add(new ListPreference(FONT_FAMILY, true,
                new StringPreference("item", true)));
        preferences.add(new ListPreference(FONT_SIZE, true,
                new StringPreference("item", true)));

        return preferences;
    }
    
    /**
     * Creates a preference list with all available preferences that are not
     * part of any role.
     */
    protected static List/*<Preference>*/ createEmptyNonRolePreferences() {
        // Fresh objects per call, as above. Every entry here is mandatory in the three-argument
        // parsePreferenceValues, global or not. CURRENT_ROLE must stay in this list because
        // createInstance dereferences its entry without a null check.
        List/*<Preference>*/ preferences = new ArrayList/*<Preference>*/();
        preferences.add(new ListPreference(LANGUAGES, true,
                new StringPreference(null, true)));
        preferences.add(new StringPreference(TIME_ZONE, true));

        preferences.add(new StringPreference(CURRENT_ROLE, false));
        preferences.add(new MapPreference(EXTERNAL_EDITORS, false,
                new StringPreference(null, false)));
        
        preferences.add(new StringPreference(EXTERNAL_EDITOR_ENCODING, false));
        
        // These are the dumb-style user preferences
        preferences.add(new StringPreference(START_AREA, false));
        preferences.add(new StringPreference(STARTING_PUBLICATION, false));
        preferences.add(new StringPreference(THEME_NAME, false));
        preferences.add(new XmlPreference(USER_MENU, false));
        preferences.add(new XmlPreference(USER_SEARCHES, false));
        preferences.add(new StylePreference(USER_STYLE, false));
        preferences.add(new BooleanPreference(WANT_WORKFLOW_CONFIRMATION, false));
        preferences.add(new BrowserStates.BrowserStatesPreference());
        preferences.add(new MapPreference(BLOB_EDITORS, false,
                new StringPreference(null, true)));
        preferences.add(new HistoryPreference(OBJ_CLASS_HISTORY, false,
                new StringPreference("objClass", false), 10));
        preferences.add(new HistoryPreference(OBJECT_HISTORY, false,
                new StringPreference("object", false), 10));
        return preferences;
    }
    

    /**
     * Convenience method.
     * Parses all preference values from the supplied XML tree.
     * <p>
     * The names not contained in <code>nonRolePreferences</code> or <code>
     * rolePreferences</code> will be ignored with a warning.
     * Undeclared preferences will be reported with a warning.
     * 
     * @param rootElement	An XML node describing all the preferences
     * @param nonRolePreferences	A collection of valid preferences that are
     *		not part of any role
     * @param rolePreferences	A collection of valid preferences that are part
     *		of the current role
     * @return	A map of all preferences from <code>nonRolePreferences</code> and
     *		<code>rolePreferences</code> by their names
     * @throws	ParseException	 	Upon structural problems in the XML tree.
     */
    protected static Map/*<Preference>*/ parsePreferenceValues(Element rootElement,
            Collection/*<Preference>*/ nonRolePreferences,
            Collection/*<Preference>*/ rolePreferences)
            throws ParseException {
        // All non-role preferences plus the global role preferences are required; non-global role
        // preferences are optional. Global ones are read from direct children of rootElement, the
        // others from its GUI_ELEMENT child. The result map holds the passed-in objects after
        // parseXml, not copies.
        assert nonRolePreferences != null;
        assert rolePreferences != null;
        Map/*<Preference>*/ foundPreferences = new HashMap/*<Preference>*/();
        
        // check uniqueness of preferences in the Java source
        List/*<Preference>*/ allPreferences =
                new ArrayList/*<Preference>*/(nonRolePreferences);
        // A name declared twice across both collections is a programming error and raises
        // IllegalArgumentException, not ParseException.
        allPreferences.addAll(rolePreferences);
        Set/*<String>*/ definedPreferenceNames = new HashSet/*<String>*/();
        for (Iterator/*<Preference>*/ nameIterator =
                allPreferences.iterator(); nameIterator.hasNext();) {
            String name = ((Preference) nameIterator.next()).getName();
            if (!definedPreferenceNames.add(name)) {
                throw new IllegalArgumentException("The preference " + name +
                        " is declared twice in the Java source.");
            }
        }
        
        // find all required declared preferences in the input XML
        Set/*<String>*/ nonGlobalKeys = new HashSet/*<String>*/();
        // Seeded with every non-role preference; the loop then adds the global ones, so only
        // non-global role preferences stay optional.
        Set/*<Preference>*/ requiredPreferences =
                new HashSet/*<Preference>*/(nonRolePreferences);
        for (Iterator/*<Preference>*/ classifyIterator = allPreferences.iterator();
                classifyIterator.hasNext();) {
            Preference p = (Preference) classifyIterator.next();
            if (p.isGlobal()) {
                requiredPreferences.add(p);
            } else {
                nonGlobalKeys.add(p.getName());
            }
        }
        
        // parse XML
        Set/*<String>*/ missingPreferenceNames = new HashSet/*<String>*/();
        Element valuesElement = XmlUtil.getChild(rootElement, GUI_ELEMENT);
        for (Iterator/*<Preference>*/ parseIterator =
                allPreferences.iterator(); parseIterator.hasNext();) {
            Preference p = (Preference) parseIterator.next();
            String name = p.getName();
            
            Element element;
            if (p.isGlobal()) {
                element = XmlUtil.getChild(rootElement, name);
            } else {
                element = XmlUtil.getChild(valuesElement, name);
            }
            // Missing required names are collected and thrown together after the loop, so one
            // exception lists all of them.
            if (element == null) {
                if (requiredPreferences.contains(p)) {
                    missingPreferenceNames.add(name);
                }
            } else {
                // Only preferences whose element exists end up in the result map.
                p.parseXml(element);
                foundPreferences.put(name, p);
            }
        }

        // complain about all remaining non-global preferences
        Set/*<String>*/ foundNonGlobalKeys = new HashSet/*<String>*/();
        // Only the GUI_ELEMENT children are scanned here. A repeated element name, known or not,
        // is a ParseException; an unknown name only logs a warning.
        for (Element element = XmlUtil.getFirstElementChild(valuesElement);
                element != null; element = XmlUtil.getNextElementSibling(element)) {
            String name = element.getNodeName();
            if (!foundNonGlobalKeys.add(name)) {
                throw new ParseException("The preference '" + name +
                        "' is defined at least twice.");
            }
            if (!nonGlobalKeys.contains(name)) {
                _log.warn("The element '" + name + "' contains an unknown " +
                        "preference.");
            }
        }
        
        // complain about missing mandatory preferences
        if (!missingPreferenceNames.isEmpty()) {
            // Thrown only after all present preferences were parsed, so the passed-in objects may
            // already hold new values.
            throw new ParseException("The following preferences are missing: " +
                    missingPreferenceNames);
        }
        
        return foundPreferences;
    }
    
    /**
     * Creates a map of the supplied preferences by their names.
     * 
     * @param preferences	A collection of preferences
     * @return	A map of all preferences from <code>preferences</code> by their
     *		names
     */
    protected static Map/*<Preference>*/ createPreferencesMap(
            Collection/*<Preference>*/ preferences) {
        // With duplicate names the later preference silently replaces the earlier one.
        Map/*<Preference>*/ result = new HashMap/*<Preference>*/();
        for (Iterator/*<Preference>*/ iterator =
                preferences.iterator(); iterator.hasNext();) {
            Preference p = (Preference) iterator.next();
            result.put(p.getName(), p);
        }
        return result;
    }
    
    /**
     * Convenience method.
     * Parses all preference values from the supplied XML tree.
     * <p>
     * The names not contained in <code>preferences</code> will be ignored with a
     * warning. Undeclared preferences will be reported with a warning.
     * 
     * @param rootElement	An XML node describing all the preferences
     * @param preferences	A collection of preferences whose values to find in
     *		the XML tree
     * @return	A map of all preferences from <code>preferences</code> by their
     *		names
     * @throws	ParseException	 	Upon missing or doubly defined
     *		preferences.
     */
    protected static Map/*<Preference>*/ parsePreferenceValues(Element rootElement,
            Collection/*<Preference>*/ preferences)
            throws ParseException {
        assert preferences != null;
        Map/*<Preference>*/ foundPreferences = new HashMap/*<Preference>*/();
        // Every preference in the collection is required. Elements are matched by node name among
        // the direct children of rootElement only.
        Map/*<Preference>*/ preferenceMap = createPreferencesMap(preferences);
        Set/*<String>*/ missingPreferenceNames =
                new HashSet/*<String>*/(preferenceMap.keySet());
        
        // parse XML
        for (Element element = XmlUtil.getFirstElementChild(rootElement);
                element != null; element = XmlUtil.getNextElementSibling(element)) {
            String name = element.getNodeName();
            Preference p = (Preference) preferenceMap.get(name);
            if (p == null) {
                _log.warn("The element '" + name + "' contains an unknown " +
                        "preference.");
            } else {
                p.parseXml(element);
                // parseXml has already run on the repeated element before the duplicate is
                // detected, so p holds the later value when the exception is thrown.
                if (foundPreferences.put(name, p) != null) {
                    throw new ParseException("The preference '" + name +
                            "' is defined at least twice.");
                }
                missingPreferenceNames.remove(name);
            }
        }
        
        // complain about missing mandatory preferences
        if (!missingPreferenceNames.isEmpty()) {
            throw new ParseException("The following preferences are missing " +
                    "in element '" + rootElement.getNodeName() + "': " +
                    missingPreferenceNames);
        }
        
        return foundPreferences;
    }
    
    /**
     * Convenience method.
     * Builds the XML tree for all preference values.
     * 
     * @param valuesElement	An XML node for the preference values
     * @param preferences	A collection of preferences whose values to create
     *		in the XML tree
     */
    protected static void buildPreferencesElement(Element valuesElement,
            Collection/*<Preference>*/ preferences) {
        for (Iterator/*<Preference>*/ iterator =
                preferences.iterator(); iterator.hasNext();) {
            Preference p = (Preference) iterator.next();
            buildXml(valuesElement, p);
        }
    }
    
    /**
     * Creates and appends an element for {@code thing} to {@code parent} and
     * delegates building {@code thing}'s subtree to it.
     * 
     * @return the appended element
     */
    public static Element buildXml(Element parent, Xmlizable thing) {
        // The child is created in the parent's owner document, and its element name is the thing's
        // name, hence the assertion.
        Document document = parent.getOwnerDocument();
        assert thing.getName() != null;
        Element child = document.createElement(thing.getName());
        child = (Element) parent.appendChild(child);
        thing.buildXml(child);
        return child;
    }
    
    
    /**
     * Creates or returns the session's Preferences instance.
     * 
     * @param pi	the request context
     */
    public static Preferences createInstance(RequestContext pi)
            throws LocalizableException, ParseException {

        // getSession(true) creates a session if none exists, so a session is always passed on.
        HttpSession session = pi.getRequest().getSession(true);
        SystemInfo systemInfo = pi.getSystemInfo();
        assert (systemInfo != null);

        return createInstance(session, systemInfo);
    }


    /**
     * Synchronized on the class, so the shared roles repository, config preferences and default
     * preferences are loaded by one thread at a time.
     */
    public static synchronized Preferences createInstance(HttpSession session, SystemInfo systemInfo)
            throws LocalizableException, ParseException {
        Preferences preferences =
                (Preferences) session.getAttribute(SESSION_KEY);

        XMLAPIClient client = systemInfo.getClient();
        ConfigAccessor accessor = new SystemConfigAccessor(client);
        
        // The roles repository and the "gui" config preferences are loaded together on first use
        // and shared by all sessions.
        if (_rolesRepository == null) {
            XmlConfig guiConfig = accessor.getElements("gui");
            try {
                _rolesRepository = RolesRepository.createInstance(
                    guiConfig.getRootElement());
                _configPreferencesByName = parsePreferenceValues(
                    guiConfig.getRootElement(),
                    createEmptyConfigPreferences());
            } catch (ParseException e) {
                // Both are reset on a parse failure, so the next call retries the whole load
                // instead of keeping a half-initialized pair.
                _rolesRepository = null;
                _configPreferencesByName = null;
                throw e;
            }
        }

        // A new instance is built only when the session has none; otherwise the cached one is
        // reused and just bound to this thread.
        if (preferences == null) {
            Map preferencesByName = parsePreferenceValues(systemInfo
                    .getPreferences().getRootElement(),
                    createEmptyNonRolePreferences(), Role.createEmptyPreferences());
            // CURRENT_ROLE is a required non-role preference, so after a successful parse this map
            // lookup does not return null.
            String currentRoleName =
                    (String) ((Preference) preferencesByName.get(CURRENT_ROLE))
                    .getValue();
            // A stored role name unknown to the repository is reported as a parse error, not
            // replaced by another role.
            Role currentRole = _rolesRepository.getRole(currentRoleName);
            if (currentRole == null) {
                throw new ParseException("The current role '" + currentRoleName +
                        "' is not among the available roles '" +
                        _rolesRepository.getRoles() + "'.");
            } else {
                preferences = new Preferences(currentRole, preferencesByName);
                session.setAttribute(SESSION_KEY, preferences);
                SessionData sessionData = SessionData.getInstance(session);
                // The session data must hold a CMGuard under "guard"; it is told about the new
                // instance.
                CMGuard guard = (CMGuard) sessionData.get("guard");
                guard.registerPreferences(preferences);
                // Same monitor as the enclosing static synchronized method. The defaults come from
                // the user management config, hold only non-role preferences because the role
                // collection is empty, and are loaded once, when the first new session instance is
                // built.
                synchronized (Preferences.class) {
                    if (_defaultPreferencesByName == null) {
                        XmlConfig config = accessor.getElements(
                                "userManagement.preferences");
                        Map defaultPreferencesByName = parsePreferenceValues(
                                config.getRootElement(),
                                createEmptyNonRolePreferences(),
                                Collections.EMPTY_SET);
                        // Read-only because every instance shares this map; the parsed preference
                        // objects inside are the same ones.
                        _defaultPreferencesByName = Collections.unmodifiableMap(
                                defaultPreferencesByName);
                    }
                }
                _log.debug("Preferences created.");
            }
        }
        // Runs for cached instances as well, so getInstance() on this thread returns this
        // session's preferences.
        _preferences.set(preferences);

        return preferences;
    }

    /**
     * Unbinds only this thread; the instance cached in the session is untouched.
     */
    public static synchronized void clearInstance() {
        _preferences.set(null);
    }
    

    /**
     * Creates a new Preferences instance for the specified user.
     * 
     * @param login	the obj name of the simple user for whom to deserialize
     *		the preferences
     * @return	the Preferences instance for the specified user
     * @throws	LocalizableException	upon XML API communication problems
     * @throws	NullPointerException an XML or name is {@code null}
     * @throws	ParseException if an XML tree structure is not as expected
     */
    public static Preferences createInstance(String login)
            throws LocalizableException, ParseException {
        // Builds another user's preferences: the instance is neither cached in a session nor bound
        // to the thread. _rolesRepository is only loaded by createInstance(HttpSession,
        // SystemInfo), which must have run before this.
        CMSystemInfo systemInfo = CMSystemInfo.getInstance();
        assert !systemInfo.getLogin().equals(login);
        UserConfigAccessor accessor = new UserConfigAccessor(
            systemInfo.getClient());
        XmlConfig xmlConfig = accessor.getAll(login);
        Map preferencesByName = parsePreferenceValues(xmlConfig
                .getRootElement(), createEmptyNonRolePreferences(), 
                Role.createEmptyPreferences());
        String currentRoleName = (String) ((Preference) preferencesByName
                .get(CURRENT_ROLE)).getValue();
        Role currentRole = _rolesRepository.getRole(currentRoleName);
        if (currentRole == null) {
            throw new ParseException("The current role '" + currentRoleName
                    + "' is not among the available roles '"
                    + _rolesRepository.getRoles() + "'.");
        }
        return new Preferences(currentRole, preferencesByName);
    }

    /**
     * Stores the specified instance of preferences for the specified user.
     * 
     * @param instance	the Preferences instance to store
     * @param systemInfo	the {@link com.belbelio.libs.htmlgui.SystemInfo} instance
     * @param login	the obj name of the simple user for whom to serialize the
     *		preferences; if {@code null} the user from {@code systemInfo} is
     *		assumed; the user from {@code systemInfo} will be informed
     * @throws	LocalizableException	upon execution problems
     */
    public static void store(Preferences instance, SystemInfo systemInfo,
            String login) throws LocalizableException {
        // With login null the current user's preferences document from systemInfo is rewritten and
        // systemInfo is told to refresh; otherwise the named user's full config is fetched,
        // rewritten and sent back.
        UserConfigAccessor accessor = new UserConfigAccessor(
                systemInfo.getClient());
        XmlConfig xmlConfig = login == null ? systemInfo.getPreferences()
                : accessor.getAll(login);
        instance.buildXml(xmlConfig);
        accessor.setPreferences(xmlConfig, login);
        if (login == null) {
            systemInfo.updatePreferences(true);
        }
    }

    public static Preferences getInstance() {
        // Throws on threads where createInstance(HttpSession, SystemInfo) has not run yet or
        // clearInstance() was called last.
        if (_preferences.get() == null) {
            throw new IllegalStateException("The Preferences instance has " +
                    "not been set with createInstance(...) yet.");
        }
        return (Preferences) _preferences.get();
    }
    
    /**
     * Creates a new Preferences instance. 
     */
    protected Preferences(Role currentRole, Map preferencesByName) {
        // The map is kept as passed, not copied; set() may add entries to it.
        _currentRole = currentRole;
        _preferencesByName = preferencesByName;
    }
    
    /**
     * Replaces instead of appending: the old GUI_ELEMENT and each global preference's old element
     * are removed before new ones are built. Only preferences in this instance's map are written,
     * including role preferences that set() cloned into it. The rebuilt global elements, then
     * GUI_ELEMENT, go to the end of the root.
     */
    public void buildXml(XmlConfig config) {
        try {
            Document document = config.getDocument();
            Element globalElement = config.getRootElement();

            Element guiElement = XmlUtil.getChild(globalElement, GUI_ELEMENT);
            if (guiElement != null) {
                globalElement.removeChild(guiElement);
            }
            
            Collection/*<Preference>*/ guiPreferences =
                    new ArrayList/*<Preference>*/();
            Collection/*<Preference>*/ globalPreferences =
                    new ArrayList/*<Preference>*/();
            for (Iterator/*<Preference>*/ iterator =
                    _preferencesByName.values().iterator(); iterator.hasNext();) {
                Preference p = (Preference) iterator.next();
                String name = p.getName();
                if (p.isGlobal()) {
                    // The global preference is expected to have an element under the root already,
                    // as parsing required one.
                    Element child = XmlUtil.getChild(globalElement, name);
                    globalElement.removeChild(child);
                    globalPreferences.add(p);
                } else {
                    guiPreferences.add(p);
                }
            }
            buildPreferencesElement(globalElement, globalPreferences);
            
            guiElement = document.createElement(GUI_ELEMENT);
            globalElement.appendChild(guiElement);
            buildPreferencesElement(guiElement, guiPreferences);
        } catch (ConfigException e) {
            // ConfigException is rethrown unchecked, so callers of buildXml see only a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the value of the preference with the given name.
     * 
     * @param key	the name of the preference to get
     * @return	the value
     * @throws IllegalArgumentException
     */
    public Object get(String key) throws IllegalArgumentException {
        return getPreference(key).getValue();
    }

    /**
     * Returns the value of the config preference with the given name
     * 
     * @param key
     *            the name of the preference to get
     * @return the value
     * @throws IllegalArgumentException
     */
    public Object getConfig(String key) throws IllegalArgumentException {
        return getConfigPreference(key).getValue();
    }


    /**
     * Determines the Preference for the given role and name. The role can be
     * <code>null</code>
     */
    public Preference getDefaultPreference(String key, Role role)
            throws IllegalArgumentException {
        // The role's preference wins. Otherwise the user-management defaults are used; they hold
        // only non-role preferences and are loaded when createInstance builds its first new
        // session instance.
        Preference p = role == null ? null : role.getPreference(key);
        if (p == null) {
            p = (Preference) _defaultPreferencesByName.get(key);
            if (p == null) {
                throw new IllegalArgumentException("There is no preference " +
                        "with name '" + key + "' declared in the code.");
            }
        }

        return p;
    }

    private Preference getConfigPreference(String key)
            throws IllegalArgumentException {
        // Config preferences are loaded by createInstance(HttpSession, SystemInfo); this map is
        // shared by all instances.
        Preference p = (Preference) _configPreferencesByName.get(key);
        if(p == null) {
            throw new IllegalArgumentException("There is no config preference "
                    + "with name '" + key + "' declared in the code.");
        }
        return p;
    }


    public Preference getPreference(String key)
            throws IllegalArgumentException {
        // Lookup order is a fixed preference of the current role, then the user's own preference,
        // then a non-fixed role preference. A fixed role value therefore always overrides the
        // user's value.
        Preference rolePreference = _currentRole.getPreference(key);
        if (rolePreference != null && rolePreference.isFixed()) {
            return rolePreference;
        }

        Preference userPreference = (Preference) _preferencesByName.get(key);
        if (userPreference == null) {
            if (rolePreference == null) {
                throw new IllegalArgumentException("There is no preference " +
                        "with name '" + key + "' declared in the code.");
            }
            return rolePreference;
        }
        return userPreference;
    }
    
    /**
     * Returns the class of values supported by this preference.
     * 
     * @param key	the name of the preference for which to return the type
     * @return	the {@code Class} instance that describes the type of the values
     *		associated with the supplied name
     * @throws	IllegalArgumentException if no preference the supplied name is
     *		known
     */
    public Class getType(String key)
            throws IllegalArgumentException {
        return getPreference(key).getType();
    }
    
    public boolean isFixed(String key)
            throws IllegalArgumentException {
        return getPreference(key).isFixed();
    }
    
    /**
     * Returns the int value associated with the specified name. 
     * 
     * @param key	the name for which to return the associated value
     * @throws	ClassCastException	if the value is not an int
     * @throws	IllegalArgumentException if there is no preference associated
     *		with the supplied name.
     */
    public int getInt(String key)
            throws ClassCastException, IllegalArgumentException {
        // ClassCastException if the value is not an Integer.
        return ((Integer) get(key)).intValue();
    }
    
    /**
     * Modifies the value associated with the specified name. 
     * 
     * @param key	the name for which to set the associated value
     * @throws	IllegalArgumentException if there is no preference associated
     *		with the supplied name.
     */
    public void setInt(String key, int value)
            throws IllegalArgumentException {
        set(key, new Integer(value));
    }
    
    /**
     * Returns the boolean value associated with the specified name. 
     * 
     * @param key	the name for which to return the associated value
     * @throws	ClassCastException	if the value is not a boolean
     * @throws	IllegalArgumentException if there is no preference associated
     *		with the supplied name.
     */
    public boolean getBoolean(String key)
            throws ClassCastException, IllegalArgumentException {
        return ((Boolean) get(key)).booleanValue();
    }

    public void toggleBoolean(String key)
            throws ClassCastException, IllegalArgumentException {
        // Goes through set() without ignoring, so a fixed preference makes this throw.
        setBoolean(key, !getBoolean(key));
    }

    /**
     * Modifies the value associated with the specified name. 
     * 
     * @param key	the name for which to set the associated value
     * @throws	IllegalArgumentException if there is no preference associated
     *		with the supplied name.
     */
    public void setBoolean(String key, boolean value)
            throws IllegalArgumentException {
        set(key, new Boolean(value));
    }

    /**
     * Associates the supplied value with the supplied name; same as
     * {@code set(key, value, false)}.
     * 
     * @param key	the name for which to set the associated value
     * @param value	the value to be associated with <code>name</code>
     * @throws ClassCastException if the class of the value does not match the
     *		expected class of this preference
     * @throws IllegalArgumentException if there is no preference associated
     *		with the supplied name
     * @throws IllegalArgumentException if the name denotes a fixed value
     */
    public void set(String key, Object value)
            throws IllegalArgumentException {
        set(key, value, false);
    }

    /**
     * Sets a value for this preference. The values of fixed preferences are
     * not modified.
     * 
     * @see set
     */
    public void setOrIgnore(String key, Object value) {
        set(key, value, true);
    }

    /**
     * Associates the supplied {@code value} with the supplied {@code key}, but
     * only if none of the role preferences for this key is fixed.
     * 
     * @param key	the name for which to set the associated value
     * @param value	the value to be associated with <code>name</code>
     * @param ignoreFixedValues	<code>true</code>, if the request will be
     *		ignored in case of a fixed preference with that name or
     *		<code>false</code> if an exception will be thrown
     * @throws ClassCastException if the class of the value does not match the
     *		expected class of this preference
     * @throws IllegalArgumentException if there is no preference associated
     *		with the supplied name
     * @throws IllegalArgumentException if the name denotes a fixed value,
     *		unless flag "ignoreFixedValues" is "true"
     */
    private void set(String key, Object value, boolean ignoreFixedValues)
            throws IllegalArgumentException {
        // The current role is not stored as a plain value: the role object is switched and
        // setCurrentRole updates the stored name. If getRole returns null for the name,
        // setCurrentRole rejects it with IllegalArgumentException.
        if (CURRENT_ROLE.equals(key)) {
            setCurrentRole(_rolesRepository.getRole((String) value));
            return;
        }

        // Role preferences looked up here must be RolePreference instances, otherwise the cast
        // fails.
        RolePreference rp = (RolePreference)_currentRole.getPreference(key);
        if (rp != null && rp.isFixed()) {
            if (ignoreFixedValues) {
                return;
            }
            throw new IllegalArgumentException("The preference '" + key + "' " +
                    "is fixed in the current role '" + _currentRole + "'.");
        }
        ModifiablePreference p =
            (ModifiablePreference) _preferencesByName.get(key);
        if (p == null) {
            if (rp == null) {
                throw new IllegalArgumentException("There is no preference " +
                        "with name '" + key + "'.");
            }

            // The user has no own value yet, so the role preference is cloned into the user map.
            // The new value is then kept per user, leaves the shared role untouched and is written
            // out by buildXml.
            p = (RolePreference) rp.clone();
            _preferencesByName.put(p.getName(), p);
        }
        
        // rp is not fixed at this point, so this checks only the user's own preference.
        if (p.isFixed()) {
            if (ignoreFixedValues) {
                return;
            }
            throw new IllegalArgumentException("Cannot set the fixed preference '" +
                    p + "'.");
        }
        
        p.setValue(value);
    }
    
    public List/*<Role>*/ getAllRoles() {
        return _rolesRepository.getRoles();
    }
    
    public Role getCurrentRole() {
        return _currentRole;
    }
    
    public void setCurrentRole(Role role) {
        if (role == null) {
            throw new IllegalArgumentException("Null role is not allowed.");
        }
        
        List/*<Role>*/ availableRoles = getAllRoles();
        // The role must be one of the repository's roles by equals().
        if (!availableRoles.contains(role)) {
            throw new IllegalArgumentException("The role '" + role.getName() + 
                    "' is not allowed for this user.");
        }
        
        _currentRole = role;
        
        // The CURRENT_ROLE entry is updated too, so a later store() persists the switch. Instances
        // from createInstance always have this entry.
        ModifiablePreference p =
            (ModifiablePreference)_preferencesByName.get(CURRENT_ROLE);
        p.setValue(role.getName());
    }
    
    public int getPreviewMode() {
        // Both booleans must resolve through getPreference, else IllegalArgumentException.
        return PreviewServlet.getPreviewMode(getBoolean(PREFER_EDITED_TEMPLATES), 
                getBoolean(PREFER_EDITED_CONTENTS));
    }

    public String getPreferedBlobEditor(CMObjClassHandle handle) {
        Map/*<String>*/ editors = (Map) get(BLOB_EDITORS);
        // Keyed by the obj class name. Returns null when there is no map, no entry, or only
        // whitespace; a found editor is returned untrimmed.
        if (editors != null && !editors.isEmpty()) {
            String editor = (String) editors.get(handle.getName());
            if (editor != null && editor.trim().length() > 0) {
                return editor;
            }
        }
        return null;
    }

    public String toString() {
        return "Preferences(" + _preferencesByName + ", current role=" +
                _currentRole + ")";
    }

}
