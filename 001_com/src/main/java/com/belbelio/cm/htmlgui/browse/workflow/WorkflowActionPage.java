/*
 * Runs one workflow action, named by a string such as "edit", "give" or "forward", on every
 * selected object node after collecting an optional comment. On entry, reallyEntered stores the
 * action, sets the title, adds a required receiver field only for "give" and always adds the
 * comment area, then builds a subtitle from the action and the number of affected nodes. When
 * WorkflowAction.needsConfirmation is false, prepareForRendering calls handleOkButton directly, so
 * the form is skipped. executeSingleAction then calls the CMObjectHandle method that matches the
 * action on each node, and some actions switch the view to edit mode afterwards. The action
 * string, receiver field and comment area are shared state, so reallyEntered must run before
 * rendering or execution.
 */
package com.belbelio.cm.htmlgui.browse.workflow;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.TextArea;
import com.belbelio.cm.htmlgui.browse.menuaction.page.ActionDialogPage;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.userman.PeopleField;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMContentHandle;
import com.belbelio.libs.oif.cm.CMDetailedContent;
import com.belbelio.libs.oif.cm.CMGroupHandle;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMPeopleHandle;
import com.belbelio.libs.oif.cm.CMSimpleGroup;
import com.belbelio.libs.oif.cm.CMWorkflow;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Dialog page that performs a workflow action on the selected objects,
 * asking for a comment and, for "give", for a receiver.
 */
