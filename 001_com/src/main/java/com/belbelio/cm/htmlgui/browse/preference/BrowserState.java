/*
 * Keeps a browser's width, read from and written to a child element of its named element. Both
 * directions go through an IntegerPreference that is built with the same name and bounds each
 * time.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import org.w3c.dom.Element;

public class BrowserState implements Xmlizable {
    private static final String WIDTH = "browserWidth";

    private int _width;

    private String _name;

    public BrowserState(final Element element) throws ParseException {
        _name = element.getNodeName();
		Element widthElement = XmlUtil.getExistingChild(element, WIDTH);
		IntegerPreference widthPref = new IntegerPreference(WIDTH, false, 0, 100);
		// Parsing through the preference applies its value checks before the width is unboxed.
		widthPref.parseXml(widthElement);
		_width = ((Integer) widthPref.getValue()).intValue();
    }

    public String getName() {
        return _name;
    }

    public void buildXml(final Element parent) {
        IntegerPreference widthPref = new IntegerPreference(WIDTH, false, 0, 100);
        widthPref.setValue(new Integer(_width));
        // Writes a fresh width preference holding the current width under the parent element.
        UserPreferences.buildXml(parent, widthPref);
    }

    public int getWidth() {
        return this._width;
    }

    public void setWidth(final int width) {
        this._width = width;
    }
}
