package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.xml.XmlUtil;

import org.w3c.dom.Element;

/**
 * Preference that stores a String value.
 *
 */
public class StringPreference extends AbstractPreference {

    /**
     * Creates a new preference.
     *
     * @param name The name of the preference.
     * @param global: <code>true</code>if the preference is global to all
     *                users (only possible in user specific preferences),
     *                <code>false</code>otherwise.
     */
    public StringPreference(String name, boolean global) {
        super(name, global);
    }

    /**
     * Parses the xml to get the string.
     *
     * @param e The xml element to read the string from.
     * @return The read string.
     */
    protected Object parseXmlContent(Element e) {
        // The value is the element's text as returned by XmlUtil.getText.
        return XmlUtil.getText(e);
    }

    /**
     * Creates a string tag representing the string.
     *
     * @param element The xml element to write the string into.
     * @param value The string to write.
     */
    protected void buildXmlContent(Element element, Object value) {
        // A null value produces an element with no text node. A non-String value fails with
        // ClassCastException.
        if (value != null) {
            element.appendChild(element.getOwnerDocument().createTextNode((String) value));
        }
    }

    /**
     * Returns the value type.
     *
     * @return The type.
     */
    public Class getType() {
        return String.class;
    }
}
