/*
 * A preference whose value is a non-null Boolean, written as the text of its element.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class represents a boolean value.
 */
public class BooleanPreference extends AbstractPreference {
    public BooleanPreference(final String name, final boolean global) {
        super(name, global);
    }

    protected Object parseXmlContent(final Element e) {
        final String stringValue = XmlUtil.getText(e);

        // The element text is parsed by XmlUtil.parseBoolean and boxed as a Boolean.
        return new Boolean(XmlUtil.parseBoolean(stringValue));
    }

    protected void buildXmlContent(final Element e, final Object value) {
        Document document = e.getOwnerDocument();

        // The value's toString, "true" or "false", is appended as a text node.
        String valueString = value.toString();
        assert valueString != null;
        e.appendChild(document.createTextNode(valueString));
    }

    public Class getType() {
        return Boolean.class;
    }

    public void setValue(final Object value) throws IllegalArgumentException {
        // Null is refused here because the base setValue would accept it.
        if (value == null) {
            throw new IllegalArgumentException("The value must not be null.");
        }

        super.setValue(value);
    }
}
