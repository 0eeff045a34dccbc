package com.belbelio.cm.htmlgui.browse.preference;

import org.w3c.dom.Element;

/**
 * Implementing classes build their own XML elements.
 */
public interface Xmlizable {

    /**
     * Identifies the implementing object.
     */
    String getName();

    /**
     * Builds own XML element in <code>parent</code>.
     *
     * @param parent the parent for the created element
     */
    void buildXml(Element parent);

}
