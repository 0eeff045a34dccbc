/*
 * Hands out one CMAppInitializer per factory object, creating it on the first call and returning
 * it after that.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.AppInitializer;
import com.belbelio.libs.htmlgui.AppInitializerFactory;

public class CMAppInitializerFactory implements AppInitializerFactory {
    private AppInitializer appInitializer = null;

    public AppInitializer getAppInitializer() {
        if (appInitializer == null) {
            appInitializer = new CMAppInitializer();
        }
        return appInitializer;
    }
}
