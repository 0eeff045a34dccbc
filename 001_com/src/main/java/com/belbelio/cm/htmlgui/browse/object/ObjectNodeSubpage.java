package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.List;

/**
 * Base for subpages whose input is exactly one ObjectNode. When a subclass reports that its
 * changes reach mirrors, it shows a hint above the panel.
 */
public abstract class ObjectNodeSubpage extends GuiSubpage {

    private static final LocalizedString HAS_MIRRORS =
        new LocalizedMessage("has_mirrors", "com.belbelio.cm.htmlgui.browse.localizer");

    protected ObjectNodeSubpage(String name) {
        super(name);
    }

    protected ObjectNodeSubpage(String name, boolean showForm, boolean usesFileUpload, int buttonUsage) {
        super(name, showForm, usesFileUpload, buttonUsage, null);
    }

    /**
     * @param objectType the type of an object to test against.
     * @return true, if an object handle from an node of the given type is allowed as input to this subpage.
     */
    protected boolean isAllowedOnObjectType(CMObjectType objectType) {
        return true;
    }

    /**
     * @param affectedNodes the nodes to test.
     * @return the input list.
     * @throws IllegalArgumentException if the parameter has not exactly one element that is
     *                                  ObjectNode, or its type is not allowed.
     */
    protected final List filterAffectedNodes(List affectedNodes) {
        // The checks run in this order so that the ObjectNode cast below is reached only for a
        // single ObjectNode.
        if (affectedNodes.size() == 0) {
            throw new IllegalArgumentException("Need at least one node.");
        }
        if (affectedNodes.size() > 1) {
            throw new IllegalArgumentException("Cannot edit more than one node.");
        }
        if (!(affectedNodes.get(0) instanceof ObjectNode)) {
            throw new IllegalArgumentException(
                "Can only edit ObjectNodes. Called with node of type '"
                    + affectedNodes.get(0).getClass().getName() + "'.");
        }
        // Subclasses narrow the accepted types by overriding isAllowedOnObjectType. By default
        // every type passes.
        if (!isAllowedOnObjectType(((ObjectNode)affectedNodes.get(0)).getType())) {
            throw new IllegalArgumentException(
                "Cannot edit object of type '"
                    + ((ObjectNode)affectedNodes.get(0)).getType() + "'.");
        }
        return affectedNodes;
    }

    protected void renderPanel(RequestContext context, HtmlWriter writer) throws IOException, PageException {
        // influencesMirrors is false by default, so only overriding subclasses ever show the
        // mirror hint.
        if (influencesMirrors(getInputData())) {
            List affectedNodes = getInputData().getAffectedNodes();
            // The size check keeps the cast to the single element. The hint is written before the
            // regular panel content.
            if ((affectedNodes.size() == 1) && ((ObjectNode) affectedNodes.get(0)).hasMirrors()) {
                writer.write(HAS_MIRRORS, context.getPreferredLocales());
                Html.renderVerticalSpacing(writer);
            }
        }
        super.renderPanel(context, writer);
    }

    /**
     * Whether the changes made on this subpage also affect the mirrors of the edited object.
     * If true, a hint is rendered when the object has mirrors.
     * @param data the input data of this object, which has type BasicInputData.
     * @see #renderPanel(RequestContext,HtmlWriter)
     * @return false by default
     */
    protected boolean influencesMirrors(BasicInputData data) {
        return false;
    }

}
