/*
 * Logs a user in from a "ticket" request parameter and redirects them. It looks up the stored
 * Credential in the servlet context's TicketMachine and authenticates the session's CMSystemInfo
 * by password or token. It then adds the authenticated cookie and throws RedirectException to the
 * start page or to the browse page for the credential's path. A missing parameter gives a 400
 * error, an unknown ticket an unauthorized response, and a failed authentication an unauthorized
 * response pointing at the browse page for the credential's path.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.CMDeployer;
import com.belbelio.cm.htmlgui.CMSystemInfo;
import com.belbelio.libs.auth.NtlmFilter;
import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.ticket.Credential;
import com.belbelio.libs.ticket.TicketMachine;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class TicketLoginServlet extends AbstractLoginServlet {

    private static Logger _log = Logger.getLogger(TicketLoginServlet.class);

    protected void actionDefaultPage() throws FatalErrorException, RedirectException {
        try {
            String ticket = getRequest().getParameter("ticket");
            // Only "ticket" is read, even though the error message also names "token".
            if (ticket == null) {
                sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "parameter 'ticket' or 'token' is missing");
                return;
            }
            handleTicket(ticket);
        } catch (IOException e) {
            throw new FatalErrorException(e);
        }
    }

    private void handleTicket(String ticket)
        throws IOException, RedirectException, FatalErrorException {

        Credential credential = getCredential(ticket);
        if (credential == null) {
            sendUnauthorized(getResponse());
        }
        else {
            authenticate(credential);
        }
    }

    private void authenticate(Credential credential)
        throws RedirectException, IOException, FatalErrorException {

        try {
            String login = credential.getLogin();
            String password = credential.getPassword();
            String token = credential.getToken();
            // A non-null password takes precedence, and the token is used only when the credential
            // carries no password.
            if (password != null) {
                authenticateByPassword(login, password);
            }
            else {
                authenticateByToken(login, token);
            }
            getResponse().addCookie(NtlmFilter.createAuthenticatedCookie());
            HTTPURL redirectUrl = getTargetUrl(credential);
            _log.debug("sending redirect to: " + redirectUrl);
            // A successful login ends by throwing RedirectException. The catch below handles only
            // authentication failures, so the redirect propagates to the caller.
            throw new RedirectException(redirectUrl);
        }
        catch (XMLAPIAuthenticationException e) {
            // The unauthorized response links back to the browse page opened at the credential's
            // path.
            String startPage = CMDeployer.getDeployer().mapStartAreaKey("browse_page");
            HTTPURL url = new HTTPURL(Navigator.ObjectRequest.getUrl(getURLForPage(startPage).toPureString(),
                credential.getPath()));
            _log.debug("unauthorized for: " + url);
            sendUnauthorized(getResponse(), url);
        }
    }

    private void authenticateByPassword(String login, String password)
        throws FatalErrorException, XMLAPIAuthenticationException {

        CMSystemInfo info = getSystemInfo();
        // An already authenticated session is left unchanged, so the ticket's login is not applied
        // to it.
        if (!info.isAuthenticated()) {
            info.setLogin(login);
            info.authenticate(password, getRequest().getSession());
            info.initUserData(getSession());
            _log.debug("authenticated by password: " + login);
        }
    }

    private void authenticateByToken(String login, String token)
        throws FatalErrorException, XMLAPIAuthenticationException {

        CMSystemInfo info = getSystemInfo();
        if (!info.isAuthenticated()) {
            info.setLogin(login);
            info.authenticateByToken(token);
            info.initUserData(getSession());
            _log.debug("authenticated by token: " + login);
        }
    }

    private HTTPURL getTargetUrl(Credential credential) {
        String path = credential.getPath();
        // A credential without a path leads to the start page.
        return path == null ? getStartPageUrl() : getBrowsePageUrl(path);
    }

    private Credential getCredential(String ticket) {
        return getTicketMachine().getCredential(ticket);
    }

    private TicketMachine getTicketMachine() {
        return TicketMachine.getInstance(getServletConfig().getServletContext());
    }
}
