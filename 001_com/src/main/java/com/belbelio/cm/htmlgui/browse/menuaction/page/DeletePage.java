/*
 * Confirmation dialog that deletes each affected object node, lists the nodes whose deletion
 * failed and warns when any of them has mirrors.
 */
package com.belbelio.cm.htmlgui.browse.menuaction.page;

import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.List;

public class DeletePage extends ActionDialogPage {
    public DeletePage(String name) {
        super(name);
        setTitle(new LocalizedMessage("delete_page_title",
                "com.belbelio.cm.htmlgui.browse.localizer"));
        addXmlapiErrorCodeToDisplay(80015);
        addXmlapiErrorCodeToDisplay(80008);
    }

    @Override
    protected void reallyEntered(RequestContext context,
            BasicInputData inputData, List affectedNodes) throws IOException,
            PageException {
        // With nothing to delete, the dialog leaves at once instead of asking for confirmation.
        if (affectedNodes.isEmpty()) {
            leave(context, false);
        }
    }

    @Override
    protected void renderFields(RequestContext context, HtmlWriter out)
            throws IOException {
        LocalizedString typeTitle = new LocalizedMessage("type_object_multiple",
                "com.belbelio.cm.htmlgui.browse.localizer");
        LocalizedString message = new LocalizedMessage("delete_page_confirm",
                "com.belbelio.cm.htmlgui.browse.localizer", new Object[] {typeTitle});
        out.write("<p>");
        out.write(message, context.getPreferredLocales());
        out.write("</p>");
    }

    @Override
    protected final List filterAffectedNodes(List nodes) {
        return nodes;
    }

    /**
     * Precondition: each affected node is an ObjectNode. Any other node fails the cast with a
     * ClassCastException, which store does not catch, while an OifException from delete becomes a
     * failure entry.
     */
    @Override
    protected void executeSingleAction(RequestContext context, Node node)
            throws OifException {
        ((ObjectNode)node).delete();
    }

    /**
     * Resets the input data's manager once, after all deletions were tried, including when some of
     * them failed.
     */
    @Override
    protected void stored(RequestContext context) {
        getInputData().getManager().reset();
    }
        
    /**
     * Headline of the failure alert. It names the objects with the same type title as the
     * confirmation text.
     */
    protected String mainErrorText(RequestContext context) {
        LocalizedString typeTitle = new LocalizedMessage("type_object_multiple",
                "com.belbelio.cm.htmlgui.browse.localizer");
        LocalizedString text = new LocalizedMessage("delete_page_error",
                "com.belbelio.cm.htmlgui.browse.localizer", new Object[] {typeTitle});
        return text.get(context.getPreferredLocales());
    }  
    
    /**
     * Turns on the mirror warning that ActionDialogPage renders above the panel.
     */
    @Override
    protected boolean influencesMirrors(BasicInputData inputData) { return true; }
}
