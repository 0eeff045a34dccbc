package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.cm.CMGroupManager;
import com.belbelio.libs.oif.cm.CMUser;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * User preferences for a specific role.
 *
 */
public class Role {

    /**
     * Preferences come from the list built by createEmptyPreferences, keyed by name. The map is
     * wrapped read-only, so callers change values through the Preference objects, not by adding or
     * removing keys.
     */
    private final Map _preferencesByName;
    private final String _name;
    /**
     * Null means the role had no availableFor element and is open to every user. An empty list
     * means it is open to nobody.
     */
    private final List _groupNames;
    /**
     * Filled lazily by getGroups from _groupNames and stays null while _groupNames is null.
     */
    private Set _groupHandles;
    private final LocalizedText _title;

    Role(String name, LocalizedText title, List groupNames, Map preferencesByName) {
        _name = name;
        _title = title;
        _groupNames = groupNames;
        _preferencesByName = Collections.unmodifiableMap(preferencesByName);
    }

    /**
     * Reads role elements in document order until the first sibling that is not a role. Roles must
     * therefore be contiguous: a role placed after any other element is not read. Returns an empty
     * list when no role element is found.
     */
    public static List createInstances(Element parent) throws ParseException {
        List preferences = new ArrayList();
        Element roleElement = XmlUtil.getFirstElementChild(parent, ROLE_ELEMENT_NAME);
        while (roleElement != null
                && roleElement.getNodeName().equals(ROLE_ELEMENT_NAME)) {
            preferences.add(parseXml(roleElement));
            roleElement = XmlUtil.getNextElementSibling(roleElement);
        }
        return preferences;
    }

    public String getName() {
        return _name;
    }

    /**
     * No availableFor element (null groups) makes the role available to everyone. Otherwise the
     * user needs at least one of the listed groups, so an empty availableFor matches no user.
     */
    public boolean isAvailableFor(CMUser user) {
        if (getGroups() == null) return true;
        Set groupsOfUser = user.getGroupHandles();
        Iterator j = getGroups().iterator();
        while (j.hasNext()) {
            if (groupsOfUser.contains(j.next())) return true;
        }
        return false;
    }

    public LocalizedString getTitle() {
        return _title;
    }

    public String toString() {
        return new StringBuffer().append("Role(name='").append(_name).append(")").toString();
    }

    protected static Role parseXml(Element roleElement) throws ParseException {
        // name
        Element element = XmlUtil.getFirstElementChild(roleElement, NAME_ELEMENT_NAME);
        String name = XmlUtil.getExistingText(element);
        // title
        LocalizedText title = new LocalizedText("");
        // The title is looked up starting from the name element, so in the XML the title has to
        // follow the name. buildXml keeps that order.
        element = title.parseXml(element, TITLE_ELEMENT_NAME);
        // preferences
        element = XmlUtil.getExistingChild(roleElement, VALUES_ELEMENT_NAME);
        // Only preferences declared in createEmptyPreferences are recognised here, with the types
        // declared there.
        Map preferencesByName = AbstractPreferences.parsePreferenceValues(element, createEmptyPreferences());
        // groups
        List groups = null;
        Element availableFor = XmlUtil.getChild(roleElement, AVAIABLE_FOR_ELEMENT_NAME);
        if (availableFor != null) {
            groups = new LinkedList();
            List groupElements = XmlUtil.getChildren(availableFor, GROUP_ELEMENT_NAME);
            for (Iterator i = groupElements.iterator(); i.hasNext();) {
                String groupName = XmlUtil.getText((Element) i.next());
                groups.add(groupName);
            }
        }
        return new Role(name, title, groups, preferencesByName);
    }

    /**
     * Builds new instances on every call, so roles never share Preference objects or their values.
     */
    protected static List createEmptyPreferences() {
        final List preferences = new ArrayList();
        // "tb" is the name TreeBrowserState asserts for itself.
        preferences.add(new EnumPreference("browserName", false,
                Arrays.asList(new String[] {"tb",
                                            "cb",
                                            "lb",
                                            "ib",
                                            "db",
                                            "pb"})));
        preferences.add(new BooleanPreference("browserShowsTitles", false));
        preferences.add(new BooleanPreference("enableToolBar", false));
        preferences.addAll(ObjectFilterPreferences.createPreferences());
        preferences.add(new BooleanPreference(
                "preferEditedTemplates", true));
        preferences.add(new BooleanPreference(
                "preferEditedContents", true));
        preferences.add(new StringPreference("defaultTemplate", true));
        return preferences;
    }

