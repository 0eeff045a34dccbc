package com.belbelio.libs.htmlgui;

/**
 * Holds the application's deployer.
 */
public class HtmlGUIInitializer {

    /**
     * The one deployer; null until {@link #setDeployer} is called.
     */
    private static HtmlGUIDeployer _deployer;

    /**
     * Sets the application's deployer.
     */
    public static void setDeployer(HtmlGUIDeployer deployer) {
        _deployer = deployer;
    }

    /**
     * Returns the application's deployer, or null if none has been set.
     */
    public static HtmlGUIDeployer getDeployer() {
        return _deployer;
    }
}
