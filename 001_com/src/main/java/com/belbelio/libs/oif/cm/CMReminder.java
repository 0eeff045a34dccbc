package com.belbelio.libs.oif.cm;

import java.util.Date;
import java.util.Set;

/**
 * A reminder on a CM object: from a date on, its recipients are reminded of the object with a
 * comment.
 */
public class CMReminder {

	private final CMObjectHandle _objectHandle;
	private final Date _from;
	private final String _comment;
	private final CMObjectType _objectType;
	private final String _path;
	private final boolean _isMirror;
	private final boolean _isActive;
	private final Set _recipients;

	/**
	 * Creates the reminder.
	 *
	 * @param objectHandle the object
	 * @param from the date from which on the recipients are reminded
	 * @param comment the comment
	 * @param objectType the type of the object
	 * @param path the path of the object
	 * @param isMirror whether the object is a mirror
	 * @param isActive whether the object is active
	 * @param recipients the users and groups ({@link CMUserHandle}, {@link CMGroupHandle})
	 */
	public CMReminder(CMObjectHandle objectHandle, Date from, String comment, CMObjectType objectType,
			String path, boolean isMirror, boolean isActive, Set recipients) {
		_objectHandle = objectHandle;
		_from = from;
		_comment = comment;
		_objectType = objectType;
		_path = path;
		_isMirror = isMirror;
		_isActive = isActive;
		_recipients = recipients;
	}

	/**
	 * Returns the handle of the object.
	 */
	public CMObjectHandle getObjectHandle() {
		return _objectHandle;
	}

	/**
	 * Returns the date from which on the recipients are reminded.
	 */
	public Date getFrom() {
		return _from;
	}

	/**
	 * Returns the comment.
	 */
	public String getComment() {
		return _comment;
	}

	/**
	 * Returns the type of the object.
	 */
	public CMObjectType getObjectType() {
		return _objectType;
	}

	/**
	 * Returns the path of the object.
	 */
	public String getPath() {
		return _path;
	}

	/**
	 * Tells whether the object is a mirror.
	 */
	public boolean isMirror() {
		return _isMirror;
	}

	/**
	 * Tells whether the object is active.
	 */
	public boolean isActive() {
		return _isActive;
	}

	/**
	 * Returns the users and groups to remind.
	 */
	public Set getRecipients() {
		return _recipients;
	}
}
