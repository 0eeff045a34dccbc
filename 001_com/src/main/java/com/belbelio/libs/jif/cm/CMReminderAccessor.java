package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Access to the reminders of the CM (entity <code>reminder</code>): an object has at most one
 * reminder, due from a date, for users and groups, with a comment.
 */
public class CMReminderAccessor extends RemoteObjectAccessor {

	private static final Map REMINDER_CLASSES = new HashMap();

	static {
		REMINDER_CLASSES.put("from", XMLAPICalendar.class);
		REMINDER_CLASSES.put("users", List.class);
		REMINDER_CLASSES.put("groups", List.class);
		REMINDER_CLASSES.put("objectId", String.class);
		REMINDER_CLASSES.put("comment", String.class);
		REMINDER_CLASSES.put("path", String.class);
		REMINDER_CLASSES.put("objectType", String.class);
		REMINDER_CLASSES.put("isMirror", String.class);
		REMINDER_CLASSES.put("isActive", String.class);
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMReminderAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>objectId</code>.
	 */
	public String getPrimaryKeyName() {
		return "objectId";
	}

	/**
	 * Returns <code>reminder</code>.
	 */
	public String getXMLName() {
		return "reminder";
	}

	/**
	 * Sets the reminder of objects, replacing the ones they had (action
	 * <code>reminder-define</code>).
	 *
	 * @param objectIds the objects
	 * @param from when the reminder is due
	 * @param userLogins the users to remind
	 * @param groupNames the groups to remind
	 * @param comment the comment
	 */
	public void defineReminders(List objectIds, Date from, List userLogins, List groupNames,
			String comment) throws XMLAPIException {
		performAction(null, "define", new Object[] {"objectIds", objectIds, "from", from,
			"users", userLogins, "groups", groupNames, "comment", comment}, null);
	}

	/**
	 * Removes the reminders of objects (action <code>reminder-deleteReminders</code>).
	 *
	 * @param objectIds the objects
	 */
	public void deleteReminders(List objectIds) throws XMLAPIException {
		performAction(null, "deleteReminders", new Object[] {"objectIds", objectIds}, null);
	}

	/**
	 * Returns the reminders that meet all given conditions (action <code>reminder-list</code>).
	 *
	 * @param user only those for this login (directly or through a group), or null
	 * @param group only those for this group, or null
	 * @param from only those due at or after this time, or null
	 * @param until only those due at or before this time, or null
	 * @param objectId only the one of this object, or null
	 * @param preferEditedContents whether titles come from the edited content of documents
	 * @param preferEditedTemplates whether titles come from the edited content of templates
	 * @return one map per reminder: objectId, comment, path, objectType, from (XMLAPICalendar),
	 *         users and groups (lists), isMirror and isActive (<code>1</code>/<code>0</code>)
	 */
	public List list(String user, String group, Date from, Date until, String objectId,
			boolean preferEditedContents, boolean preferEditedTemplates) throws XMLAPIException {
		Element reminders = (Element) performAction(null, "list", new Object[] {"user", user,
			"group", group, "from", from, "until", until, "objectId", objectId,
			"preferEditedContents", Boolean.valueOf(preferEditedContents),
			"preferEditedTemplates", Boolean.valueOf(preferEditedTemplates)}, Element.class);
		return reminders == null ? new ArrayList() : RecordDecoder.decodeList(reminders, REMINDER_CLASSES);
	}
}
