package com.belbelio.libs.htmlgui;

/**
 * The view handling the system footer, such as the copyright message.
 */
public class FooterView extends View {

    /**
     * view name of the jsp page to display the footer
     */
    private static final String JSP_VIEW_FOOTER_VIEW = "FooterJSPView.jsp";

    /**
     * @see View#getJSPViewName()
     */
    protected String getJSPViewName() {
        return JSP_VIEW_FOOTER_VIEW;
    }

    /**
     * The string containing the copyright message
     *
     * @return copyright message
     */
    public String getCopyrightMessage() {
        return (String) getFromTopLevelView("copyrightMessage");
    }

}
