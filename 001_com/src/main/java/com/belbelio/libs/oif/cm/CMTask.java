package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.Date;
import java.util.Map;

/**
 * A workflow task: an object waits for a user or a group to edit or to sign it.
 */
public class CMTask {

	private final CMObjectManager _manager;
	private final Map _fields;
	private boolean _responsibleKnown;
	private CMUserHandle _userHandle;

	/**
	 * Creates the task from its loaded fields.
	 */
	CMTask(CMObjectManager manager, Map fields) {
		_manager = manager;
		_fields = fields;
	}

	/**
	 * Returns the handle of the object.
	 */
	public CMObjectHandle getObjectHandle() {
		return _manager.toObjectHandle(CMFieldValues.string(_fields, "objectId"));
	}

	/**
	 * Returns the handle of the user the task waits for, or null if it waits for a group.
	 */
	public synchronized CMUserHandle getUserHandle() throws OifException {
		if (!_responsibleKnown) {
			_userHandle = _manager.getUserManager().toUserHandle(CMFieldValues.string(_fields, "responsible"));
			_responsibleKnown = true;
		}
		return _userHandle;
	}

	/**
	 * Returns the handle of the group the task waits for, or null if it waits for a user.
	 */
	public CMGroupHandle getGroupHandle() throws OifException {
		return getUserHandle() != null ? null
				: _manager.getUserManager().getGroupHandle(CMFieldValues.string(_fields, "responsible"));
	}

	/**
	 * Returns the comment of the workflow action that made the task, or null.
	 */
	public String getComment() {
		return CMFieldValues.string(_fields, "comment");
	}

	/**
	 * Returns when the task was made: the last change of the object, which the workflow action
	 * that made the task was.
	 */
	public Date getTimestamp() throws OifException {
		return getObjectHandle().fetchMiniObject().getLastModified();
	}

	/**
	 * Tells whether the object waits to be edited (else to be signed).
	 */
	public boolean isEditTask() {
		return "edit".equals(CMFieldValues.string(_fields, "type"));
	}
}
