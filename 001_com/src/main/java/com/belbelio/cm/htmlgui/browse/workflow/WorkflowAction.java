/*
 * Offers one configured workflow operation as a menu action on selected nodes. The operation key
 * is set through setWorkflowOperation and checked in afterPropertiesSet. isAvailable uses the
 * server's allowed-action answer when a full CMObject is fetched, and otherwise uses state rules
 * in fastIsAvailableFor. execute passes the nodes and the operation to the "ChooseWorkflowAction"
 * subpage. needsConfirmation decides both the window type and the close-window argument.
 */
package com.belbelio.cm.htmlgui.browse.workflow;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menuaction.DialogActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.libs.htmlgui.SessionData;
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
 * Starts a {@link WorkflowActionPage} for a list of selected objects.
 * The available actions depend on the current workflow context:
 * session user, objects selected, returnPage.
 *
 */
public class WorkflowAction extends DialogActionItem implements InitializingBean {

    /**
     * Checks if a confirmation dialog should be opened before
     * executing the workflow action, according to the current user's preferences.
     *
     * @param workflowAction key of the workflow action to be executed
     * @return true if a confirmation dialog should be opened
     */
    public static boolean needsConfirmation(String workflowAction) {
        // "give" always asks for confirmation, whatever the user preference says.
        return "give".equals(workflowAction)
                || SessionData.getInstance().getPreferences().getBoolean("wantWorkflowConfirmation");
    }

    /**
     * The operation key, such as "commit" or "sign", which afterPropertiesSet requires to be set.
     */
    private String _workflowOperation;

    public void setWorkflowOperation(String operation) {
        _workflowOperation = operation;
    }

    /**
     * Nodes that are not ObjectHandlers are never eligible, and a null handle or a failed fetch
     * also makes the action unavailable.
     */
    public boolean isAvailable(Node node) {
        if (node instanceof ObjectHandler) {
            CMMiniObject object;
            try {
                CMObjectHandle handle = ((ObjectHandler)node).getObjectHandle();
                if (handle == null) {
                    return false;
                }
                object = handle.fetchMiniObject();
            } catch (OifException e) {
                return false;
            }
            // A full CMObject reports whether the action is allowed; a mini object can only be
            // judged by its state flags.
            if (object instanceof  CMObject) {
                return ((CMObject) object).isWorkflowActionAllowed(_workflowOperation);
            } else {
                return fastIsAvailableFor(object);
            }
        }
        return false;
    }

    protected boolean isAvailableForBrowseManagersOnly() {
        return false;
    }

    /**
     * Maps each known key to a state test: for example "sign" needs a committed object, and "edit"
     * needs one that is neither edited nor committed. An unknown key throws
     * IllegalArgumentException the first time a mini object is checked.
     */
    private boolean fastIsAvailableFor(CMMiniObject object) {
        if (object != null) {
            if (_workflowOperation.equals("edit")) {
                return !object.isEditedOrCommitted();
            }
            if (_workflowOperation.equals("take")) {
                return object.isEdited();
            }
            if (_workflowOperation.equals("give")) {
                return object.isEdited();
            }
            if (_workflowOperation.equals("forward")) {
                return object.isEdited();
            }
            if (_workflowOperation.equals("commit")) {
                return object.isEdited();
            }
            if (_workflowOperation.equals("revert")) {
                return object.isEditedOrCommitted();
            }
            if (_workflowOperation.equals("sign")) {
                return object.isCommitted();
            }
            if (_workflowOperation.equals("reject")) {
                return object.isEditedOrCommitted();
            }
            if (_workflowOperation.equals("release")) {
                return object.isEditedOrCommitted() || object.isCommitted();
            }
            if (_workflowOperation.equals("unrelease")) {
                return object.isReleased();
            }
            if (_workflowOperation.equals("deactivate")) {
                // Deactivate needs an object that is active or edited and is not committed.
                return (object.isActive() || object.isEdited()) && !object.isCommitted();
            }
            throw new IllegalArgumentException("unknown workflow action " + _workflowOperation);
        }
        return false;
    }

    public void execute(ViewManager manager, RequestContext context,
                        List nodes, boolean tryToKeepSelection) throws IOException, PageException {
        WorkflowActionPage.InputData data =
                new WorkflowActionPage.InputData(nodes, _workflowOperation, manager);
        // Uses the same condition as getDesiredWindowType, so the window choice and the subpage's
        // close argument stay in step.
        Boolean closeWindow = needsConfirmation(_workflowOperation) ? null : Boolean.FALSE;
        // The manager becomes the return listener only when it implements PageReturnListener;
        // otherwise no listener is passed.
        Subpage.enter(context, "ChooseWorkflowAction", data,
                manager instanceof PageReturnListener ? (PageReturnListener) manager : null,
                null, closeWindow);
    }

    public String getDesiredWindowType() {
        // Without confirmation no window type is requested.
        return needsConfirmation(_workflowOperation) ? super.getDesiredWindowType() : null;
    }

    public void afterPropertiesSet() throws Exception {
        // Stops bean setup when the key is missing, because fastIsAvailableFor calls equals on it.
        if (_workflowOperation == null) {
            throw new IllegalStateException("Property workflowOperation has not been set!");
        }
    }
}
