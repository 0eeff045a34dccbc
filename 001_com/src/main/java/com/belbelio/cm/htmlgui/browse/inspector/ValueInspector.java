/*
 * Shows the value inspector: a table row whose cell holds an iframe loading the "Values" page,
 * plus the three link buttons (edit, link edit, browse) that the page's markup triggers.
 * prepareForRendering must run before rendering. It fetches the page once, picks an Inspector for
 * the selection if none is chosen yet, and hands itself and the selection to the page.
 * getEditMarkup checks read permission and editing availability, then builds the edit anchor and
 * button HTML from one parameter map. buttonPressed receives a click, matches the button name and
 * enters the matching edit subpage or changes the selection; subclasses supply the View, head row
 * and main style.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.cm.htmlgui.browse.AbstractBrowseComponent;
import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ContentUtil;
import com.belbelio.cm.htmlgui.browse.object.EditPage;
import com.belbelio.cm.htmlgui.browse.object.LinkEditPage;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.object.ObjectPermissionsEditPage;
import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.LinkButtonListener;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.RequestParameters;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses decide what is shown through getView, renderHeadRow and getMainStyle; this class owns
 * the iframe, the buttons and the routing of their events.
 */
public abstract class ValueInspector extends AbstractBrowseComponent
        implements LinkButtonListener {
    /**
     * Same message key and bundle that getLabel() builds on each call.
     */
    public static LocalizedString LABEL = new LocalizedMessage(
            "value_inspector",
            "com.belbelio.cm.htmlgui.browse.localizer"
    );
    /**
     * Request parameter names written into edit URLs by completeParams and read back by the button
     * handlers, so both sides must use the same constants.
     */
    static final String PARAM_CONTENT_ID = "content";
    static final String PARAM_OBJECT_ID = "object";
    static final String PARAM_LINK_ID = "linkId";
    static final String PARAM_ATTRIBUTE_NAME = "attribute";
    static final String PARAM_ATTRIBUTE_GROUP = "attrgroup";
    static final String PARAM_PERMISSION_NAME = "permission";

    /**
     * Name given to the iframe that hosts the ValuePage.
     */
    private static final String VALUE_FRAME = "nps_value_frame";

    /**
     * Null until the first prepareForRendering; renderBody reads its URI, so rendering before that
     * call would fail.
     */
    private ValuePage _valuePage;
    /**
     * Null until selectionChanged runs; isInspectorKnown reports whether a choice has been made.
     */
    private Inspector _inspector;
    private final LinkButton _browseButton;
    private final LinkButton _linkEditButton;
    private final LinkButton _editButton;

    /**
     * Each button registers this object as its listener, so buttonPressed receives the clicks and
     * tells them apart by button name.
     */
    public ValueInspector(String name, BrowseManager manager) {
        super(name, manager);
        _editButton = new LinkButton("editButton");
        _editButton.addLinkButtonListener(this);
        _browseButton = new LinkButton("browse");
        _browseButton.addLinkButtonListener(this);
        _linkEditButton = new LinkButton("linkedit");
        _linkEditButton.addLinkButtonListener(this);
    }

    protected Inspector getInspector() {
        return _inspector;
    }

    abstract View getView();

    /**
     * A button name matching none of the three buttons is ignored.
     */
    public void buttonPressed(LinkButtonEvent event) throws IOException, PageException {
        RequestContext context = event.getContext();
        RequestParameters parameters = context.getParameters();
        if (_browseButton.getName().equals(event.getButtonName())) {
            onBrowseButtonPressed(context, parameters);
        } else if (_linkEditButton.getName().equals(event.getButtonName())) {
            onLinkEditButtonPressed(context, parameters);
        } else if (_editButton.getName().equals(event.getButtonName())) {
            onEditButtonPressed(context, parameters);
        }
    }

    public LocalizedString getLabel() {
        return new LocalizedMessage("value_inspector",
                "com.belbelio.cm.htmlgui.browse.localizer");
    }

    public boolean isInspectorKnown() {
        return _inspector != null;
    }

    public LocalizedString getLabel(LocalizedString name) {
        return new LocalizedMessage(
                "generic_inspector",
                "com.belbelio.cm.htmlgui.browse.localizer",
                new Object[] {name }
        );
    }

    /**
     * The ValuePage is looked up only once and cached, but init runs on every render so the page
     * always sees the current selection. An inspector is chosen here only if none exists yet;
     * later changes must arrive through selectionChanged.
     */
    public void prepareForRendering(RequestContext context, Node selection)
            throws PageException, IOException {
        super.prepareForRendering(context, selection);
        PageManager pm = SystemInfo.getInstance().getPageManager();
        if (_valuePage == null) {
            _valuePage = (ValuePage) pm.getPage("Values");
        }
        if (_inspector == null) {
            selectionChanged(selection);
        }
        Page top = ((BrowseManager) getViewManager()).getBrowsePage();
        _valuePage.init(getViewManager(), top, this, selection);
    }

    LinkButton getBrowseButton() {
        return _browseButton;
    }

    LinkButton getLinkEditButton() {
        return _linkEditButton;
    }

    LinkButton getEditButton() {
        return _editButton;
    }

    protected abstract void renderHeadRow(RequestContext context, HtmlWriter out)
            throws IOException;

    protected abstract String getMainStyle();

    /**
     * Writes only the frame. The values themselves are rendered by ValuePage when the browser
     * loads the iframe's URI, so _valuePage must already be set by prepareForRendering.
     */
    protected void renderBody(RequestContext context, HtmlWriter out, List locales)
            throws IOException {
        renderHeadRow(context, out);
        out.write("<tr class='main'><td");
        Html.renderParam(out, "class", "spez main");
        Html.renderParam(out, "style", getMainStyle());
        out.write(">\n");
        Html.renderIframe(out, _valuePage.getUri(null), VALUE_FRAME, "100%", "100%",
                Collections.singletonMap("class", "over"));
        out.write("</td></tr>");
    }

    /**
     * Looks up an inspector in the registry by object class, object type and current role. The
     * type is taken whenever the mini object can be fetched, but the class handle only when the
     * user may read the object. Any OifException is swallowed, so the registry then receives null
     * for both. A selection that is not an ObjectHandler, or has no handle, also leads to a lookup
     * with nulls.
     */
    protected Inspector getInspector(Node selection)
            throws NoSuchInspectorException {
        Role role = SessionData.getInstance().getPreferences().getCurrentRole();
        CMObjectType objType = null;
        CMObjClassHandle objClassHandle = null;
        if (selection instanceof ObjectHandler) {
            CMObjectHandle objectHandle = ((ObjectHandler) selection).getObjectHandle();
            if (objectHandle != null) {
                try {
                    CMMicroObject object = objectHandle.fetchMiniObject(true);
                    objType = object.getType();
                    if (object.userHasReadPermission()) {
                        objClassHandle = ((CMMiniObject) object).getObjClassHandle();
                    }
                } catch (OifException ignored) {
                }
            }
        }
        return SystemInfo.getInstance().getInspectorRegistry().findInspector(
                objClassHandle, objType, role);
    }

    /**
     * Informiert den Inspector, dass er nun ein anderes Objekt anzuzeigen
     * hat, und waehlt den fuer dieses Objekt passenden Inspector aus.
     */
    public void selectionChanged(Node selection) {
        // Turning the checked exception into an IllegalStateException means the registry is
        // expected to return at least a default inspector for every lookup.
        try {
            _inspector = getInspector(selection);
        } catch (NoSuchInspectorException e) {
            throw new IllegalStateException("No Default Inspector: " + e.getMessage());
        }
    }

    /**
     * Inverts the view configuration: preferring edited contents means not restricting to released
     * ones.
     */
    public boolean getShowOnlyReleasedContents() {
        return !getViewManager().getViewConfig().preferEditedContents();
    }

    public boolean getShowOnlyReleasedTemplates() {
        return !getViewManager().getViewConfig().preferEditedTemplates();
    }

    public String getOnLoadScript() {
        return null;
    }

    /**
     * Visibility follows whether the manager's active browser has an inspector.
     */
    public boolean isVisible() {
        return ((BrowseManager) _manager).getActiveBrowser().hasInspector();
    }

    protected String getTableClass() {
        return "spez";
    }

    /**
     * Always returns a markup object: the empty one still carries the tooltip. It is returned when
     * the value is not editable, when the user lacks read permission, or, for content values only,
     * when the object is a mirror or editing is unavailable to the user. For plain object
     * attributes, only the handle lookup is done here before building the anchor parameters and
     * button HTML.
     */
    EditMarkup getEditMarkup(
            RequestContext context, boolean isEditable, String objId, String contId,
            String attributeName, Map additionalParams, String tooltipHtml)
            throws OifException {
        EditMarkup emptyEditMarkup = EditMarkup.createEmptyMarkup(tooltipHtml);
        if (!isEditable) {
            return emptyEditMarkup;
        }
        try {
            CMObjectHandle handle = SessionData.getInstance().getUserInfo()
                    .getObjectManager().getObjectHandle(objId);
            if (contId != null) {
                if (handle.fetchMiniObject().isMirror()) {
                    return emptyEditMarkup;
                }
                CMObject object = handle.fetchObject(false);
                if (!object.isEditingAvailableForCurrentUser()) {
                    return emptyEditMarkup;
                }
            }
        } catch (NoReadPermissionException e) {
            return emptyEditMarkup;
        }
        EditMarkup.Params editParams = getEditAnchorParams(
                context, objId, contId, attributeName, additionalParams, tooltipHtml);
        String editButton = getEditButtonHtml(
                context, objId, contId, attributeName, additionalParams);
        return new EditMarkup(editParams, editButton);
    }

    /**
     * Returns null if editing is unavailable. Otherwise the href opens the edit button's URI,
     * carrying the completed parameters, in a new "_blank" window whose type comes from
     * guessWindowType. The title is localized with the request's preferred locales.
     */
    EditMarkup.Params getEditAnchorParams(
            RequestContext context, String objId, String contId,
            String attributeName, Map additionalParams, String tooltipHtml) throws OifException {
        if (!isEditingAvailable(objId, contId)) {
            return null;
        }
        Map editParams = completeParams(objId, contId, attributeName, additionalParams);
        LocalizedString title = getAttributeTitle(attributeName);
        String windowType = guessWindowType(editParams, attributeName);
        String href = Html.getWindowOpenHref(
                getEditButton().getHrefUri(context.getPage(), editParams), "_blank", windowType);
        return new EditMarkup.Params(href, title.get(context.getPreferredLocales()), tooltipHtml);
    }

    /**
     * Repeats the availability check, then renders the button into an in-memory writer and returns
     * the collected HTML, or null when editing is unavailable.
     */
    String getEditButtonHtml(
            RequestContext context, String objId, String contId,
            String attributeName, Map additionalParams)
            throws OifException {
        if (!isEditingAvailable(objId, contId)) {
            return null;
        }

        Map editParams = completeParams(objId, contId, attributeName, additionalParams);

        StringWriter stringOut = new StringWriter();
        HtmlWriter out = new HtmlWriter(stringOut);
        try {
            renderEditButton(context, out, getEditButton(), editParams);
            out.close();
        } catch (IOException ioe) {
            // Writing into a StringWriter is not expected to fail, so an IOException here is
            // treated as an assertion failure rather than passed on.
            throw new AssertionError("IOException occured writing to StringWriter");
        }
        return stringOut.toString();
    }

    /**
     * Returns false when read permission is missing. Without a content id, fetching the mini
     * object serves only as that permission probe. With one, the full object is fetched and its
     * editing availability for the current user decides. Other OifExceptions propagate to the
     * caller.
     */
    private static boolean isEditingAvailable(String objId, String contId) throws OifException {
        try {
            CMObjectHandle handle = SessionData.getInstance().getUserInfo().getObjectManager()
                    .getObjectHandle(objId);
            if (contId == null) {
                handle.fetchMiniObject();
            } else {
                CMObject object = handle.fetchObject(false);
                if (!object.isEditingAvailableForCurrentUser()) {
                    return false;
                }
            }
        } catch (NoReadPermissionException e) {
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh map each call. The object id is always set; content id and attribute name are
     * set only when non-null. additionalParams are copied last, so an entry such as "attribute" in
     * them overrides the attributeName argument.
     */
    private Map completeParams(String objId, String contId,
            String attributeName, Map additionalParams) {
        Map editParams = new HashMap();
        editParams.put(PARAM_OBJECT_ID, objId);
        if (contId != null) {
            editParams.put(PARAM_CONTENT_ID, contId);
        }
        if (attributeName != null) {
            editParams.put(PARAM_ATTRIBUTE_NAME, attributeName);
        }
        if (additionalParams != null) {
            editParams.putAll(additionalParams);
        }
        return editParams;
    }

    /**
     * The label ends up as "edit_title" when an attribute is named, "edit_all_title" when only an
     * attribute group is given, and otherwise the "edit_title" from getAttributeTitle(null). The
     * click opens the button's URL with editParams in a "_blank" window of the guessed type.
     */
    private static void renderEditButton(RequestContext context, HtmlWriter out, LinkButton button,
            Map editParams) throws IOException, OifException {
        String attributeName = (String) editParams.get(PARAM_ATTRIBUTE_NAME);
        LocalizedString title = getAttributeTitle(attributeName);

        String windowType = guessWindowType(editParams, attributeName);

        if (attributeName != null) {
            title = new LocalizedMessage("edit_title",
                    "com.belbelio.cm.htmlgui.browse.localizer");
        } else if (editParams.get(PARAM_ATTRIBUTE_GROUP) != null) {
            title = new LocalizedMessage("edit_all_title",
                    "com.belbelio.cm.htmlgui.browse.localizer");
        }
        out.write("<input type='button' class='btnsml'");
        Html.renderParam(out, "value", title, context.getPreferredLocales());
        Html.renderOnClick(context, out, button, editParams, "_blank", windowType);
        out.write(">");
    }

    /**
     * Picks a window type code. A content attribute defers to ContentUtil. An object attribute
     * gets "xs", except "name", which gets "xxs", and "reminder", which gets "s". Without an
     * attribute the result is "s".
     */
    private static String guessWindowType(Map editParams, String attributeName)
            throws OifException {
        String windowType;
        if (attributeName != null) {
            if (editParams.containsKey(PARAM_CONTENT_ID)) {
                windowType = ContentUtil.determineWindowType(attributeName);

            } else {
                windowType = "xs";
                if ("name".equals(attributeName)) {
                    windowType = "xxs";
                } else if ("reminder".equals(attributeName)) {
                    windowType = "s";
                }
            }
        } else {
            String attributegroup = (String) editParams.get(PARAM_ATTRIBUTE_GROUP);
            // Without an attribute name, callers are expected to pass an attribute group; this is
            // only checked when assertions are enabled.
            assert attributegroup != null;
            windowType = "s";
        }
        return windowType;
    }

    /**
     * With an attribute name, the title is a message that embeds the name as literal text;
     * otherwise it is the generic edit title.
     */
    private static LocalizedString getAttributeTitle(String attributeName) {
        LocalizedString title;
        if (attributeName != null) {
            title = new LocalizedMessage("attribute_edit_title",
                    "com.belbelio.cm.htmlgui.browse.localizer",
                    new Object[] {new LocalizedText(attributeName) });
        } else {
            title = new LocalizedMessage("edit_title",
                    "com.belbelio.cm.htmlgui.browse.localizer");
        }
        return title;
    }

    /**
     * Finds the node for the object id and makes it the primary selection. If no node is found,
     * the selection stays as it is. The page is refreshed only if the request has not already been
     * redirected elsewhere. OifExceptions become page exceptions.
     */
    private void onBrowseButtonPressed(RequestContext context, RequestParameters parameters)
            throws IOException, PageException {
        try {
            String objId = (String) parameters.get(PARAM_OBJECT_ID);
            BrowseManager bm = (BrowseManager) getViewManager();
            Node node = bm.getRootpub().fetchById(objId);
            if (node != null) {
                bm.setPrimarySelection(this, node, false);
            }
            if (!context.isRedirectedAway()) {
                bm.refreshPage(context);
            }
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

    /**
     * Opens the "EditLink" subpage for the given link of the object. The node is passed on as
     * fetched, even if the lookup returned null.
     */
    private void onLinkEditButtonPressed(RequestContext context, RequestParameters parameters)
            throws IOException, PageException {
        String linkId = (String) parameters.get(PARAM_LINK_ID);
        String objId = (String) parameters.get(PARAM_OBJECT_ID);
        try {
            ObjectNode node = ((BrowseManager) _manager).getRootpub().fetchById(objId);
            LinkEditPage.Data pageData = new LinkEditPage.Data((BrowseManager)
                    _manager, node, linkId, null);
            Subpage.enter(context, "EditLink", pageData, null, null, null);
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

    /**
     * Routing is decided first by content id, then by attribute name. Without a content id:
     * "permissions" goes to the permissions editor with the permission name, "sortorder" and
     * "reminder" go to their own pages with attribute and group cleared ("reminder" with the last
     * flag false), and anything else goes to "EditObject". With a content id, an attribute name
     * selects "EditAttribute" and its absence selects "EditContent". pageData is used only by the
     * routes that do not build their own data.
     */
    private void onEditButtonPressed(RequestContext context, RequestParameters parameters)
            throws IOException, PageException {

        String objectId = (String) parameters.get(PARAM_OBJECT_ID);
        String attributeName = (String) parameters.get(PARAM_ATTRIBUTE_NAME);
        String attributeGroupName = (String) parameters.get(PARAM_ATTRIBUTE_GROUP);

        ObjectNode node;
        try {
            node = ((BrowseManager) _manager).getRootpub().fetchById(objectId);
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
        EditPage.Data pageData = new EditPage.Data(node, objectId, attributeName,
                attributeGroupName, (BrowseManager) _manager, null, true);

        if (parameters.get(PARAM_CONTENT_ID) == null) {
            if ("permissions".equals(attributeName)) {
                String pName = (String) parameters.get(PARAM_PERMISSION_NAME);
                Subpage.enter(context, "EditObjectPermissions",
                        new ObjectPermissionsEditPage.InputData(node, objectId, null,
                                (BrowseManager) _manager, pName), null, null, null);
            } else if ("sortorder".equals(attributeName)) {
                confirmAndEnter(context, node, objectId, "EditContentSortOrder",
                        new EditPage.Data(node, objectId, null, null,
                                (BrowseManager) _manager, null, true));
            } else if ("reminder".equals(attributeName)) {
                confirmAndEnter(context, node, objectId, "EditReminder",
                        new EditPage.Data(node, objectId, null, null,
                                (BrowseManager) _manager, null, false));
            } else {
                Subpage.enter(context, "EditObject", pageData, null, null, null);
            }
        } else {
            if (attributeName != null) {
                confirmAndEnter(context, node, objectId, "EditAttribute", pageData);
            } else {
                confirmAndEnter(context, node, objectId, "EditContent", pageData);
            }
        }
    }

    /**
     * Unlike the direct Subpage.enter calls, this passes the browse manager as the fourth argument
     * instead of null.
     */
    private void confirmAndEnter(RequestContext context, ObjectNode objectNode, String objectId,
            String page, EditPage.Data pageData)
            throws IOException, PageException {
        Subpage.enter(context, page, pageData, (BrowseManager) getViewManager(), null, null);
    }
}
