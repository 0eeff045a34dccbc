package com.belbelio.libs.htmlgui;

/**
 * Provides the application's {@link AppInitializer}.
 */
public interface AppInitializerFactory {

    /**
     * Returns the application's initializer.
     */
    AppInitializer getAppInitializer();
}
