/*
 * Renders a status dialog with web application, session, request, all-session and virtual machine
 * details as HTML table rows, and handles three buttons. init creates the components once: the
 * continue button sits inside the form, while the terminate and logout link buttons are added to
 * the page directly. Before each render, prepareForRendering removes the "logMessage" component
 * from the form and clears _logTextField. Both render and the continue listener skip all
 * log-message handling while that field is null. Terminate links carry a session id as a link
 * parameter, and the terminate listener reads it back to invalidate that session.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.SessionDataFilter;
import com.belbelio.cm.htmlgui.browse.component.TextField;
import com.belbelio.cm.htmlgui.browse.menuaction.Logout;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.LinkButtonListener;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SessionManager;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.version.Version;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
public class StatusPage extends Page {

    /**
     * Shared by all instances; the continue listener writes non-empty log messages to it at info
     * level.
     */
    private static Log _log = LogFactory.getLog(StatusPage.class);

    /**
     * Used both when building each Terminate href in render and when reading the id back in the
     * terminate listener, so the two always agree on the parameter name.
     */
    private static final String SESSIONID_LINK_PARAM = "sessionId";

    private SubmitButton _continueButton;

    private Form _form;

    /**
     * Not added to the form; render builds its href once per listed session, and only for
     * superusers.
     */
    private LinkButton _terminateSessionButton;

    private LinkButton _logoutButton;

    /**
     * Optional free-text field; while non-null its text is logged on continue and it is rendered
     * above the buttons.
     */
    private TextField _logTextField;

    public StatusPage(String id) {
        super(id);
    }

    @Override
    protected void init() {
        // The form is handed to Layout.renderBegin and renderEnd, so the continue button rendered
        // between them submits through it.
        _form = new Form("buttonForm");
        add(_form);

        _continueButton = new SubmitButton("continue");
        _continueButton.addSubmitButtonListener(new SubmitButtonListener() {
            public void buttonPressed(SubmitButtonEvent event) throws IOException {
                RequestContext context = event.getContext();
                // validateInput runs before getFieldValue so that the value read is the one the
                // field accepted.
                if (_logTextField != null) {
                    _logTextField.validateInput();
                    String message = (String)_logTextField.getFieldValue();
                    // Null or empty input is not logged, so pressing Ok with a blank field writes
                    // nothing.
                    if (message != null && message.length() > 0) {
                        _log.info(message);
                    }
                }
                // Built from the request's context path, so the redirect stays inside the
                // application wherever it is deployed.
                URI uri = URI.create(context.getRequest().getContextPath() + "/NPS/Start");
                context.getPage().redirect(context, uri);
            }
        });
        _form.add(_continueButton);

        _terminateSessionButton = new LinkButton("terminate");
        _terminateSessionButton.addLinkButtonListener(new LinkButtonListener() {
            public void buttonPressed(LinkButtonEvent e) throws IOException {
                RequestContext context = e.getContext();
                // The superuser check is repeated here because the id comes from a request
                // parameter; render only hides the link from other users.
                if (isSuperUser(context)) {
                    String sessionId = (String)context.getParameters().get(SESSIONID_LINK_PARAM);
                    // The lookup yields null for an unknown or already ended session, and then
                    // nothing is invalidated.
                    HttpSession session = SessionManager.getInstance().get(sessionId);
                    if (session != null) {
                        session.invalidate();
                    }
                }

                // The page is refreshed in every case, so the session list reflects the result.
                refresh(context);
            }
        });
        add(_terminateSessionButton);

        _logoutButton = new LinkButton("logout");
        _logoutButton.addLinkButtonListener(new LinkButtonListener() {
            public void buttonPressed(LinkButtonEvent e) throws IOException {
                Logout.logout(e.getContext());
            }
        });
        add(_logoutButton);
    }

    @Override
    protected void prepareForRendering(RequestContext context) {
        final String LOGFIELD = "logMessage";

        _form.remove(LOGFIELD);
        _logTextField = null;
    }

    /**
     * Decides from the user in the current SessionData instance; the context argument is not
     * consulted.
     */
    private static boolean isSuperUser(RequestContext context) {
        return SessionData.getInstance().getUserInfo().getUser().isSuperUser();
    }

    @Override
    protected void render(RequestContext context, HtmlWriter out) throws IOException {
        Layout layout = new DialogLayout(true);
        LocalizedString TITLE = new LocalizedText("Status");
        ServletContext servletContext = SystemInfo.getInstance().getServletContext();
        HttpServletRequest request = context.getRequest();
        HttpSession mySession = request.getSession();

        Layout.renderBegin(context, out, layout, TITLE, 1, null, null, null,
                                _form);

        out.write("<tr><td");
        Html.renderParam(out, "class", "nps");
        out.write(">\n");
        out.write("<div class='overview'>");
        out.write("<h1>");
        out.write(TITLE, context.getPreferredLocales());
        out.write("</h1>\n");
        out.write("<hr>\n");
        out.write("</div>\n");
        out.write("<br>\n");
        out.write("</td></tr>\n");

        out.write("<tr><td class='main'>\n");
        out.write("<table>\n");

        SystemInfo info = SystemInfo.getInstance();
        renderHeader(out, "Web application", true);
        renderKeyValuePair(out, "nps.gui.version",
                Version.getLongProductName() + " version",
                Version.getFullVersionWithPatchAndRevision());
        renderKeyValuePair(out, "nps.gui.loglevel",
                Version.getLongProductName() + " log level",
                info.getLogLevel().toString());
        // URL.getPort returns -1 when the server URL names no port; the protocol's default port is
        // shown then.
        URL serverURL = info.createClient().getServerUrl();
        int port = serverURL.getPort() == -1 ? serverURL.getDefaultPort() : serverURL.getPort();
        renderKeyValuePair(out, "nps.cm.host",
                Version.getLongProductName() + " CM host",
                serverURL.getHost()+":"+port);
        renderKeyValuePair(out, "nps.cm.version",
                Version.getLongProductName() + " CM version",
                "");

        renderKeyValuePair(out, "Server info", servletContext.getServerInfo());
        renderKeyValuePair(out, "Servlet API version", servletContext
                .getMajorVersion()
                + "." + servletContext.getMinorVersion());
        // The property may be unset, and then the value cell is simply left empty.
        renderKeyValuePair(out, "trifork.domain.dir", "Trifork domain directory", 
                System.getProperty("trifork.domain.dir"));

        renderKeyValuePair(out, "Servlet context name", servletContext.getServletContextName());
        // getRealPath returns null when the container cannot map the path to a directory; the
        // value cell is then empty.
        renderKeyValuePair(out, "Web app directory", servletContext.getRealPath("/"));
        
        renderHeader(out, "This session", false);
        renderKeyValuePair(out, "Id", mySession.getId());
        renderKeyValuePair(out, "Creation date", new Date(mySession.getCreationTime()).toString());
        renderKeyValuePair(out, "Last accessed date", new Date(mySession.getLastAccessedTime()).toString());
        renderKeyValuePair(out, "Max inactive interval", mySession.getMaxInactiveInterval() + " seconds");

        renderHeader(out, "Request", false);
        renderKeyValuePair(out, "User agent", request.getHeader("User-Agent"));
        renderKeyValuePair(out, "Servlet context path", request.getContextPath());
        renderKeyValuePair(out, "Request URL",
                new StringBuffer(request.getRequestURI()).toString());

        // getCookies returns null when the request has no cookies, so the empty list stands in and
        // renders an empty cell. Otherwise each cookie becomes "name=value" on its own line.
        Cookie[] cookies = request.getCookies();
        List<String> cookiesStrings = Collections.emptyList();
        if(cookies != null) {
            cookiesStrings = new ArrayList<String>(cookies.length);
            for (int i = 0; i < cookies.length; i++) {
                Cookie c = cookies[i];
                cookiesStrings.add(c.getName() + "=" + c.getValue());
            }
        }
        renderKeyValuePair(out, "Cookies", cookiesStrings);

        renderHeader(out, "All sessions", false);
        SessionManager sm = SessionManager.getInstance();
        // Lists each session tracked by SessionManager. Sessions without SessionData or without
        // user info are skipped entirely.
        for (Iterator<HttpSession> i = sm.getSessions().iterator(); i.hasNext();) {
            HttpSession httpSession = i.next();
            SessionData data = SessionDataFilter.getSessionData(httpSession);
            if (data != null && data.getUserInfo() != null) {
                out.write("<tr class=\"list-tr\"><td class=\"list-td-0\">");
                out.write("Login: ");
                out.writeEncoded(data.getUserInfo().getLogin());
                // Session ids, like the Terminate links below, are shown only to superusers.
                if (isSuperUser(context)) {
                    out.write("<br>Session id: ");
                    out.writeEncoded(httpSession.getId());
                }
                out.write("</td><td class=\"list-td-0\">");
                out.write("Created: ");
                out.write(new Date(httpSession.getCreationTime()).toString());
                out.write("<br>Last accessed: ");
                out.write(new Date(httpSession.getLastAccessedTime()).toString());
                if (isSuperUser(context)) {
                    out.write("<br><a href=\"");
                    // The href carries a single parameter; for a session with id "abc" the link
                    // holds sessionId=abc, which the terminate listener reads.
                    out.write(_terminateSessionButton.getHrefUri(context.getPage(), Collections
                            .singletonMap(SESSIONID_LINK_PARAM, httpSession.getId())));
                    out.write("\">Terminate</a>");
                }
                out.write("</td></tr>\n");
            }
        }

        renderHeader(out, "Virtual machine", false);
        Runtime rt = Runtime.getRuntime();
        renderKeyValuePair(out, "env.java.vm.name", "Name", System.getProperty("java.vm.name"));
        renderKeyValuePair(out, "env.java.version", "Java version", System.getProperty("java.version"));
        renderKeyValuePair(out, "Java home", System.getProperty("java.home"));
        renderKeyValuePair(out, "env.os.name", "Operating system", System.getProperty("os.name")
                + ' ' + System.getProperty("os.version"));
        renderKeyValuePair(out, "env.user.name", "User running the server", System.getProperty("user.name"));
        // These are raw byte counts from Runtime; free memory is measured against totalMemory, the
        // memory already claimed, not against maxMemory.
        renderKeyValuePair(out, "env.java.vm.maxmem", "Maximum memory the VM will attempt to use",
                rt.maxMemory() + " bytes");
        renderKeyValuePair(out, "env.java.vm.totalmem", "Memory claimed by the VM",
                rt.totalMemory() + " bytes");
        renderKeyValuePair(out, "env.java.vm.freemem", "Approximate free memory inside the VM",
                rt.freeMemory() + " bytes");
        renderKeyValuePair(out, "env.os.cpus", "Available CPUs",
                Integer.toString(rt.availableProcessors()));
        out.write("</table>");

        out.write("</td></tr>\n");

        // The log row appears only while the field exists, matching the null check in the continue
        // listener.
        if (_logTextField != null) {
            out.write("<tr><td colspan='2'>Log message&nbsp;");
            _logTextField.render(context, out);
            out.write("</td></tr>\n");
        }
        out.write("<tr><td class='main'>");
        out.write("<br>");
        out.write("<div class='buttons'>");
        out.write("<hr>");
        Html.renderButton(context, out, _continueButton, "Ok");
        out.write("</div>");
        out.write("</td></tr>\n");
        Layout.renderEnd(context, out, layout, 1, null, _form);
    }

    /**
     * Writes a section title row with an HTML-encoded title. Every section except the first is
     * preceded by a 7px spacer row.
     */
    private void renderHeader(HtmlWriter out, String title, boolean isFirst) throws IOException {
        if (!isFirst) {
            out.write("<tr><td colspan='2' class=\"list-td-0\""
                    + "style='height:7px;border:0px'></td></tr>");
        }
        out.write("<tr><th colspan=2 align=\"left\" class=\"list-td-title\">");
        out.writeEncoded(title);
        out.write("</th></tr>\n");
    }

    private void renderKeyValuePair(HtmlWriter out, String key, List values) throws IOException {
        renderKeyValuePair(out, null, key, values);
    }

    /**
     * Writes the encoded key, then each value encoded and separated by <br>. An empty list gives
     * an empty cell. The list is iterated as Strings, so its elements must be Strings. When id is
     * non-null it becomes an id attribute on the value cell and is written unencoded.
     */
    private void renderKeyValuePair(HtmlWriter out, String id, String key, List values)
            throws IOException {
        out.write("<tr class=\"list-tr\"><td class=\"list-td-0\">");
        out.writeEncoded(key);
        String idParam = id != null ? "id=\"" + id + "\"" : "";
        out.write("</td><td class=\"list-td-0\" " + idParam + ">");
        for (Iterator<String> i = values.iterator(); i.hasNext();) {
            String value = i.next();
            out.writeEncoded(value);
            if (i.hasNext()) {
                out.write("<br>");
            }
        }
        out.write("</td></tr>\n");
    }

    private void renderKeyValuePair(HtmlWriter out, String key, String value) throws IOException {
        renderKeyValuePair(out, null, key, value);
    }

    /**
     * Single-value form; a null value leaves the cell empty instead of printing "null".
     */
    private void renderKeyValuePair(HtmlWriter out, String id, String key, String value)
            throws IOException {
        out.write("<tr class=\"list-tr\"><td class=\"list-td-0\">");
        out.writeEncoded(key);
        String idParam = id != null ? "id=\"" + id + "\"" : "";
        out.write("</td><td class=\"list-td-0\" " + idParam + ">");
        if (value != null) {
            out.writeEncoded(value);
        }
        out.write("</td></tr>\n");
    }

}
