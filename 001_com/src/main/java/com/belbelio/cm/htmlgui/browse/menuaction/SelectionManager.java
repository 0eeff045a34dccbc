/*
 * Tracks which nodes of a NodeSet are checked in a browser list, renders their checkboxes, and
 * reads the checked ids back from the request. On the server, the state is an ordered set of
 * NodeIds plus an all-marked flag, and update rebuilds both through extractSelection.
 * writeMultiSelectionScript emits JavaScript that mirrors the selection in the browser in an
 * object keyed by node id. That script copies the selection into hidden fields named n when a form
 * is submitted or a window is opened by POST. getOnLoadScript makes the page run npsInitSelection
 * on load.
 */
package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.libs.page.AbstractContainer;
import com.belbelio.libs.page.FormComponent;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.RequestParameters;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class SelectionManager extends AbstractContainer implements FormComponent {
    private static final String ARGUMENT_MARKEDNODE = "n";
    public static final String POST_FUNCTION = "npsPostSelection";

    /**
     * A LinkedHashSet keeps ids in arrival order and collapses duplicate ids.
     */
    private final Set _markedNodeIds;
    /**
     * While true, isMarked returns true for every id whatever the set holds, and mark no longer
     * adds ids.
     */
    private boolean _areAllMarked;
    private final NodeSet _nodes;

    public SelectionManager(String name, NodeSet nodes) {
        super(name);
        _nodes = nodes;
        _markedNodeIds = new LinkedHashSet();
    }

    public void unmarkAll() {
        _markedNodeIds.clear();
        _areAllMarked = false;
    }

    /**
     * Ignored while all nodes are marked, so marks made after markAll are not recorded.
     */
    public void mark(NodeId nodeId) {
        if (!_areAllMarked) {
            _markedNodeIds.add(nodeId);
        }
    }

    public void markAll() {
        _areAllMarked = true;
    }

    public boolean isMarked(NodeId node) {
        return _areAllMarked || _markedNodeIds.contains(node);
    }

    /**
     * Counts only explicitly marked ids; after markAll with no marks this is 0, although isMarked
     * is true for everything.
     */
    public int getTotalMarkCount() {
        return _markedNodeIds.size();
    }

    /**
     * This box is named selectAll, not n, so extractSelection never reads its value as a node id.
     */
    public void renderSelectAllElement(RequestContext context, HtmlWriter out) throws IOException {
        out.write("<input type=\"checkbox\" name=\"selectAll\" value=\"");
        out.write(String.valueOf(_areAllMarked));
        out.write("\"");
        if (_areAllMarked) {
            out.write(" checked=\"checked\"");
        }
        Html.renderParam(out, "onclick", "npsSelectAll(this)");
        out.write(" />");
    }

    /**
     * Every node box is named n and carries the node id as its value, so a submitted form yields
     * an array of id strings under n. Nodes that cannot take part in a multi action are rendered
     * disabled, and browsers do not submit disabled inputs.
     */
    public void renderSelectElementForNode(RequestContext context, HtmlWriter out, Node node) throws IOException {
        NodeId nodeId = node.getIdentifier();
        out.write("<input type='checkbox' ");
        Html.renderParam(out, "name", getFullyQualifiedName(context));
        out.write(" value=\"");
        out.write(nodeId.toString());
        out.write("\"");
        if (isMarked(nodeId)) {
            Html.renderParam(out, "checked", "checked");
        }
        if (!node.isMultiActionExecutable()) {
            Html.renderParam(out, "disabled", "disabled");
            Html.renderParam(out, "class", "disabled");
        }
        Html.renderParam(out, "onclick", "npsSelect(this)");
        out.write(" />");
    }

    /**
     * Replaces the previous selection rather than merging into it; with no n parameter, nothing
     * stays marked. unmarkAll must run first because it clears the all-marked flag, which would
     * otherwise make mark ignore every id. The flag is set again when the count of distinct ids
     * equals the node count, for example 3 checked ids among 3 nodes.
     */
    public void extractSelection(RequestContext context) {
        RequestParameters parameters = context.getParameters();
        Object[] marked = parameters.getAsArray(getFullyQualifiedName(context));
        unmarkAll();
        if (marked != null) {
            for (int i = 0; i < marked.length; i++) {
                mark(new NodeId((String) marked[i]));
            }
            _areAllMarked = _markedNodeIds.size() == _nodes.getNodes().size();
        }
    }

    public static void writeMultiSelectionScript(HtmlWriter out) throws IOException {
        // Script expression for the shared selection object; inside the frame named
        // nps_browser_frame it lives on the parent window, so the frame and its parent use the
        // same object.
        final String SELECTION
                = "((self.name == 'nps_browser_frame') ? parent : self)['npsSelectedNodes']";

        out.write("function npsGetSelectedNodes()\n"
                + "{\n"
                + "  if (typeof " + SELECTION + " == 'undefined') {\n"
                + "    " + SELECTION + " = new Array();\n"
                + "  }\n"
                + "  return " + SELECTION + ";\n"
                + "}\n");

        // Rebuilds the selection from each checkbox's defaultChecked state, which is the state the
        // server rendered, and discards any checked state the browser kept.
        out.write("function npsInitSelection()\n"
                + "{\n"
                + "  " + SELECTION + " = new Array();\n"
                + "  var inputs = document.getElementsByTagName('INPUT');\n"
                + "  for (var i = 0; i < inputs.length; i++) {\n"
                + "    if (inputs[i].type == 'checkbox') {\n"
                + "      inputs[i].checked = inputs[i].defaultChecked;\n"
                + "      if (inputs[i].checked && inputs[i].name == '" + ARGUMENT_MARKEDNODE + "') {\n"
                + "        npsSelect(inputs[i]);\n"
                + "      }\n"
                + "    }\n"
                + "  }\n"
                + "}\n");

        // Climbs from the select-all box to its enclosing table and sets every enabled checkbox in
        // it. The selection is emptied first, so unchecking select-all leaves it empty.
        out.write("function npsSelectAll(element)\n"
                + "{\n"
                + "  var selectAll = element.checked;\n"
                + "  " + SELECTION + " = new Array();\n"
                + "  var table = element;\n"
                + "  while (table.tagName != 'TABLE') {\n"
                + "    table = table.parentNode;\n"
                + "  }\n"
                + "  var inputs = table.getElementsByTagName('INPUT');\n"
                + "  for (var i = 0; i < inputs.length; i++) {\n"
                + "    if (inputs[i].type == 'checkbox' && !inputs[i].disabled && inputs[i] != element) {\n"
                + "      inputs[i].checked = selectAll;\n"
                + "      if (selectAll) {\n"
                + "        npsSelect(inputs[i]);\n"
                + "      }\n"
                + "    }\n"
                + "  }\n"
                + "}\n");

        out.write("function npsGetSelectionKey(element)\n"
                + "{\n"
                + "  return element.value;\n"
                + "}\n");

        // Uses the selection object as a set: the keys are node ids, the values are always true,
        // and unchecking a box deletes its key.
        out.write("function npsSelect(element)\n"
                + "{\n"
                + "  var code = npsGetSelectionKey(element);\n"
                + "  if (element.checked) {\n"
                + "    npsGetSelectedNodes()[code] = true;\n"
                + "  } else {\n"
                + "    delete npsGetSelectedNodes()[code];\n"
                + "  }\n"
                + "}\n");

        // add selection fields to form when submitting
        out.write("function npsAddSelectionToForm(form, doc)\n"
                + "{\n"
                + "  if (doc == null) {\n"
                + "    doc = form.ownerDocument;\n"
                + "  }\n"
                + "  for (var i in npsGetSelectedNodes()) {\n"
                + "    var sel = doc.createElement('input');\n"
                + "    sel.type = 'hidden'\n"
                + "    sel.name = '" + ARGUMENT_MARKEDNODE + "';\n"
                + "    sel.value = i;\n"
                + "    form.appendChild(sel);\n"
                + "  }\n"
                + "}\n");

        out.write("function npsAddSelectionFromButton(button)\n"
                + "{\n"
                + "  npsAddSelectionToForm(button.form, window.document);\n"
                + "  return true;"
                + "}\n");

        // checks whether the selection is empty
        out.write("function npsIsSelectionEmpty()\n"
                + "{\n"
                + "  for (var i in npsGetSelectedNodes()) {\n"
                + "    return false;\n"
                + "  }\n"
                + "  return true;\n"
                + "}\n");

        // With an empty selection, the uri is simply opened through npsWindowOpen. Otherwise an
        // empty window is opened, and a POST form is built in it with hidden n fields and the
        // absolute uri as its action. Submitting that form sends the ids to the target as the n
        // parameter.
        out.write("function npsPostSelection(uri, windowName, decorate)\n"
                + "{\n"
                + "  if (npsIsSelectionEmpty()) {\n"
                + "    return npsWindowOpen(uri, windowName, decorate);\n"
                + "  }\n"
                + "  uri = window.location.protocol + '//' + window.location.host + uri;\n"
                + "  var w = npsWindowOpen('', windowName, decorate);\n"
                + "  var form = w.document.createElement('FORM');\n"
                + "  npsAddSelectionToForm(form, w.document, null);\n"
                + "  form.method= 'POST';\n"
                + "  form.action= uri;\n"
                + "  w.document.body.appendChild(form);\n"
                + "  form.submit();\n"
                + "  return w;\n"
                + "}\n");
    }

    public String getOnLoadScript() {
        return "npsInitSelection()";
    }

    /**
     * Resolves each explicitly marked id through the NodeSet and skips ids that match no node. The
     * all-marked flag is not consulted, and the HashSet result has no order.
     */
    public Set getSelection() {
        Set nodes = new HashSet(_markedNodeIds.size());
        Iterator i = _markedNodeIds.iterator();
        while (i.hasNext()) {
            NodeId nodeId = (NodeId) i.next();
            Node node = _nodes.searchNode(nodeId);
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public void dispatchSubmitButtons(RequestContext context) {
    }

    /**
     * Fixed to n in every context; the checkboxes, the script's hidden fields and extractSelection
     * all depend on this one name.
     */
    public String getFullyQualifiedName(RequestContext context) {
        return ARGUMENT_MARKEDNODE;
    }

    public void update(RequestContext context) {
        extractSelection(context);
    }

    public boolean validateInput() {
        return true;
    }
}
