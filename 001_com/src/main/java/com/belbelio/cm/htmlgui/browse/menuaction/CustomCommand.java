/*
 * Configures a menu action that runs a named command or servlet on the selected objects.
 * Availability adds a global permission check, and for dialogs a BrowseManager requirement, before
 * the object filters run. Execution maps nodes to object ids. It then enters either the
 * "WizardEngine" subpage, whose result may redirect to a mapped start page, or the "Command"
 * subpage. Extra parameters travel as a Base64 string that serializeParams writes and
 * deserializeParams reads back, accepting only HashMap and String.
 */
package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.CMDeployer;
import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.CommandPage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.cm.htmlgui.browse.wizard.WizardPage;
import com.belbelio.libs.base64.Base64DecodeInputStream;
import com.belbelio.libs.base64.Base64EncodeOutputStream;
import com.belbelio.libs.htmlgui.HtmlGUIUtils;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.jif.cm.CMWizardCustomCommand;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

public class CustomCommand extends AbstractObjectAction implements InitializingBean {

    /**
     * Lazily filled cache of the ObjectHandler class, set on the first selection type other than
     * "none".
     */
    static Class objectHandlerClass;
    public static final String PARAM_PARAMS = "params";
    private String _command;
    private String _servletURI;
    private boolean _dialog;
    private boolean _outputsHtml;
    private String _necessaryPermission;
    /**
     * Cleared by dialog size "none". Then no window type is requested, and the wizard is entered
     * with Boolean.FALSE as its last argument.
     */
    private boolean _wantsToOpenWindow = true;

    /**
     * Any selection type other than "none" forces the required node type to ObjectHandler. This
     * goes through super because this class's own setRequiredNodeType always throws. A null
     * selectionType throws a NullPointerException at the equals call.
     */
    public void setSelectionType(String selectionType) {
        super.setSelectionType(selectionType);

        if (!selectionType.equals("none")) {
            super.setRequiredNodeType(((objectHandlerClass == null) ? (objectHandlerClass = classForName("com.belbelio.cm.htmlgui.browse.object.ObjectHandler")) : objectHandlerClass).getName());
        }
    }

    /**
     * Blocks setting the node type directly, since it is derived from the selection type; object
     * filtering goes through objectClasses.
     */
    public void setRequiredNodeType(String nodeTypeName) {
        throw new UnsupportedOperationException(
            "Use property objectClasses instead!");
    }

    public String getDesiredWindowType() {
        return _wantsToOpenWindow ? super.getDesiredWindowType() : null;
    }

    /**
     * "none" is handled here and never reaches super.setDialogSize.
     */
    public void setDialogSize(String size) {
        if ("none".equals(size)) {
            _wantsToOpenWindow = false;
        } else {
            super.setDialogSize(size);
        }
    }

    public String getCommand() {
        return _command;
    }

    public void setCommand(String command) {
        _command = command;
    }

    public boolean isDialog() {
        return _dialog;
    }

    public void setDialog(boolean dialog) {
        _dialog = dialog;
    }

    public boolean isOutputsHtml() {
        return _outputsHtml;
    }

    public void setOutputsHtml(boolean outputsHtml) {
        _outputsHtml = outputsHtml;
    }

    public String getServletURI() {
        return _servletURI;
    }

    public void setServletURI(String servletURI) {
        _servletURI = servletURI;
    }

    public String getNecessaryPermission() {
        return _necessaryPermission;
    }

    public void setNecessaryPermission(String necessaryPermission) {
        _necessaryPermission = necessaryPermission;
    }

    /**
     * The cheap rejections come first. Without the permission, or for a dialog outside a
     * BrowseManager (executeWizard casts to one), the object filters in super never run.
     */
    public boolean isAvailable(ViewManager manager, Node affectedRowNode) {
        if (_necessaryPermission != null) {
            if (!SessionData.getInstance().getUserInfo().getUserData().hasGlobalPermission(_necessaryPermission)) {
                return false;
            }
        }
        if (_dialog && !(manager instanceof BrowseManager)) {
            return false;
        }

        return super.isAvailable(manager, affectedRowNode);
    }

