package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers that read preference values from XML into given Preference objects.
 */
public class AbstractPreferences {
    protected static Log _log = LogFactory.getLog(AbstractPreferences.class);

    public static final String GUI_ELEMENT = "guiPreferences";

    /**
     * Parse the given XML element, add the parsed preference and add the preference to the list of
     * preferences.
     *
     * @return The map from the name of the parsed preference to the preference.
     * @throws ParseException
     * @throws IllegalArgumentException
     *             If a preference is declared twice.
     */
    protected static Map parsePreferenceValues(Element rootElement, Collection nonRolePreferences,
            Collection rolePreferences) throws ParseException {
        assert nonRolePreferences != null;
        assert rolePreferences != null;

        // Holds all parsed preferences.
        final Map foundPreferences = new HashMap();

        final List allPreferences = new ArrayList(nonRolePreferences);
        allPreferences.addAll(rolePreferences);

        // Holds the names of all declared preferences.
        Set definedPreferenceNames = new HashSet();
        // Duplicate names among the declared preferences are a programming error and are caught
        // before any XML is read.
        for (Iterator i = allPreferences.iterator(); i.hasNext();) {
            String name = ((Preference) i.next()).getName();
            if (!definedPreferenceNames.add(name)) {
                throw new IllegalArgumentException("The preference " + name
                        + " is declared twice in the Java source.");
            }
        }

        // Holds the names of all preferences, except the global preferences.
        Set nonGlobalKeys = new HashSet();
        // Holds all required preferences: the non-role and the global preferences.
        Set requiredPreferences = new HashSet(nonRolePreferences);
        for (Iterator i = allPreferences.iterator(); i.hasNext();) {
            Preference p = (Preference) i.next();
            
            if (p.isGlobal()) {
                requiredPreferences.add(p);
            } else {
                nonGlobalKeys.add(p.getName());
            }
        }
        // The names of the missing preferences.
        final Set missingPreferenceNames = new HashSet();

        Element valuesElement = XmlUtil.getChild(rootElement, GUI_ELEMENT);
        // Retrieve the preferences.
        for (Iterator i = allPreferences.iterator(); i.hasNext();) {
            Preference p = (Preference) i.next();
            String name = p.getName();
            final Element element;
            if (p.isGlobal()) {
                element = XmlUtil.getChild(rootElement, name);
            } else {
                element = XmlUtil.getChild(valuesElement, name);
            }

            if (element == null) {
                // An absent optional preference is skipped and does not appear in the result.
                if (requiredPreferences.contains(p)) {
                    missingPreferenceNames.add(name);
                }
                continue;
            }

            // Parse the values
            p.parseXml(element);

            foundPreferences.put(name, p);
        }
        
        // Report duplicate and unknown preferences.
        final Set foundNonGlobalKeys = new HashSet();
        // Second pass over guiPreferences: repeated names are fatal, unknown names are only
        // logged. A global name placed here counts as unknown.
        for (Element element = XmlUtil.getFirstElementChild(valuesElement); element != null; element = XmlUtil
                .getNextElementSibling(element)) {

            String name = element.getNodeName();
            if (!foundNonGlobalKeys.add(name)) {
                throw new ParseException("The preference '" + getNodePath(element)
                        + "' is defined at least twice.");
            }

            if (!nonGlobalKeys.contains(name)) {
                _log.warn("The element '" + getNodePath(element)
                        + "' contains an unknown preference.");
            }
        }

        // Missing preferences are checked last so that one exception lists them all.
        if (!missingPreferenceNames.isEmpty()) {
            throw new ParseException("The following preferences are missing: "
                    + missingPreferenceNames);
        }

        return foundPreferences;
    }

    /**
     * @param node
     *            The node. It may be null.
     * @return The path of the node.
     */
    private static String getNodePath(Node node) {
        // Joins node names from the document root with dots. For example, element x under
        // guiPreferences under root gives "#document.root.guiPreferences.x".
        if (node == null) {
            return null;
        }

        String parentPath = getNodePath(node.getParentNode());
        if (parentPath != null) {
            return parentPath + "." + node.getNodeName();
        }

        return node.getNodeName();
    }

    /**
     * Create a map from the name of the preference to the preference.
     */
    protected static Map createPreferencesMap(Collection preferences) {
        Map result = new HashMap();

        for (Iterator i = preferences.iterator(); i.hasNext();) {
            Preference p = (Preference) i.next();

            // If two preferences share a name, the later one replaces the earlier.
            result.put(p.getName(), p);
        }
        return result;
    }

    /**
     * Parse the given XML element, add the parsed preference and add the preference to the list of
     * preferences.
     *
     * @return The map from the name of the parsed preference to the preference.
     * @throws ParseException
     */
    protected static Map parsePreferenceValues(Element rootElement, Collection preferences)
            throws ParseException {
        assert preferences != null;

        // Holds all parsed preferences.
        final Map foundPreferences = new HashMap();

        final Map preferenceMap = createPreferencesMap(preferences);

        // The names of the missing preferences.
        final Set missingPreferenceNames = new HashSet(preferenceMap.keySet());

        for (Element element = XmlUtil.getFirstElementChild(rootElement); element != null; element = XmlUtil
          .getNextElementSibling(element)) {
            String name = element.getNodeName();
            Preference p = (Preference) preferenceMap.get(name);

            if (p == null) {
                _log.warn("The element '" + getNodePath(element)
                    + "' contains an unknown preference.");
            } else {
                // Parse the values
                p.parseXml(element);

                final Object old = foundPreferences.put(name, p);
                if (old == null) {
                    missingPreferenceNames.remove(name);
                } else {
                    throw new ParseException("The preference '" + getNodePath(element)
                        + "' is defined at least twice.");
                }
            }
        }

        if (!missingPreferenceNames.isEmpty()) {
            throw new ParseException("The following preferences are missing in element '"
                + rootElement.getNodeName() + "': " + missingPreferenceNames);
        }

        return foundPreferences;
    }

    protected AbstractPreferences(XMLAPIConfig config, XMLAPIClient client) {
        _client = client;
        _config = config;
    }

    /**
     * Holds value of property config.
     */
    private final XMLAPIConfig _config;

    /**
     * @return The XMLAPIConfig object.
     */
    protected XMLAPIConfig getConfig() {
        return _config;
    }

    /**
     * Holds value of property client.
     */
    private final XMLAPIClient _client;

    /**
     * @return The XMLAPIClient object.
     */
    protected XMLAPIClient getClient() {
        return _client;
    }
}
