package com.belbelio.libs.htmlgui.views;

import com.belbelio.cm.htmlgui.CMDeployer;
import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.StatelessPage;

import java.util.HashMap;

/**
 * Stateless page that shows a fatal error recorded in the session data.
 */
public abstract class FatalErrorPageServlet extends StatelessPage {
    protected static final String LCL_FATAL_ERROR_PAGE_TITLE =
            "fatal_error_page_title";
    protected static final String LCL_FATAL_ERROR_PAGE_INTRO =
            "fatal_error_page_intro";
    protected static final String LCL_FATAL_ERROR_PAGE_CONTINUATION =
            "fatal_error_page_continuation";
    protected static final String LCL_FATAL_ERROR_PAGE_NO_MESSAGE =
            "fatal_error_page_no_message";

    /**Do-nothing implementation. */
    protected void performRepeatingTasks() throws FatalErrorException {
    }

    /**Get fatal error information and put them into the parameters.
     * The error information are stored in the session data.
     * <UL>
     * <LI>
     *   The start page is used as the continuation URL unless
     *   the error reporting servlet provides a continuation URL.
     * </LI>
     * <LI>
     *   If there is no fatal error message from the error
     *   reporting servlet,
     *   the default fatal error message will be used.
     * </LI>
     * </UL>
     */
    protected void washParameters(final RequestParameters parameters) {
        // "errorId" names a HashMap in the session data; if it is missing or unknown, an empty map
        // is used. The entry is removed at the end, so a reload of the same error id shows the
        // default message.
        final String key = (String)parameters.get("errorId");
        final Object storedInfo =
                key == null ? null : SessionData.getInstance().get(key);
        final HashMap errorInfo = storedInfo instanceof HashMap
                ? (HashMap)storedInfo : new HashMap();
        HTTPURL continuationURL =
                (HTTPURL)errorInfo.get("continuationURL");
        String errorMessage =
                (String)errorInfo.get("fatalErrorMessage");
        Exception cause = (Exception)errorInfo.get("fatalErrorCause");
        if (continuationURL == null) {
            continuationURL = getURLForPage(
                    CMDeployer.getDeployer().getStartPage());
        }
        // The URL goes through the response's encodeURL so that session tracking can be added to
        // it.
        String continuationUrlString =
                _response.encodeURL(continuationURL.toString());
        parameters.set("continuationURL", continuationUrlString);

        if (errorMessage == null) {
            errorMessage = getLocalizedString(LCL_FATAL_ERROR_PAGE_NO_MESSAGE);
        }
        parameters.set("fatalErrorMessage", errorMessage);
        parameters.set("fatalErrorCause", cause);

        //remove the error Information from the session to free resources:
        if (key != null) {
            SessionData.getInstance().remove(key);
        }
    }

    /**Return a new HeaderView.
     *
     * @see HeaderView
     */
    protected HeaderView getHeaderView() {
        return new HeaderView();
    }

    protected Object get(final String key) {
        // "headerTitle" is answered locally with the localized page title. All other keys go to
        // the superclass.
        if (key.equals("headerTitle")) {
            return getLocalizedString(LCL_FATAL_ERROR_PAGE_TITLE);
        } else {
            return super.get(key);
        }
    }
}
