package com.belbelio.libs.htmlgui;

import java.net.URI;

/**
 * View for NPS header information
 */
public class HeaderView extends View {

    // Constants
    private static final String JSP_VIEW_HEADER_VIEW =
        "HeaderJSPView.jsp";
    /**
     * The toolbar and jumpbar are ordinary sub views under these fixed names. An additional view
     * registered as "viewToolbar" or "viewJumpbar" therefore occupies that slot and is returned by
     * getToolbarView or getJumpbarView.
     */
    private static final String VIEW_TOOLBAR = "viewToolbar";
    private static final String VIEW_JUMPBAR = "viewJumpbar";
    /**
     * Pages set the header texts under these keys on the top-level view, not on the header itself.
     */
    public static final String KEY_HEADER_TITLE = "headerTitle";
    public static final String KEY_HEADER_SUBTITLE = "headerSubtitle";

    // Instance variables
    private HeaderManipulator _manipulator = null;

    /* Inherited from View */
    protected String getJSPViewName() {
        return JSP_VIEW_HEADER_VIEW;
    }

    /*
     *  View registration methods
     */

    /**
     * Registers jumpbar view
     *
     * @throws  RuntimeException if jumpbar view is already registered
     */
    public void registerJumpbarView(View jumpbarView) {
        try {
            registerSubView(jumpbarView, VIEW_JUMPBAR);
        }
        catch (NameAlreadyUsedException nauException) {
            // A second registration fails instead of replacing the first view. The original
            // exception survives only as text, not as the cause.
            throw new RuntimeException(nauException.toString());
        }
    }

    /**
     * Registers toolbar view
     *
     * @throws  RuntimeException if toolbar view is already registered
     */
    public void registerToolbarView(View toolbarView) {
        try {
            registerSubView(toolbarView, VIEW_TOOLBAR);
        }
        catch (NameAlreadyUsedException nauException) {
            throw new RuntimeException(nauException.toString());
        }
    }

    /**
     * Registers an additional view
     *
     * @throws  NameAlreadyUsedException if the identifier is already in use
     */
    public void registerAdditionalView(
        View view,
        String identifier)
        throws NameAlreadyUsedException {
        registerSubView(view, identifier);
    }

    /**
     * Sets header manipulator
     *
     * @param   manipulator header manipulator to be set
     */
    public void registerHeaderManipulator(HeaderManipulator manipulator) {
        // A later call replaces the previous manipulator. Passing null restores the empty-string
        // results of the connector methods.
        _manipulator = manipulator;
    }

    /*
     *  Attribute query methods
     */

    /**
     * Returns header title
     *
     * @return  title as localized string;
     *          the result may be <code>null</code>
     */
    public String getTitle() {
        // The value stored under the key must be a String, or the cast fails.
        return (String) getFromTopLevelView(KEY_HEADER_TITLE);
    }

    /**
     * Returns header additional subtitle
     *
     * @return      subtitle as a localized string or an
     *              empty string if not existing
     *
     */
    public String getSubtitle() {
        String subTitle = (String) getFromTopLevelView(KEY_HEADER_SUBTITLE);

        if (subTitle != null) {
            return subTitle;
        }
        else {
            return "";
        }
    }

    /**
     * Returns jumpbar view; may be <code>null</code> if none registered
     *
     * @return      this view's jumpbar
     */
    public View getJumpbarView() {
        return getSubView(VIEW_JUMPBAR);
    }

    /**
     * Returns toolbar view; may be <code>null</code> if none registered
     *
     * @return      this view's toolbar
     */
    public View getToolbarView() {
        return getSubView(VIEW_TOOLBAR);
    }

    /**
     * Returns the additional view registered under the given identifier;
     * may be <code>null</code> if none registered
     *
     * @return      the additional view
     */
    public View getAdditionalView(String identifier) {
        return getSubView(identifier);
    }

    /**
     * Returns URL of help page of the header's top level view
     *
     * @return      URL
     */
    public URI getHelpPageUrl() {
        // The top-level view must be a StatelessPage, or the cast fails.
        return ((StatelessPage)getTopLevelView()).getHelpContext();
    }

    /*
     * Check methods
     */

    /**
     * Returns <code>true</code> if view has jumpbar
     *
     * result true iff view has jumpbar registered
     */
    public boolean hasJumpbar() {
        return (getJumpbarView() != null);
    }

    /**
     * Returns <code>true</code> if view has toolbar
     *
     * @return      true iff view has a toolbar
     */
    public boolean hasToolbar() {
        return (getToolbarView() != null);
    }

    /**
     * Returns <code>true</code> if view has an additional view
     * registered under the given identifier
     *
     * @return      true iff view has such an additional view
     */
    public boolean hasAdditionalView(String identifier) {
        return (getAdditionalView(identifier) != null);
    }

    /*
     * Connector methods
     *
     * connector methods for attribute acquisition from header manipulator
     */

    /**
     * Returns additional HTML element attributes of header's html element;
     *
     * @return  HTML element attributes as string;
     *          the result is never <code>null</code>
     */
    public String getAdditionalHTMLElementAttributes() {
        // With a manipulator registered, its result is returned unchanged. Only without one is ""
        // substituted.
        if (_manipulator != null)
            return _manipulator.getAdditionalHTMLElementAttributes();
        else
            return "";
    }

    /**
     * Returns HTML content of header's html element
     *
     * @return  HTML content as string;
     *          the result is never <code>null</code>
     */
    public String getAdditionalHTMLElementContent() {
        if (_manipulator != null)
            return _manipulator.getAdditionalHTMLElementContent();
        else
            return "";
    }

    /**
     * Returns HTML content of additional HEAD element content
     * information
     *
     * @return  HEAD element content as string;
     *          the result is never <code>null</code>
     */
    public String getAdditionalHEADElementContent() {
        if (_manipulator != null)
            return _manipulator.getAdditionalHEADElementContent();
        else
            return "";
    }

    /**
     * Returns additional BODY element attributes
     *
     * @return  BODY element attributes as a string,
     *          never <code>null</code>
     */
    public String getAdditionalBODYElementAttributes() {
        if (_manipulator != null)
            return _manipulator.getAdditionalBODYElementAttributes();
        else
            return "";
    }

}
