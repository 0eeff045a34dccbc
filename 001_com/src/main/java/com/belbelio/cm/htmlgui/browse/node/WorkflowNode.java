/*
 * Represents a workflow as an entity node identified by its workflow handle. A refresh runs the
 * superclass refresh, then fetches the workflow through the handle and copies its title. A backend
 * refresh instead has the system's RTC manager forget the workflow by name.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.CMSystemInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.oif.cm.CMWorkflow;
import com.belbelio.libs.oif.cm.CMWorkflowHandle;

import java.io.IOException;

/**
 * Representation for NPS workflows in the nps node tree.
 */
public class WorkflowNode extends NpsEntityNode {

  public WorkflowNode(NodeSet nodeSet, Node parent, CMWorkflowHandle workflowRef) throws OifException,
      IOException {
    super(nodeSet, parent, workflowRef, null);
  }

  public String getEntityType() {
    return "workflow";
  }

  public CMWorkflowHandle getWorkflowHandle() {
    return (CMWorkflowHandle) getHandle();
  }

  /**
   * @throws OifException
   *           exception caused by the CmsClient
   * @see com.belbelio.cm.htmlgui.browse.node.NpsEntityNode#refreshInternal()
   */
  protected void refreshInternal() throws OifException {
    super.refreshInternal();
    CMWorkflowHandle ref = (CMWorkflowHandle) getHandle();
    CMWorkflow workflow = ref.fetchWorkflow();
    // When fetchWorkflow returns null, the node keeps its previous title.
    if (workflow != null) {
      setTitle(workflow.getTitle());
    }
  }

  protected void refreshBackendInternal(int levels) {
    // The manager comes from the system-info singleton; only this workflow, keyed by its handle
    // name, is dropped from it.
    CMRtcManager manager = CMSystemInfo.getInstance().getRtcManager();
    manager.forgetWorkflow(getWorkflowHandle().getName());
  }
}
