package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * Thrown when a task does not exist (any more).
 */
public class TaskDoesNotExistException extends DoesNotExistException {

	private final String _taskId;

	/**
	 * Creates the exception with a plain text message and the task id that was not found.
	 */
	public TaskDoesNotExistException(String message, String taskId) {
		super(message);
		_taskId = taskId;
	}

	/**
	 * Returns the task id that was not found.
	 */
	public String getTaskId() {
		return _taskId;
	}
}