    private void executeWizard(BrowseManager manager, RequestContext context, List objectIds)
            throws IOException, PageException {

        // Runs when the wizard returns. A null result means no redirect. Otherwise the page name
        // is mapped through the deployer's start area keys, and the browser is redirected to that
        // page's URL.
        PageReturnListener l = new PageReturnListener() {
            public void returning(PageReturnEvent event) throws IOException {
                String pageName = (String) event.getResult();
                if (pageName != null) {
                    RequestContext ctx = event.getContext();
                    CMDeployer deployer = CMDeployer.getDeployer();
                    pageName = deployer.mapStartAreaKey(pageName);
                    String targetUrl = HtmlGUIUtils.urlForPage(pageName, null, ctx.getRequest())
                                                   .toRedirectURLString(ctx.getResponse());
                    ctx.sendRedirect(URI.create(targetUrl));
                }
            }
        };
        // The params are read from the current request. A ClassNotFoundException while reading
        // them is rethrown as a PageException.
        try {
            Subpage.enter(
                context,
                "WizardEngine",
                new WizardPage.Data(
                    manager,
                    new CMWizardCustomCommand(_command, getTitle()),
                    objectIds,
                    deserializeParams((String) context.getParameters().get("params")),
                    !_wantsToOpenWindow),
                l, null, _wantsToOpenWindow ? null : Boolean.FALSE
            );
        } catch (ClassNotFoundException e) {
            throw new PageException(e);
        }
    }

    protected void execute(ViewManager manager, RequestContext context, List nodes, boolean tryToKeepSelection) throws IOException,
            PageException {
        // The copy leaves nodes untouched. Each element is replaced in place by its object id, so
        // ids.get(k) belongs to nodes.get(k). Every node must be an ObjectHandler, or the cast
        // fails.
        List ids = new ArrayList(nodes);
        for (ListIterator i = ids.listIterator(); i.hasNext();) {
            ObjectHandler node = (ObjectHandler) i.next();
            i.set(node.getObjectHandle().getObjectId());
        }

        if (_dialog) {
            executeWizard((BrowseManager) manager, context, ids);
        } else {
            CommandPage.Data data = new CommandPage.Data(nodes, manager, ids, this);
            Subpage.enter(context, "Command", data, null, null, Boolean.TRUE);
        }
    }

    /**
     * Runs after property injection. Either command or servlet URI must be set, and a dialog
     * cannot use a servlet. The superclass's object class rule is checked last.
     */
    public void afterPropertiesSet() throws Exception {
        if ((_command == null) && (_servletURI == null)) {
            throw new IllegalStateException(
                "Property command or servletURI has to be set!");
        } else if (_dialog && (_servletURI != null)) {
            throw new IllegalStateException(
                "Property dialog set for servlet command is not allowed!");
        }
        super.afterPropertiesSet();
    }

    /**
     * An empty map yields null, which deserializeParams turns back into null. Closing the object
     * stream before asString flushes the serialized bytes into the Base64 stream.
     */
    public static String serializeParams(Map params) throws IOException {
        if (params.size() == 0) {
            return null;
        }

        Base64EncodeOutputStream b = new Base64EncodeOutputStream(false);
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeObject(params);

        o.close();

        return b.asString();
    }

    private Map deserializeParams(String value) throws IOException, ClassNotFoundException {
        if (value == null) {
            return null;
        }

        StringReader s = new StringReader(value);
        Base64DecodeInputStream b = new Base64DecodeInputStream(s);
        // resolveClass is called for each class descriptor in the stream. Any class other than
        // HashMap or String stops reading with an InvalidClassException before the class is
        // loaded.
        ObjectInputStream o = new ObjectInputStream(b) {
            protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                if (!isParamClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in params");
                }
                return super.resolveClass(desc);
            }
        };
        // The map holds only strings, so nothing lies deeper than its entries; a map's table is
        // never longer than the text it was read from.
        o.setObjectInputFilter(info -> info.depth() > 2 || info.arrayLength() > value.length()
                ? ObjectInputFilter.Status.REJECTED : ObjectInputFilter.Status.UNDECIDED);

        // A stream holding only a String, or null, passes the class and filter checks, so the
        // result type is checked separately.
        Object result = o.readObject();
        if (!(result instanceof Map)) {
            throw new InvalidClassException(result == null ? "null" : result.getClass().getName(),
                "Params are not a map");
        }
        return (Map) result;
    }

    /**
     * Only what serializeParams writes: the HashMap of the tag's attributes, with String keys and
     * values.
     */
    private static boolean isParamClass(String name) {
        return name.equals("java.util.HashMap") || name.equals("java.lang.String");
    }

    /**
     * Wraps the checked ClassNotFoundException in a NoClassDefFoundError that keeps it as its
     * cause, so the lazy lookup in setSelectionType needs no throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
