/*
 * Holds the default localizer base name used for node property titles.
 */
package com.belbelio.cm.htmlgui.browse.node;

public class NodeConstants {

    public static final String LOCALIZER_BASE_NAME
            = "com.belbelio.cm.htmlgui.browse.node.Nodes";

}
