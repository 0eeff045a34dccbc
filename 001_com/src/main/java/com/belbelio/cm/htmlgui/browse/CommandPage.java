/*
 * A subpage that shows a custom command's output in an iframe. When it is entered, it takes its
 * title from the command and computes the iframe URI, which renderFields later uses. A command
 * with a servlet URI gets its object ids stored in the session as a CustomServlet.Data object,
 * whose id is passed as dialog_id. A classic command, one without a servlet URI, stores a
 * CMClassicCustomCommand and, if there are any, the object ids under session keys prefixed with
 * the CMCustomCommandPageServlet class name; those keys are passed to the command JSP. The nested
 * Data carries the affected nodes, object ids and command.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.menuaction.CustomCommand;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.jif.cm.CMClassicCustomCommand;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Util;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandPage extends GuiSubpage {

    /**
     * Set only in entered, so renderFields depends on entered having run before rendering.
     */
    private URI _uri;
    
    public CommandPage(String name) {
        // The page offers only the close button.
        super(name, true, false, CLOSE_BUTTON, null);
    }
    
    protected void entered(
            RequestContext context, GuiSubpage.BasicInputData inputData)
            throws IOException, PageException {
        super.entered(context, inputData);
        setTitle(getCommand().getTitle());
        URI uri;
        // The choice depends only on whether the command has a servlet URI, as isClassicCommand
        // shows.
        if (((Data) getInputData()).isClassicCommand()) {
            uri = getClassicCommandUri();
        } else {
            uri = getServletCommandUri();
        }
        _uri = URI.create(uri.toString());
    }

    protected void renderFields(RequestContext context, HtmlWriter out) throws IOException {
        Html.renderIframe(out, _uri, "custom_command", "99%", "95%", null);
    }

    protected List filterAffectedNodes(List list) {
        // Affected nodes are passed through unfiltered.
        return list;
    }

    private URI getServletCommandUri() {
        List objectIds = ((Data) getInputData()).getObjectIds();
        CustomServlet.Data data = new CustomServlet.Data(objectIds);
        // The data object is stored in the session under its own id, and that id is the only
        // request parameter sent to the servlet.
        SessionData.getInstance().put(data.getId(), data);
        URI targetUri = Util.getRawContextUri(
                getCommand().getServletURI(), Collections.singletonMap("dialog_id", data.getId()));
        return targetUri;
    }

    private URI getClassicCommandUri() {
        List objectIds = ((Data) getInputData()).getObjectIds();
        Map params = new HashMap();
        // Loads the servlet class on first use and caches it in the static field; only its name is
        // used, as the prefix for session keys.
        String PAGE_NAME = (cmCustomCommandPageServletClass == null ?
                (cmCustomCommandPageServletClass = loadClass(
                "com.belbelio.cm.htmlgui.CMCustomCommandPageServlet"))
                : cmCustomCommandPageServletClass).getName();
        // A fresh unique key for each call keeps repeated commands in one session from overwriting
        // each other's session entries.
        String key = BrowseUtil.getUniqueId();
        params.put("custom_command_object", key);
        setSessionParameter(SessionData.getInstance(), key,
                new CMClassicCustomCommand(getCommand().getCommand(), getCommand().getTitle(), null,
                getCommand().isOutputsHtml()), PAGE_NAME);
        // The argument parameter and its session entry are added only when there are object ids.
        if (!objectIds.isEmpty()) {
            key = BrowseUtil.getUniqueId();
            params.put("custom_command_argument", key);
            setSessionParameter(SessionData.getInstance(), key, objectIds, PAGE_NAME);
        }
        return Util.getRawContextUri("/NPS/CMCustomCommandPage.jsp", params);
    }

    private void setSessionParameter(SessionData sessionData, String key, Object value,
            String pageName) {
        // The session key is the page name, a dot and the key, for example
        // "com.belbelio.cm.htmlgui.CMCustomCommandPageServlet." followed by the generated id.
        sessionData.put(new StringBuffer().append(pageName).append(".").append(key).toString(),
                value);
    }

    private CustomCommand getCommand() {
        return ((Data) getInputData()).getCommand();
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an unchecked NoClassDefFoundError that keeps the
            // ClassNotFoundException as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Defines the data needed by this GuiSubpage.
     */
    public static class Data extends GuiSubpage.BasicInputData {

        private List _objIds;
        private CustomCommand _command;

        public Data(
                List affectedNodes,
                ViewManager viewManager,
                List objIds,
                CustomCommand command) {
            // A null affectedNodes list is replaced by an empty list, so the superclass never
            // receives null.
            super(viewManager, affectedNodes == null ? Collections.EMPTY_LIST
                    : affectedNodes, true, null);
            _objIds = objIds;
            _command = command;
        }

        public List getObjectIds() {
            return _objIds;
        }
        public CustomCommand getCommand() {
            return _command;
        }

        public boolean isClassicCommand() {
            // A command counts as classic exactly when it has no servlet URI, which selects
            // getClassicCommandUri in entered.
            return _command.getServletURI() == null;
        }
    }

    /**
     * Cache for the result of loadClass, filled on the first classic command.
     */
    static Class cmCustomCommandPageServletClass;
}
