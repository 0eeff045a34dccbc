/*
 * Renders the contents of the value inspector's iframe by merging a Velocity template, chosen
 * through the parent inspector's View, with a context describing the selected object. init must be
 * called first; ValueInspector.prepareForRendering does this on each render, supplying the parent
 * and selection. It also registers the parent's three buttons so that clicks on this page reach
 * the parent's buttonPressed. prepareForRendering creates the engine once, loads the template and
 * fills a fresh context. render then wraps renderValues in the page layout, which merges the
 * template or writes the invalid-data message.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.cm.htmlgui.browse.BrowseComponent;
import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Layout;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.component.IframeComponentPage;
import com.belbelio.cm.htmlgui.browse.component.Renderer;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageErrorException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class ValuePage extends IframeComponentPage {
    private ValueInspector _parent;
    private Node _selection;

    /**
     * The engine is built lazily once per page instance and reused, while the template and the
     * context are rebuilt for every request.
     */
    private VelocityEngine _engine;
    private Template _template;
    private VelocityContext _velocityContext;

    public ValuePage(String name) throws IllegalArgumentException {
        super(name, true);
    }

    public void init(
            ViewManager manager, Page topLevelPage, ValueInspector inspector, Node selection) {
        super.init(manager, topLevelPage);
        _parent = inspector;
        _selection = selection;
        // The parent's buttons are added to this page so that their URLs and events are handled
        // here, inside the iframe.
        addOrReplace(_parent.getEditButton());
        addOrReplace(_parent.getLinkEditButton());
        addOrReplace(_parent.getBrowseButton());
    }

    protected BrowseComponent getComponent() {
        return null;
    }

    /**
     * A null View leaves _template null, which renderValues later reports as invalid data. The
     * selection must be an ObjectHandler. The context always gets localizer, lang, role ("" when
     * there is no role), icons and object. The three content keys are set only when the matching
     * tool exists. Velocity errors and any other exception become a PageErrorException built from
     * the exception message; OifExceptions go through BrowseUtil.
     */
    protected void prepareForRendering(RequestContext context) throws PageException {
        try {
            initVelocityEngine();
            View view = _parent.getView();
            _template = view == null
                    ? null
                    : _engine.getTemplate(view.getTemplate());
            _velocityContext = new VelocityContext();
            _velocityContext.put("localizer", new LocalizerTool("com.belbelio.cm.htmlgui.browse" +
                    ".localizer", context.getPreferredLocales()));
            _velocityContext.put("lang", SessionData.getInstance().getUserInfo(
                    ).getLocale().getLanguage());
            Role role = SessionData.getInstance().getPreferences().getCurrentRole();
            _velocityContext.put("role", role == null ? "" : role.getName());
            _velocityContext.put("icons", new IconTool());
            CMObjectHandle objectHandle = ((ObjectHandler) _selection).getObjectHandle();
            ObjectTool tool = new ObjectTool(_parent, context, objectHandle);
            // If the full object cannot be read, only the mini object is fetched and the content
            // keys stay unset, so templates must cope with their absence.
            try {
                objectHandle.fetchObject(true);
                ContentTool ct = tool.getContent();
                if (ct != null) {
                    _velocityContext.put("content", ct);
                }
                ct = tool.getReleasedContent();
                if (ct != null) {
                    _velocityContext.put("releasedContent", ct);
                }
                ct = tool.getEditedContent();
                if (ct != null) {
                    _velocityContext.put("editedContent", ct);
                }
            } catch (NoReadPermissionException e) {
                objectHandle.fetchMiniObject(true);
            }
            _velocityContext.put("object", tool);
        } catch (ResourceNotFoundException e) {
            throw new PageErrorException(context, new LocalizedText(e.getMessage()), e);
        } catch (ParseErrorException e) {
            throw new PageErrorException(context, new LocalizedText(e.getMessage()), e);
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        } catch (Exception e) {
            throw new PageErrorException(context, new LocalizedText(e.getMessage()), e);
        }
    }

    protected void render(RequestContext context, HtmlWriter out)
            throws IOException, PageException {
        Layout.renderBegin(context, out, getLayout(), null, 0, null, null, null, null);
        renderValues(context, out);
        Layout.renderEnd(context, out, getLayout(), 0, null);
    }

    /**
     * Templates are loaded only through TemplateResourceLoader, macros come from "macros.vm", and
     * logging goes through Log4J under the VelocityEngine class name. The servlet context is
     * registered as an application attribute before init so it is available to engine components.
     */
    private void initVelocityEngine() throws Exception {
        if (_engine == null) {
            Properties properties = new Properties();
            properties.setProperty("resource.manager.cache.class",
                    "org.apache.velocity.runtime.resource.ResourceCacheImpl");
            properties.setProperty("custom.resource.loader.class",
                    TemplateResourceLoader.class.getName());
            properties.setProperty("resource.loader", "custom");
            properties.setProperty("velocimacro.library", "macros.vm");
            properties.setProperty("runtime.log.logsystem.class",
                    "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
            properties.setProperty("runtime.log.logsystem.log4j.category", VelocityEngine.class.getName());
            _engine = new VelocityEngine();
            _engine.setApplicationAttribute("servlet.context",
                    SystemInfo.getInstance().getServletContext());
            _engine.init(properties);
        }
    }

    /**
     * Validity is checked against the manager's current primary selection, not the selection given
     * to init. MethodInvocationException is reported with its wrapped cause, IOException passes
     * through unchanged, and any other failure is wrapped in a plain PageException.
     */
    private void renderValues(RequestContext context, HtmlWriter out)
            throws PageException, IOException {
        Node selection = ((BrowseManager) getViewManager()).getPrimarySelection();
        if ((selection == null) || !selection.isValid() || (_template == null)) {
            out.write(Renderer.INVALID_DATA, context.getPreferredLocales());
            return;
        }

        try {
            _template.merge(_velocityContext, out);
        } catch (ResourceNotFoundException e) {
            throw new PageErrorException(context, new LocalizedText(e.getMessage()), e);
        } catch (ParseErrorException e) {
            throw new PageErrorException(context, new LocalizedText(e.getMessage()), e);
        } catch (MethodInvocationException e) {
            throw new PageErrorException(context, new LocalizedText(e.getMessage()), e.getWrappedThrowable());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new PageException(e);
        }
    }

    /**
     * Uses the browse manager's encoded state as path info, so the iframe URL carries the current
     * browse state.
     */
    protected String getPathInfo() {
        return ((BrowseManager) getViewManager()).encodeStateInPathInfo();
    }
}
