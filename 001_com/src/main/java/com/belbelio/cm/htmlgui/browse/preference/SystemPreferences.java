/*
 * Loads two preference sets from the system configuration through the XML API. The "gui" section
 * becomes the config preference map, and its "roles" XML value is turned into the roles repository
 * behind getAllRoles and getRole. The "userManagement.preferences" section becomes a read-only map
 * of default, role-independent user preferences. getConfig reads config values by name and rejects
 * names not declared in createEmptyConfigPreferences. Every field is filled in the constructor, so
 * no getter works on a half-built object.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.jif.ConfigAccessor;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Global properties for the user management.
 *
 */
public class SystemPreferences extends AbstractPreferences {

    /**
     * Creates a new preferences set read from the system configuration.
     *
     * @param config The XML API configuration.
     * @param client The XML API client.
     * @throws ConfigException If the preferences cannot be created.
     */
    public SystemPreferences(
            XMLAPIConfig config, XMLAPIClient client)
    throws XMLAPIException, ParseException, ConfigException {
        super(config, client);
        ConfigAccessor accessor = new SystemConfigAccessor(config, client);
        // Config preferences, and with them the roles repository, are built before the defaults;
        // any failure in either load aborts construction with the thrown exception.
        createConfigPreferences(accessor);
        createDefaultPreferences(accessor);
    }

    /**
     * Returns the default preferences by preference name.
     *
     * @return The default preferences.
     */
    public Map getDefaultPreferencesByName() {
        return _defaultPreferencesByName;
    }

    private void createConfigPreferences(ConfigAccessor accessor)
    throws XMLAPIException, ParseException, ConfigException {
        XmlConfig guiConfig = accessor.getElements("gui");
        // The declared preferences from createEmptyConfigPreferences are passed in with the gui
        // root element; getConfigPreference later looks names up in the resulting map.
        _configPreferencesByName
            = parsePreferenceValues(guiConfig.getRootElement(), createEmptyConfigPreferences());
        XmlPreference rolesPref
            = (XmlPreference) _configPreferencesByName.get("roles");
        // "roles" is declared as an XmlPreference, so its value is cast to an Element and handed
        // to RolesRepository, which builds one Role per role child.
        _rolesRepository = RolesRepository.createInstance((Element) rolesPref.getValue());
    }

    private void createDefaultPreferences(ConfigAccessor accessor)
    throws XMLAPIException, ParseException, ConfigException {
        XmlConfig config = accessor
            .getElements("userManagement.preferences");
        // Role-independent user preferences are parsed with an empty set as the third argument,
        // and the map is wrapped read-only so callers of getDefaultPreferencesByName cannot add or
        // remove entries.
        Map defaultPreferencesByName
            = AbstractPreferences.parsePreferenceValues(
                config.getRootElement(), UserPreferences.createEmptyNonRolePreferences(),
                Collections.EMPTY_SET);
        _defaultPreferencesByName
            = Collections.unmodifiableMap(defaultPreferencesByName);
    }

    /**
     * Returns the value of the preference with the given name.
     *
     * @param key The name of the property.
     * @return The current value.
     * @throws IllegalArgumentException If there is no preference with the given name.
     */
    public Object getConfig(String key) throws IllegalArgumentException {
        return getConfigPreference(key).getValue();
    }

    /**
     * An undeclared key throws instead of returning null, so a misspelled name passed to getConfig
     * surfaces at once with the key in the message.
     */
    private Preference getConfigPreference(String key) throws IllegalArgumentException {
        Preference p = (Preference) _configPreferencesByName.get(key);
        if (p == null) {
            throw new IllegalArgumentException(new StringBuffer()
                .append("There is no config preference with name '")
                .append(key).append("' declared in the code.").toString());
        }
        return p;
    }

    public List getAllRoles() {
        return _rolesRepository.getRoles();
    }

    public Role getRole(String name) {
        return _rolesRepository.getRole(name);
    }

    /**
     * Each entry is created with true as the second argument, which the preference constructors
     * document as global. List and set preferences get a StringPreference for their elements,
     * named "item" or "extension", and the map preference gets one named by JRE_VERSION_CLSID.
     */
    private static List createEmptyConfigPreferences() {
        List preferences = new ArrayList();
        preferences.add(new XmlPreference(PREVIEW_MASTER_TEMPLATES, true));
        preferences.add(new MapPreference(JRE_VERSION_SPECIFICATION, true,
                new StringPreference(JRE_VERSION_CLSID, true)));
        preferences.add(new SetPreference(
                DYNAMIC_PREVIEW_EXTENSIONS, true,
                new StringPreference("extension", true)));
        preferences.add(new StringPreference(DYNAMIC_PREVIEW_URL, true));
        preferences.add(new StringPreference(DYNAMIC_PREVIEW_DIRECTORY, true));
        preferences.add(new XmlPreference(CONTENT_MENU, true));
        preferences.add(new XmlPreference(CONTENT_INSPECTORS, true));
        preferences.add(new ListPreference(FONT_FAMILY, true,
                new StringPreference("item", true)));
        preferences.add(new ListPreference(FONT_SIZE, true,
                new StringPreference("item", true)));
        preferences.add(new XmlPreference("roles", true));
        preferences.add(new XmlPreference(WEB_DAV, true));
        return preferences;
    }

    private Map _defaultPreferencesByName;
    private Map _configPreferencesByName;
    private RolesRepository _rolesRepository;

    public static final String CONTENT_MENU = "contentMenu";
    public static final String CONTENT_INSPECTORS = "contentInspectors";
    public static final String DYNAMIC_PREVIEW_URL = "dynamicPreviewUrl";
    public static final String DYNAMIC_PREVIEW_DIRECTORY = "dynamicPreviewDirectory";
    public static final String DYNAMIC_PREVIEW_EXTENSIONS = "dynamicPreviewExtensions";
    public static final String FONT_FAMILY = "fontFamily";
    public static final String FONT_SIZE = "fontSize";
    public static final String JRE_VERSION_SPECIFICATION = "jreSpecification";
    public static final String JRE_VERSION_CLSID = "clsId";
    public static final String JRE_VERSION_CODEBASE = "codebase";
    public static final String PREVIEW_MASTER_TEMPLATES = "previewMasterTemplates";
    private static final String WEB_DAV = "webDav";
}
