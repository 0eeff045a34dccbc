package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * The handle of a workflow, by its name. Made and cached by the {@link CMRtcManager}.
 */
public class CMWorkflowHandle extends CMRtcHandle {

	private final CMRtcManager _manager;

	/**
	 * Creates the handle of the workflow with the given name.
	 */
	CMWorkflowHandle(CMRtcManager manager, String name) {
		super(name);
		_manager = manager;
	}

	/**
	 * Returns the name of the workflow.
	 */
	public String getName() {
		return getIdentifier();
	}

	/**
	 * Returns the manager that made the handle.
	 */
	CMRtcManager getManager() {
		return _manager;
	}

	/**
	 * Fetches the workflow.
	 *
	 * @throws WorkflowDoesNotExistException if there is no such workflow
	 */
	public CMWorkflow fetchWorkflow() throws OifException {
		return _manager.fetchWorkflow(getName());
	}

	/**
	 * Fetches the workflow.
	 *
	 * @throws WorkflowDoesNotExistException if there is no such workflow
	 */
	public Object fetchNpsObject() throws OifException {
		return fetchWorkflow();
	}
}
