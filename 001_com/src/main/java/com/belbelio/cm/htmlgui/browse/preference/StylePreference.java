package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.page.Style;

import org.w3c.dom.Element;

/**
 * Preference that stores a Style value.
 *
 */
public class StylePreference extends AbstractPreference {

    /**
     * Creates a new preference.
     *
     * @param name The name of the preference.
     * @param global: <code>true</code>if the preference is global to all
     *                users (only possible in user specific preferences),
     *                <code>false</code>otherwise.
     */
    public StylePreference(String name, boolean global) {
        super(name, global);
    }

    /**
     * Parses the xml to get the Style.
     *
     * @param e The xml element to read the Style from.
     * @return The read Style.
     */
    protected Object parseXmlContent(Element e) {
        // The style of the theme named "default" is passed as the base style when parsing, so
        // parsing needs SystemInfo and its theme manager to be available.
        return Style.parseXml(e, SystemInfo.getInstance()
                .getThemeManager().getTheme("default").getStyle());
    }

    /**
     * Creates a Style tag representing the Style.
     *
     * @param element The xml element to write the Style into.
     * @param value The Style to write.
     */
    protected void buildXmlContent(Element element, Object value) {
        // Dereferences the value without a null check. This is why setValue rejects null.
        Style style = (Style) value;
        style.buildXml(element);
    }

    /**
     * Returns the value type.
     *
     * @return The type.
     */
    public Class getType() {
        return Style.class;
    }

    /**
     * Sets the value.
     *
     * @param value The value to set.
     * @throws IllegalArgumentException If the value is <code>null</code>.
     */
    public void setValue(Object value) throws IllegalArgumentException {
        // Null is refused here because buildXmlContent cannot write a null Style.
        if (value == null) throw new IllegalArgumentException("The value must not be null.");
        super.setValue(value);
    }
}
