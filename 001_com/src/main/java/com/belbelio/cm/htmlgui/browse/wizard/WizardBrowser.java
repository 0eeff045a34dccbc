/*
 * Browser that lists registered custom commands as a selection page and runs the one chosen. init
 * collects every custom command that is a dialog and needs no particular node type into the node
 * list. renderBody writes a link for each of them that is available at render time, and
 * handleButton executes the item behind the node named in the request when the button is "i". The
 * remaining overrides are empty or return fixed values, leaving browser state, selection, child
 * expansion, inspector and focus without effect.
 */
package com.belbelio.cm.htmlgui.browse.wizard;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.browser.AbstractBrowser;
import com.belbelio.cm.htmlgui.browse.menu.registry.ActionItem;
import com.belbelio.cm.htmlgui.browse.menuaction.CustomCommand;
import com.belbelio.cm.htmlgui.browse.node.ItemNode;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.cm.htmlgui.browse.node.NodeList;
import com.belbelio.cm.htmlgui.browse.preference.BrowserState;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WizardBrowser extends AbstractBrowser {
    private static final LocalizedString TITLE =
        new LocalizedMessage("wizard_title", "com.belbelio.cm.htmlgui.browse.localizer");


    public WizardBrowser(BrowseManager viewManager, Navigator.Mode mode) {
        super("wb", viewManager, mode, false);
    }


    /**
     * Only dialog commands with no required node type become nodes; the node set is cast to
     * NodeList, so any other node set type fails with ClassCastException.
     */
    protected void init(RequestContext context) {
        Collection items =
            SystemInfo.getInstance().getMenuRegistry().getBeans(CustomCommand.class);
        List<Node> nodes = new ArrayList<Node>(items.size());
        for (Iterator it = items.iterator(); it.hasNext();) {
            CustomCommand item = (CustomCommand) it.next();
            if (item.isDialog() && item.getRequiredNodeTypeClass() == null) { 
                nodes.add(new ItemNode(item));
            }
        }
        ((NodeList) getNodeSet()).setNodes(nodes);
    }


    public void fixBrowserState(BrowserState browserState) {
    }


    protected final String getTableClass() {
        return null;
    }


    /**
     * An identifier that matches no node is ignored, as is any button other than "i"; a matching
     * node's item is executed with the view manager and the request context.
     */
    protected void handleButton(RequestContext context, NodeId nodeId,
            String button) throws IOException, PageException {
        ItemNode node =
            (ItemNode) getNodeSet().searchNode(nodeId);
        if (node == null) {
            return;
        }
        if ("i".equals(button)) {
            ((ActionItem) node.getItem()).execute(
                getViewManager(), context, null, false);
        }
    }


    /**
     * Availability is checked on each render, so a command collected by init can still be hidden;
     * for example, with three collected commands of which one is unavailable, two links are
     * written, each followed by a newline.
     */
    protected void renderBody(RequestContext context, HtmlWriter writer,
            List locales) throws IOException {
        writer.write("<div class=\"wizard-selection\">");
        writer.write("<h1>");
        writer.write(BrowseUtil.getLocalText(context, "com.belbelio.cm.htmlgui.browse.localizer", "wizard_please_select"));
        writer.write("</h1>\n");
        boolean longLabels = getViewManager().useLongLabels();
        for (Iterator it = getNodeSet().getNodes().iterator(); it.hasNext();) {
            ItemNode node = (ItemNode) it.next();
            if (node.getItem().isAvailable(getViewManager())) {
                renderNode(context, writer, locales, node, longLabels);
                writer.write("\n");
            }
        }
        writer.write("</div>\n");
    }


    private void renderNode(
        RequestContext context,
        HtmlWriter writer,
        List locales,
        ItemNode node,
        boolean longLabels
    ) throws IOException {
        ActionItem item = (ActionItem) node.getItem();
        Map<String, String> args = new HashMap<String, String>();
        // Falls back to the parent frame when the item names no window.
        String desiredWindow = item.getDesiredWindow();
        if (desiredWindow == null) {
            desiredWindow = "_parent";
        }
        // f=i and the node identifier are the link's request arguments; "i" is also the only
        // button value that handleButton acts on.
        args.put("f", "i");
        args.put("n", node.getIdentifier().toString());
        Html.renderAnchor(
            context,
            writer,
            _browseButton,
            args,
            desiredWindow,
            item.getDesiredWindowType());
        // Custom commands get an icon with an empty alternative text, placed before the label.
        if (item instanceof CustomCommand) {
            writer.write("<span>");
            Html.renderImage(writer, "customCommand.png", new LocalizedText(""), "middle", locales);
            writer.write("</span>");
        }
        Html.renderLabel(writer, locales, node, longLabels, getViewConfig());
        writer.write("</a>");
    }


    public void selectionChangedInternal(Node selection, boolean followNode) {
    }


    public void makeChildrenVisible(Node node) {
    }


    public boolean hasInspector() {
        return false;
    }


    public LocalizedString getLabel() {
        return TITLE;
    }


    public boolean hasElementWithFocus() {
        return false;
    }
}
