package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * Thrown when a workflow does not exist (any more).
 */
public class WorkflowDoesNotExistException extends DoesNotExistException {

	private final String _workflowName;

	/**
	 * Creates the exception with a plain text message and the workflow name that was not found.
	 */
	public WorkflowDoesNotExistException(String message, String workflowName) {
		super(message);
		_workflowName = workflowName;
	}

	/**
	 * Returns the workflow name that was not found.
	 */
	public String getWorkflowName() {
		return _workflowName;
	}
}
