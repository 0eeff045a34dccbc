package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;

/**
 * Tool named "Icon" that resolves image URIs of the current theme.
 *
 */
public class IconTool extends AbstractTool {

    IconTool() {
        super("Icon");
    }

    /**
     * The context path is prefixed so that the theme's image URI resolves within this web
     * application.
     */
    public String get(String name) {
        logGetter(name);

        return new StringBuffer().append(SystemInfo.getInstance().getContextPath())
            .append(SessionData.getInstance().getTheme().getImageUri(name))
            .toString();
    }
}
