package com.belbelio.libs.htmlgui;

/**
 * Base of an application's deployer, which names the pages of the application.
 */
public abstract class HtmlGUIDeployer {

    /** The default login page. */
    public static final String PAGE_AUTHENTICATION = "CMLoginPage.jsp";

    /**
     * Returns the name of the login page.
     */
    public String getAuthenticationPage() {
        return PAGE_AUTHENTICATION;
    }
}
