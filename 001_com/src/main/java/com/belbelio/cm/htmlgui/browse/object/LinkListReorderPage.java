/*
 * Renders a dialog that lists the links of a link list that are not marked for deletion, and on OK
 * rebuilds the list in the order the browser posts back. renderFields writes each kept link as an
 * li element and records its index in a comma-separated hidden field. It then emits a script that
 * defines the element ids and the parameter name, so client script can find the list and update
 * that field. updateAndLeave reads the posted indexes, looks them up in the link list held by
 * InputData, and appends the deleted links. The indexes are positions in that list, so it must be
 * the same list at render time and at submission.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.DialogLayout;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.node.ContentLinkNode;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMModifiableLinkData;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class LinkListReorderPage extends GuiSubpage {
    /**
     * The subtitle is fixed, but the title is built per request in prepareForRendering because it
     * embeds the field label.
     */
    private static final LocalizedMessage SUBTITLE = new LocalizedMessage(
            "linklist_reorder_subtitle", "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Serves both as the request parameter name of the hidden order field and as that field's DOM
     * id, so client script and updateAndLeave use the same name.
     */
    private static final String LINK_LIST_ORDER = "linkListOrder";
    private static final String LINK_LIST_DIV_ID = "linkListContainer";
    private static final String LINK_LIST_ID = "linkList";
    
    private static final String JS_NAMESPACE = "nps.ll_order";
    /**
     * Assigning to nps.ll_order replaces any object already there, and its defs hold the same
     * three names that renderFields uses for the field, the div and the ul.
     */
    private static final String JS_DEFS =
            JS_NAMESPACE + " = {" +
            "defs: {" +
            "parameter: '" + LINK_LIST_ORDER + "'," +
            "containerId: '" + LINK_LIST_DIV_ID + "'," +
            "listId: '" + LINK_LIST_ID + "'" +
            "}};";

    /**
     * Holds the complete link list, including links marked for deletion, together with the field
     * label that goes into the dialog title.
     */
    public static class InputData extends GuiSubpage.BasicInputData {
        private final List<CMModifiableLinkData> _links;
        private final LocalizedString _fieldLabel;

        public InputData(Node affectedNode, List<CMModifiableLinkData> links,
                LocalizedString fieldLabel) {
            super(null, affectedNode, false, null);
            _links = links;
            _fieldLabel = fieldLabel;
        }

        public LocalizedString getFieldLabel() {
            return _fieldLabel;
        }

        public List<CMModifiableLinkData> getLinks() {
            return _links;
        }
    }

    /**
     * Dialog layout that declares it needs drag-and-drop, because reordering is done by moving the
     * rendered list items.
     */
    private class Layout extends DialogLayout {
        public Layout() {
            super(true);
        }

        protected boolean requiresDragAndDrop() {
            return true;
        }
    }

    public LinkListReorderPage(String name) {
        // OK_BUTTON and CANCEL_BUTTON are bit flags, so OR-ing them asks for both buttons.
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON, null);
        setLayout(new Layout());
        setSubtitle(SUBTITLE);
    }

    /**
     * Needs InputData to be set before rendering, because the title is built from its field label.
     */
    public void prepareForRendering(RequestContext context) 
            throws IOException, PageException {
        super.prepareForRendering(context);
        setTitle(new LocalizedMessage(
                "linklist_reorder_title", "com.belbelio.cm.htmlgui.browse.localizer",
                    new LocalizedString[] {
                        ((InputData) getInputData()).getFieldLabel()}));
    }

    /**
     * Returns the list unchanged, so no affected node is filtered out.
     */
    protected List filterAffectedNodes(List nodes) {
        return nodes;
    }

    protected void renderFields(RequestContext context, HtmlWriter out)
            throws IOException, OifException, PageException {
        out.write("<div");
            Html.renderParam(out, "id", LINK_LIST_DIV_ID);
            out.write(">");
        out.write("<ul");
            Html.renderParam(out, "id", LINK_LIST_ID);
            out.write(">");

        // The loop runs over every index but skips deleted links, so the numbering can have gaps:
        // with three links where link 1 is deleted, the order value is "0,2" and the ids are
        // link_0 and link_2.
        List<CMModifiableLinkData> links = ((InputData)getInputData()).getLinks();
        // isFirst keeps commas between entries only, so the value has no leading or trailing
        // comma.
        final StringBuffer listOrderValue = new StringBuffer();
        boolean isFirst = true;
        for (int i = 0; i < links.size(); i++) {
            CMModifiableLinkData link = links.get(i);
            if (!link.isToBeDeleted()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    listOrderValue.append(",");
                }
                listOrderValue.append(i);
                String id = "link_" + i;
                out.write("<li");
                    Html.renderParam(out, "id", id);
                    Html.renderParam(out, "value", i);
                    Html.renderParam(out, "class", Html.getLogicClass(id));
                    Html.renderParam(out, "onmouseover",
                            JS_NAMESPACE + ".showArrows(this);"); 
                    Html.renderParam(out, "onmouseout",
                            JS_NAMESPACE + ".hideArrows(this);");
                    out.write(">");
                out.write("<a>");

                // renderValue writes nothing for a null or empty value, so a link without a title
                // gets no title span.
                renderValue(
                        out, escapeText(link.getTitle()), "linklist-title");
                renderValue(
                        out,
                        Html.getBreakingPath(link.getUri()
                                .getValueWithoutFragment()),
                        "linklist-destination");

                List<Locale> locales = context.getPreferredLocales();
                String anchor = link.getAnchor();
                boolean anchorIsEmpty = (anchor == null || anchor.length() == 0);
                LocalizedString target =
                        ContentLinkNode.getHumanReadableTarget(
                                link.getTargetFrame(), true);
                // The wrapping span appears only when there is an anchor or a target frame, and
                // the same condition closes it below.
                if (!anchorIsEmpty || !target.isEmpty()) {
                    out.write("<span");
                        Html.renderParam(out, "class",
                                "linklist-anchor_and_frame");
                        out.write(">");
                }
                if (!anchorIsEmpty) {
                    Html.renderWithColon(
                            locales, out, ContentLinkNode.FRAGMENT.getTitle());
                    Html.renderSpace(out);
                    out.write(escapeText(anchor));
                }
                // True only when both the anchor and the target are present, so the " | "
                // separator appears only between the two.
                if (!(target.isEmpty() || anchorIsEmpty)) {
                    out.write(" | ");
                }
                if (!target.isEmpty()) {
                    Html.renderWithColon(locales, out,
                            ContentLinkNode.TARGET_FRAME.getTitle());
                    Html.renderSpace(out);
                    out.write(target, locales);
                }
                if (!anchorIsEmpty || !target.isEmpty()) {
                    out.write("</span>");
                }
                out.write("</a></li>");
            }
        }
        out.write("</ul></div>");
        // The initial value is the original order of the kept links, so submitting without moving
        // anything leaves that order unchanged.
        Html.renderHidden(context, out, LINK_LIST_ORDER, listOrderValue.toString(),
                Collections.singletonMap("id", LINK_LIST_ORDER));

        // Opens a script element, and the next write closes it after the definitions.
        Html.renderScript(out, false, null);
        out.write(JS_DEFS + "</script>\n");
    }

    /**
     * Escapes the five HTML-special characters into entities, for example a<b"c becomes
     * a&lt;b&quot;c; null is returned as null.
     */
    private static String escapeText(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder s = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': s.append("&amp;"); break;
                case '<': s.append("&lt;"); break;
                case '>': s.append("&gt;"); break;
                case '"': s.append("&quot;"); break;
                case '\'': s.append("&#39;"); break;
                default: s.append(c);
            }
        }
        return s.toString();
    }

    /**
     * Writes the value raw inside a span with the given class, so callers must escape it first; a
     * null or empty value produces no output.
     */
    private void renderValue(final HtmlWriter out,
            final String value, final String cssClass) throws IOException {
        if ((value != null) && (value.length() > 0)) {
            out.write("<span");
            Html.renderParam(out, "class", cssClass);
            out.write(">");
            out.write(value);
            out.write("</span>");
        }
    }

    /**
     * Each token is an index into the original list. Given links [A, B(deleted), C] and the order
     * "2,0", the result is [C, A, B]. A missing parameter makes the StringTokenizer constructor
     * throw, a non-numeric token throws NumberFormatException, an out-of-range index throws, and a
     * repeated index adds the same link twice.
     */
    protected void updateAndLeave(RequestContext context)
            throws IOException, PageException {
        List<CMModifiableLinkData> links =
                ((InputData)getInputData()).getLinks();
        List<CMModifiableLinkData> newLinks =
                new ArrayList<CMModifiableLinkData>(links.size());

        StringTokenizer t = new StringTokenizer((String)
                context.getParameters().get(LINK_LIST_ORDER), ",");
        while (t.hasMoreTokens()) {
            newLinks.add(links.get(Integer.parseInt(t.nextToken())));
        }

        // Deleted links were never rendered, so they are appended after the reordered ones and
        // still reach the output.
        for (Iterator i = links.iterator(); i.hasNext(); ) {
            CMModifiableLinkData link = (CMModifiableLinkData)i.next();
            if (link.isToBeDeleted()) {
                newLinks.add(link);
            }
        }

        leave(context, new LinkListPage.OutputData(newLinks), true);
    }
}