public class WorkflowActionPage extends ActionDialogPage {
    /**
     * Subtitle used by computeSubtitle for "edit" when more than one node is affected.
     */
    public static final LocalizedMessage WORKFLOW_REMARK_EDIT_MULTIPLE = new LocalizedMessage(
        "workflow_remark_edit_multiple", "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Subtitle used for "take" whatever the node count.
     */
    public static final LocalizedMessage WORKFLOW_REMARK_TAKE = new LocalizedMessage(
        "workflow_remark_take", "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Null until setWorkflowAction runs in reallyEntered, and the methods that call equals on it
     * would throw a NullPointerException before then.
     */
    private String _workflowAction;
    /**
     * Only rebuilt for "give" entries and only read when the action is "give".
     */
    private PeopleField _receiverField;
    /**
     * Built once in the constructor and re-added to the form on every entry, so
     * executeSingleAction reads the text from this same instance.
     */
    private final TextArea _commentArea;

    public static class InputData extends GuiSubpage.BasicInputData {
        private String _workflowAction;

        public InputData(List nodes, final String workflowAction, ViewManager manager) {
            super(manager, nodes, false, null);

            // Only checked when assertions are enabled; setWorkflowAction repeats the null check
            // unconditionally.
            assert workflowAction != null;

            _workflowAction = workflowAction;
        }

        String getWorkflowAction() {
            return _workflowAction;
        }
    }

    public WorkflowActionPage(String id) {
        super(id);

        addAutoFocusScript();

        _commentArea = new TextArea(
            "c",
            new LocalizedMessage("workflow_comment", "com.belbelio.cm.htmlgui.browse.localizer"),
            "", 5, 50, false);
        _commentArea.setWantsBreakAfterLabel(true);
    }

    private void setWorkflowAction(String workflowAction) {
        if (workflowAction == null) throw new NullPointerException("workflowAction is null");

        _workflowAction = workflowAction;

        // The title key is derived from the action, so "give" yields "workflow_title_give".
        setTitle(new LocalizedMessage(
            "workflow_title_" + _workflowAction, "com.belbelio.cm.htmlgui.browse.localizer"));
    }

    /**
     * Validates rather than filters: any element that is not an ObjectNode rejects the whole list
     * with IllegalArgumentException, and otherwise the same list comes back unchanged.
     */
    protected final List filterAffectedNodes(List nodes) {
        for (Iterator i = nodes.iterator(); i.hasNext(); ) {
            Object o =  i.next();
            if (!(o instanceof ObjectNode)) {
                throw new IllegalArgumentException(
                    "Can only edit ObjectNodes. Called with node of type '"
                        + o.getClass().getName() + "'."
                );
            }
        }
        return nodes;
    }

    protected void reallyEntered(
                RequestContext context,
                GuiSubpage.BasicInputData dataObject,
                List affectedNodes)
        throws IOException, PageException
    {
        // With nothing to act on, the page leaves at once and never sets up fields or a subtitle.
        if (affectedNodes.isEmpty()) {
            leave(context, false);
            return;
        }
        InputData data = (InputData) dataObject;
        // Must come before the branch below and computeSubtitle, which both read _workflowAction.
        setWorkflowAction(data.getWorkflowAction());

        if (_workflowAction.equals("give")) {
            final LocalizedString giveLabel = new LocalizedMessage(
                "workflow_give_receiver", "com.belbelio.cm.htmlgui.browse.localizer"
            );
            // A fresh field is built on every "give" entry, so no receiver from an earlier visit
            // carries over, and addOrReplace swaps it in under the same id.
            _receiverField = new PeopleField(
                "give_receiver", giveLabel,
                SystemInfo.getInstance().getUserManager(),
                data.getManager(), context.getPreferredLocales(), true, true
            );
            _receiverField.setRequired(true);
            getForm().addOrReplace(_receiverField);
        } else {
            // Drops a receiver field left over from an earlier "give" visit, so other actions do
            // not show or require it.
            getForm().remove("give_receiver");
        }
        getForm().addOrReplace(_commentArea);
        // May fetch server data for a single node, and an OifException there surfaces as a
        // PageException.
        setSubtitle(computeSubtitle(context));
    }

    protected void prepareForRendering(RequestContext context) throws IOException, PageException {
        // If workflow action does not need confirmation,
        // perform it as if the user had already pressed OK
        if (!WorkflowAction.needsConfirmation(_workflowAction)) {
            // Runs the action as if OK were pressed, so the user never sees the form.
            handleOkButton(context);
        }
    }

    protected void renderColGroups(
        RequestContext context, HtmlWriter out
    ) throws IOException {
        out.write("<colgroup class=\"input-label-column\"></colgroup>");
        out.write("<colgroup class=\"input-cell-column\"></colgroup>\n");
    }

    protected void renderFields(RequestContext context, HtmlWriter out) throws IOException {
        if (_workflowAction.equals("give")) {
            _receiverField.render(context, out);
            Html.renderVerticalSpacing(out);
            // The comment area gets less height when the receiver field sits above it.
            _commentArea.setStyle("width: 99%; height: 70%");
        } else {
            _commentArea.setStyle("width: 99%; height: 90%");
        }
        _commentArea.render(context, out);
    }

    protected void executeSingleAction(
        RequestContext context,
        Node node
    ) throws OifException {
        // The cast assumes the node is an ObjectHandler, and any other node type fails here with a
        // ClassCastException.
        CMObjectHandle objectHandle = ((ObjectHandler) node).getObjectHandle();
        // Fetched before the action runs, so the edit-mode switches below receive it.
        CMMicroObject microObject = objectHandle.fetchMiniObject(true);
        // The same comment is read for every node in the batch.
        String comment =  (String) _commentArea.getFieldValue();
        ViewConfig viewConfig = getInputData().getManager().getViewConfig();

        if (_workflowAction.equals("edit")) {
            objectHandle.edit(null, comment);
            BrowseUtil.switchToEditMode(viewConfig, microObject);
        } else if (_workflowAction.equals("take")) {
            objectHandle.take(comment);
            BrowseUtil.switchToEditMode(viewConfig, microObject);
        } else if (_workflowAction.equals("give")) {
            // The receiver's value is cast to CMPeopleHandle, and the field was marked required on
            // entry.
            objectHandle.give((CMPeopleHandle) _receiverField.getFieldValue(), comment);
        } else if (_workflowAction.equals("forward")) {
            objectHandle.forward(comment);
        } else if (_workflowAction.equals("commit")) {
            objectHandle.commit(comment);
        } else if (_workflowAction.equals("revert")) {
            objectHandle.revert(comment);
        } else if (_workflowAction.equals("sign")) {
            objectHandle.sign(comment);
        } else if (_workflowAction.equals("reject")) {
            objectHandle.reject(comment);
        } else if (_workflowAction.equals("release")) {
            objectHandle.release(comment);
        } else if (_workflowAction.equals("unrelease")) {
            objectHandle.unrelease(comment);
            BrowseUtil.switchToEditMode(viewConfig, microObject);
        } else if (_workflowAction.equals("deactivate")) {
            objectHandle.deactivate(comment);
            BrowseUtil.switchToEditMode(viewConfig, microObject);
        } else {
            // Reached only for action strings that have no branch above.
            throw new IllegalArgumentException(
                "Unsupported workflow action encountered: " + _workflowAction);
        }
    }

    protected String mainErrorText(RequestContext context) {
        final LocalizedMessage text = new LocalizedMessage("workflow_action_page_error",
            "com.belbelio.cm.htmlgui.browse.localizer");
        // Resolved against the request's preferred locales.
        return text.get(context.getPreferredLocales());
    }

    /**
     * Picks a localized remark that depends on the action and, for most actions, on whether one
     * node or several are affected; an unknown action throws IllegalArgumentException.
     */
    private LocalizedString computeSubtitle(RequestContext context) throws PageException {
        final LocalizedString subtitle;

        if (_workflowAction.equals("commit")
                || _workflowAction.equals("reject")
                || _workflowAction.equals("release")
                || _workflowAction.equals("revert")
                || _workflowAction.equals("sign")
                || _workflowAction.equals("unrelease")
                || _workflowAction.equals("deactivate")) {
            // The key is built from the action, so "release" on 3 nodes gives
            // "workflow_remark_release_multiple" and on 1 node gives "workflow_remark_release".
            if (getAffectedNodes().size() > 1)
                subtitle = new LocalizedMessage(
                    "workflow_remark_"
                        + _workflowAction + "_multiple",
                    "com.belbelio.cm.htmlgui.browse.localizer");
            else
                subtitle = new LocalizedMessage(
                    "workflow_remark_" + _workflowAction,
                    "com.belbelio.cm.htmlgui.browse.localizer");
        } else if (_workflowAction.equals("edit")) {
            if (getAffectedNodes().size() == 1) {
                LocalizedString workflowTitle = null;
                try {
                    // Reads the workflow title of the only affected node, and a null result
                    // selects the "without workflow" remark.
                    workflowTitle = fetchWorkflowTitle();
                } catch (OifException e) {
                    throw BrowseUtil.createPageException(context, e);
                }

                if (workflowTitle != null) {
                    subtitle = new LocalizedMessage(
                        "workflow_remark_edit_with_workflow",
                        "com.belbelio.cm.htmlgui.browse.localizer", new Object[] { workflowTitle });
                } else { // no workflow 
                    subtitle = new LocalizedMessage(
                        "workflow_remark_edit_without_workflow",
                        "com.belbelio.cm.htmlgui.browse.localizer");
                }
            }
            else {
                subtitle = WORKFLOW_REMARK_EDIT_MULTIPLE;
            }
        } else if (_workflowAction.equals("forward")) {
            if (getAffectedNodes().size() == 1) {
                String nextEditGroup = null;
                try {
                    // May be null when any step of the lookup is missing, and it is passed to the
                    // message as its argument regardless.
                    nextEditGroup = fetchNextEditGroup();
                } catch (OifException e) {
                    throw BrowseUtil.createPageException(context, e);
                }

                subtitle = new LocalizedMessage(
                    "workflow_remark_forward",
                    "com.belbelio.cm.htmlgui.browse.localizer", new String[] { nextEditGroup });
            }
            else {
                subtitle = new LocalizedMessage(
                    "workflow_remark_forward_multiple",
                    "com.belbelio.cm.htmlgui.browse.localizer");
            }
        } else if (_workflowAction.equals("give")) {
            subtitle = new LocalizedMessage(
                "workflow_remark_give",
                "com.belbelio.cm.htmlgui.browse.localizer");
        } else if (_workflowAction.equals("take")) {
            subtitle = WORKFLOW_REMARK_TAKE;
        } else {
            // Unsupported actions fail here during entry, before any rendering.
            throw new IllegalArgumentException(
                    "unsupported workflow action " + _workflowAction);
        }
        return subtitle;
    }

    /**
     * Returns the detailed edited content of the first affected node, or null when there is no
     * object or no edited content handle.
     */
    private CMDetailedContent fetchFirstEditedContent() throws OifException {
        // Passing true makes getObject use fetchMiniObject(false).
        CMMiniObject object = fetchNthObject(0, true);
        if (object == null) {
            return null;
        }

        final CMContentHandle contentHandle = object.getEditedContentHandle();
        return contentHandle == null ? null : contentHandle.fetchDetailedContent();
    }

    /**
     * n must be a valid index into the affected nodes, otherwise List.get throws
     * IndexOutOfBoundsException.
     */
    private CMMiniObject fetchNthObject(int n, boolean microObject) throws OifException {
        Node node = (Node) getAffectedNodes().get(n);
        return getObject(node, microObject);
    }

    /**
     * Any NullPointerException along the chain (no object, no workflow handle, no workflow) yields
     * null, which computeSubtitle treats as "no workflow".
     */
    private LocalizedString fetchWorkflowTitle() throws OifException {
        LocalizedString title;
        try {
            // Passing false makes getObject call fetchObject(true), and the result is cast to
            // CMObject to reach its workflow handle.
            final CMObject object = (CMObject) fetchNthObject(0, false);
            CMWorkflow workflow = object.getWorkflowHandle().fetchWorkflow();
            title = workflow.getDisplayTitle();
        } catch (NullPointerException e) {
            title = null;
        }

        return title;
    }

    /**
     * A null content or group handle is caught as a NullPointerException and returns null.
     */
    private String fetchNextEditGroup() throws OifException {
        String groupDisplayName;

        try {
            CMDetailedContent content = fetchFirstEditedContent();
            CMGroupHandle groupHandle = content.getNextEditGroupHandle();
            CMSimpleGroup group = groupHandle.fetchGroup();

            // When the group cannot be fetched, the handle's own name is shown instead of a
            // display title.
            if (group != null) {
                groupDisplayName = group.getDisplayTitle();
            }
            else {
                groupDisplayName = groupHandle.getName();
            }
        }
        catch (NullPointerException e) {
            groupDisplayName = null;
        }

        return groupDisplayName;
    }

    /**
     * A null node or a null handle gives null, and a node that is not an ObjectHandler throws
     * IllegalArgumentException.
     */
    private CMMiniObject getObject(Node node, boolean microObject) throws OifException {
        if (node == null) {
            return null;
        }

        if (!(node instanceof ObjectHandler)) {
            throw new IllegalArgumentException(
                "Object node expected. Got: " + node.getClass().getName());
        }

        final CMObjectHandle handle = ((ObjectHandler) node).getObjectHandle();
        // microObject true calls fetchMiniObject(false), and false calls fetchObject(true).
        return handle == null ?
            null : (CMMiniObject) (microObject ?
                            handle.fetchMiniObject(false) : handle.fetchObject(true));
    }

    protected boolean influencesMirrors(GuiSubpage.BasicInputData bid) {
        // Returns true for every input, whatever the action or nodes.
        return true;
    }
}
