/*
 * Offers one configured workflow operation as a menu action on object nodes and, when chosen,
 * opens the "ChooseWorkflowAction" subpage for the selected nodes. The operation name is injected
 * through the setter, and Spring's InitializingBean callback rejects a bean left without it.
 * Availability is decided per node from the object's state: a full CMObject answers for itself,
 * and a lighter mini object goes through a fixed table of states. Whether confirmation may be
 * needed controls both the window target and the close-action flag passed to the subpage.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menuaction.DialogActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.preference.Preferences;
import com.belbelio.cm.htmlgui.browse.workflow.WorkflowActionPage;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;

/**
 * Implements an <code>Action</code> with a <code>WorkflowActionPage</code>.
 * The <em>desired workflow action's name</em> must be given in a property
 * <code>workflowOperation</code>.
 *
 * @see com.belbelio.cm.htmlgui.browse.workflow.WorkflowActionPage
 */
public class WorkflowAction extends DialogActionItem
    implements InitializingBean
{
    /**
     * Workflow operation name, such as "edit" or "give"; it must be non-null once the bean is
     * initialised.
     */
    private String _workflowOperation;

    /**
     * Indicates if this action may need the user's interaction.
     * A "give" action always may need it; otherwise it depends on whether
     * the user wants workflow confirmations.
     * @param workflowAction the workflow action to run.
     * @return true if a confirmation may be needed.
     */
    static boolean mayNeedConfirmation(String workflowAction) {
        return "give".equals(workflowAction)
             || Preferences.getInstance().getBoolean("wantWorkflowConfirmation");
    }

    public void setWorkflowOperation(String workflowOperation) {
        _workflowOperation = workflowOperation;
    }

    public boolean isAvailable(Node node) {
        if (!(node instanceof ObjectHandler)) {
            return false;
        }

        CMMiniObject o;
        try {
            CMObjectHandle objectHandle = ((ObjectHandler) node).getObjectHandle();
            // A fetch that throws OifException makes the action unavailable instead of propagating
            // the error.
            o = (CMMiniObject) objectHandle.fetchMiniObject(false);
        } catch (OifException e) {
            return false;
        }
        // A full CMObject decides from its own workflow rules, while a plain mini object uses the
        // hardcoded state table. For example, "take" on an edited mini object yields true.
        return o instanceof CMObject
               ? ((CMObject) o).isWorkflowActionAllowed(_workflowOperation)
               : fastIsAvailableFor(o);
    }

    protected boolean isAvailableForBrowseManagersOnly() {
        return false;
    }

    /**
     * In this quick and dirty version, all dependencies from the workflow transitions
     * are hardcoded.
     */
    private boolean fastIsAvailableFor(CMMiniObject o) {
        if (o != null) {
            if (_workflowOperation.equals("edit")) {
                return !o.isEditedOrCommitted();
            } else if (_workflowOperation.equals("take")) {
                return o.isEdited();
            } else if (_workflowOperation.equals("give")) {
                return o.isEdited();
            } else if (_workflowOperation.equals("forward")) {
                return o.isEdited();
            } else if (_workflowOperation.equals("commit")) {
                return o.isEdited();
            } else if (_workflowOperation.equals("revert")) {
                return o.isEditedOrCommitted();
            } else if (_workflowOperation.equals("sign")) {
                return o.isCommitted();
            } else if (_workflowOperation.equals("reject")) {
                return o.isEditedOrCommitted();
            } else if (_workflowOperation.equals("release")) {
                return o.isEditedOrCommitted() || o.isCommitted();
            } else if (_workflowOperation.equals("unrelease")) {
                return o.isReleased();
            } else {
                // An unconfigured operation name is reported as an error instead of quietly hiding
                // the action, so a misspelt bean property fails on the first mini-object check.
                throw new IllegalArgumentException("unknown workflow action " + _workflowOperation);
            }
        } else {
            // A null mini object, as returned by the fetch, means the action is not offered.
            return false;
        }
    }

    public void execute(ViewManager vm, RequestContext rc, List nodes)
            throws IOException, PageException
    {
            WorkflowActionPage.InputData requestData = new WorkflowActionPage.InputData(
                    nodes, _workflowOperation, vm);
        // When confirmation may be needed (always for "give"), null is passed instead of FALSE.
        Boolean showCloseAction
                = mayNeedConfirmation(_workflowOperation) ? null : Boolean.FALSE;
        // The view manager is registered as the return listener only when it implements
        // PageReturnListener; otherwise null is passed.
        Subpage.enter(rc, "ChooseWorkflowAction", requestData,
                vm instanceof PageReturnListener ? (PageReturnListener) vm : null, null,
                showCloseAction);
    }


    public String getDesiredWindow() {
        // This uses the same test as execute, so every action that may ask for confirmation opens
        // in a new browser window ("_blank").
        return mayNeedConfirmation(_workflowOperation) ? "_blank" : null;
    }
    
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after injecting the properties, so a missing workflowOperation stops
        // the context from starting rather than failing later on the first menu check.
        if (_workflowOperation == null)
            throw new IllegalStateException("Property workflowOperation has not been set!");
    }
}