    /**
     * Writes name, title, availableFor, then values. parseXml finds the title relative to the
     * name, so name must come first. availableFor is written only for a non-null group list, so
     * "all users" survives a save and reload.
     */
    protected void buildXml(Element roleElement) {
        assert roleElement.getNodeName().equals(ROLE_ELEMENT_NAME);
        Document doc = roleElement.getOwnerDocument();
        // name
        Element nameElement = doc.createElement(NAME_ELEMENT_NAME);
        assert _name != null;
        nameElement.appendChild(doc.createTextNode(_name));
        roleElement.appendChild(nameElement);
        // title
        _title.buildXml(roleElement, TITLE_ELEMENT_NAME);
        // groups
        if (_groupNames != null) {
            Element availableElement = doc.createElement(AVAIABLE_FOR_ELEMENT_NAME);
            roleElement.appendChild(availableElement);
            for (Iterator i = _groupNames.iterator(); i.hasNext();) {
                Element groupElement = doc.createElement(GROUP_ELEMENT_NAME);
                availableElement.appendChild(groupElement);
                groupElement.appendChild(doc.createTextNode((String) i.next()));
            }
        }
        // preferences
        Element valuesElement = doc.createElement(VALUES_ELEMENT_NAME);
        roleElement.appendChild(valuesElement);
        UserPreferences.buildPreferencesElement(valuesElement, _preferencesByName.values());
    }

    /**
     * Returns the current value of the preference with the given <code>key</code> or
     * <code>null</code> if there is no such preference or its value is null.
     *
     * @param key The key of the preference to get.
     * @return The current value.
     * @throws IllegalArgumentException If key is <code>null</code>.
     */
    Object get(String key) {
        // An absent key and a preference whose value is null both yield null here. Use
        // getPreference to tell them apart.
        Object result = null;
        if (key == null) throw new IllegalArgumentException("Null key not allowed.");
        Preference p = (Preference) _preferencesByName.get(key);
        if (p != null) {
            result = p.getValue();
        }
        return result;
    }

    /**
     * Returns the type of the preference with the given <code>key</code> or
     * <code>null</code> if there is no such preference.
     *
     * @param key The key of the preference to get.
     * @return The preference type.
     * @throws IllegalArgumentException If key is <code>null</code>.
     */
    Class getType(String key) {
        Class result = null;
        if (key == null) throw new IllegalArgumentException("Null key not allowed.");
        Preference p = (Preference) _preferencesByName.get(key);
        if (p != null) {
            result = p.getType();
        }
        return result;
    }

    /**
     * Checks if the preference with the given <code>key</code> is fixed or
     * <code>null</code> if there is no such preference.
     *
     * @param key The key of the preference to get.
     * @return <code>true</code> if the preference is fixed.
     * @throws IllegalArgumentException If key is <code>null</code>.
     */
    Boolean isFixed(String key) {
        Boolean result = null;
        if (key == null) throw new IllegalArgumentException("Null key not allowed.");
        Preference p = (Preference) _preferencesByName.get(key);
        if (p != null) {
            // Null, not false, for an unknown key.
            result = new Boolean(p.isFixed());
        }
        return result;
    }

    /**
     * Returns the preference with the given <code>key</code> or
     * <code>null</code> if there is no such preference.
     *
     * @param key The key of the preference to get.
     * @return The preference.
     * @throws IllegalArgumentException If key is <code>null</code>.
     */
    Preference getPreference(String key) {
        if (key == null) throw new IllegalArgumentException("Null key not allowed.");
        return (Preference) _preferencesByName.get(key);
    }

    /**
     * Group names are resolved to handles once, on the first call, through the system user
     * manager. Later changes to the groups are not picked up by this instance. Duplicate names
     * collapse into one handle.
     */
    private final Set getGroups() {
        if (_groupHandles == null && _groupNames != null) {
            CMGroupManager manager = SystemInfo.getInstance().getUserManager();
            _groupHandles = new HashSet(_groupNames.size());
            for (Iterator i = _groupNames.iterator(); i.hasNext();) {
                String groupName = (String) i.next();
                _groupHandles.add(manager.getGroupHandle(groupName));
            }
        }
        return _groupHandles;
    }

    public static final String ROLE_ELEMENT_NAME = "role";
    public static final String TITLE_ELEMENT_NAME = "title";
    public static final String NAME_ELEMENT_NAME = "name";
    public static final String VALUES_ELEMENT_NAME = "values";
    public static final String AVAIABLE_FOR_ELEMENT_NAME = "availableFor";
    public static final String GROUP_ELEMENT_NAME = "group";
}
