/*
 * Login form page that needs no prior authentication and shows no header or footer. Before the
 * form runs, retrieveMicrotran() reuses an existing microtran. When none can be retrieved, it
 * creates one for the deployer's authentication page and flags it as fresh, so getMicrotranStep()
 * reports step "0". On completion, atComplete() copies the login and session id into the
 * SystemInfo, checks the password and loads the user data. A rejected login stays on the microtran
 * and is reported as a normal form error.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HtmlGUIDeployer;
import com.belbelio.libs.htmlgui.HtmlGUIInitializer;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.FormPage;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CMLoginPageServlet extends FormPage {

    private static Log _log = LogFactory.getLog(CMLoginPageServlet.class);

    protected static String KEY_LOGIN = "login";

    protected static String KEY_PASSWORD = "password";

    protected static final String LCL_LOGIN_PAGE_TITLE = "login_page_title";

    protected static final String LCL_LOGIN = "login";

    protected static final String LCL_PASSWORD = "password";

    /**
     * Set only when retrieveMicrotran() had to create a new microtran, and reset to false in
     * initInstanceVariables().
     */
    private boolean _isFreshMicrotran;

    public CMLoginPageServlet() {
    }

    public String getLocalizedString(String key) {
        return getLocalizer().getLocalizedString(key, this);
    }

    public String getLocalizedString(String key, Object[] params) {
        return getLocalizer().getLocalizedString(key, params, this);
    }

    public List getLocalizedList(List keyList) {
        return getLocalizer().getLocalizedList(keyList, this);
    }

    public List getLocalizedList(List keyList, List paramsList) {
        return getLocalizer().getLocalizedList(keyList, paramsList, this);
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.htmlgui.views.FormPage#errorMessagesAsHTML()
     */
    public String errorMessagesAsHTML() {
        String msg = super.errorMessagesAsHTML();
        // Only a non-empty message is wrapped in the error div; null and empty strings are
        // returned unchanged.
        if (msg != null && !"".equals(msg)) {
            msg = "<div class=\"fehler\">" + msg + "</div>";
        }
        return msg;
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.htmlgui.views.ViewPage#requiresAuthentication()
     */
    protected boolean requiresAuthentication() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.htmlgui.views.TemplatePage#wantsHeaderView()
     */
    protected boolean wantsHeaderView() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.htmlgui.views.TemplatePage#wantsFooterView()
     */
    protected boolean wantsFooterView() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.htmlgui.HTTPPageServlet#
     * performRepeatingTasks()
     */
    @Override
    protected void performRepeatingTasks() {
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.htmlgui.HTTPPageServlet#
     * initInstanceVariables()
     */
    protected void initInstanceVariables() throws FatalErrorException {
        super.initInstanceVariables();
        // Cleared here so that a fresh-microtran flag left on this servlet instance is not reused
        // by getMicrotranStep().
        _isFreshMicrotran = false;
        _log.debug("loginpage initialization");
    }

    protected void retrieveMicrotran() {
        try {
            super.retrieveMicrotran();
            _log.debug("using existing microtran");
        } catch (FatalErrorException e) {
            // create a new microtran
            _log.debug("creating new microtran");
            HtmlGUIDeployer deployer = HtmlGUIInitializer.getDeployer();
            String authenticationPageName = deployer.getAuthenticationPage();
            // The new microtran is created for the authentication page named by the deployer, with
            // null for the other two arguments.
            setMicrotran(createMicrotran(authenticationPageName, null, null));
            _isFreshMicrotran = true;
        }
    }

    protected String getMicrotranStep() {
        // A freshly created microtran starts at step "0"; otherwise the step comes from the
        // inherited lookup.
        return _isFreshMicrotran? "0" : super.getMicrotranStep();
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.htmlgui.views.FormPage#atComplete()
     */
    @Override
    protected void atComplete() throws FatalErrorException, NormalErrorException {
        String login = (String)getParameters().get(KEY_LOGIN);
        String password = (String)getParameters().get(KEY_PASSWORD);
        SystemInfo systemInfo = getSystemInfo();

        // The login and session id are stored before authenticate() is called, so the SystemInfo
        // already holds them when the password is checked.
        systemInfo.setLogin(login);
        systemInfo.setSessionId(getSessionId());
        try {
            systemInfo.authenticate(password, _session);
            systemInfo.initUserData(_session);
            _log.info("[builtin auth] User authenticated: " + login);
        } catch (XMLAPIAuthenticationException exception) {
            _log.info("[builtin auth] Authentication failed for user " + login);
            // The entered login is kept on the microtran before the error is thrown. Wrapping the
            // failure in NormalErrorException reports it as a normal form error instead of letting
            // the authentication exception propagate.
            getMicrotran().setAttribute(KEY_LOGIN, login);
            throw new NormalErrorException(exception);
        }
    }

}
