package com.belbelio.libs.htmlgui;

/**
 * This exception gets thrown by a view so that a client is send to another page.
 */
public class RedirectException extends Exception {

    private static final long serialVersionUID = 9007154109016530133L;
    private final HTTPURL _redirectURL;
    /**
     * Only stored here; whoever handles the redirect decides how the session id is added.
     */
    private final boolean _wantSessionIdInURL;

    /**
     * Constructor that redirects the user to another webpage.
     * @param redirectURL the new url for the redirect.
     */
    public RedirectException(HTTPURL redirectURL) {
        // By default the session id is wanted in the redirect URL.
        this(redirectURL, true);
    }

    /**
     * Typical constructor for the RedirectException.
     *
     * @param redirectURL The URL where the user gets redirected.
     * @param wantSessionIdInURL whether to add the session id to the URL
     */
    public RedirectException(HTTPURL redirectURL, boolean wantSessionIdInURL) {
        _redirectURL = redirectURL;
        _wantSessionIdInURL = wantSessionIdInURL;
    }

    public HTTPURL getRedirectURL() {
        return _redirectURL;
    }

    public boolean getWantSessionIdInURL() {
        return _wantSessionIdInURL;
    }

}
