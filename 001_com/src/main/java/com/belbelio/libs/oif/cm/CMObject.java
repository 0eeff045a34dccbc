package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A CM object with all its properties: besides the mini object's data its workflow and the
 * actions the user may do now, the user's permissions, its reminder, export settings, version
 * and the object classes its children may have.
 */
public class CMObject extends CMMiniObject {

	/**
	 * Creates the object from the loaded fields.
	 */
	CMObject(CMObjectManager manager, CMObjectHandle handle, Map fields) {
		super(manager, handle, fields);
	}

	/**
	 * Returns the handle of the object.
	 */
	public CMObjectHandle getHandle() throws OifException {
		return handle();
	}

	/**
	 * Returns the handle of the working content if there is one, else that of the released
	 * content, else null.
	 */
	public CMContentHandle getContentHandle() throws OifException {
		CMContentHandle handle = getEditedContentHandle();
		return handle != null ? handle : getReleasedContentHandle();
	}

	/**
	 * Returns the reminder of the object, or null if it has none.
	 */
	public CMReminder getReminder() throws OifException {
		Date from = CMFieldValues.date(getFields(), "reminderFrom");
		if (from == null) {
			return null;
		}
		Set recipients = new HashSet();
		for (Iterator i = CMFieldValues.list(getFields(), "reminderUsers").iterator(); i.hasNext();) {
			recipients.add(getManager().getUserManager().getUserHandle((String) i.next()));
		}
		recipients.addAll(getManager().toGroupHandles(CMFieldValues.list(getFields(), "reminderGroups")));
		return new CMReminder(handle(), from, string("reminderComment"), getType(), getPath(),
				isMirror(), isActive(), recipients);
	}

	/**
	 * Returns the handle of the workflow, or null if the object has none.
	 */
	public CMWorkflowHandle getWorkflowHandle() throws OifException {
		String workflow = string("workflow");
		return workflow == null ? null : getManager().getRtcManager().getWorkflowHandle(workflow);
	}

	/**
	 * Returns the names of the workflow actions the user may do now (edit, take, give, forward,
	 * commit, sign, reject, release, unrelease, revert, deactivate).
	 */
	public List getWorkflowActions() throws OifException {
		return CMFieldValues.list(getFields(), "workflowActions");
	}

	/**
	 * Tells whether the user may do the given workflow action now.
	 */
	public boolean isWorkflowActionAllowed(String action) {
		return CMFieldValues.list(getFields(), "workflowActions").contains(action);
	}

	/**
	 * Tells whether the user may start editing the object.
	 */
	public boolean isEditingAllowed() {
		return isWorkflowActionAllowed("edit");
	}

	/**
	 * Tells whether the user edits the object or may start editing it or take it over.
	 */
	public boolean isEditingAvailableForCurrentUser() throws OifException {
		return isEditor(null) || isWorkflowActionAllowed("edit") || isWorkflowActionAllowed("take");
	}

	/**
	 * Tells whether a user is the editor of the working content.
	 *
	 * @param user the user, or null for the user the manager works for
	 */
	public boolean isEditor(CMUserHandle user) throws OifException {
		CMUserHandle editor = getEditor();
		return editor != null && editor.equals(user == null ? getManager().getCurrentUser() : user);
	}

	/**
	 * Tells whether the user may delete the object.
	 */
	public boolean isDeletionAllowed() throws OifException {
		return bool("isDeletionAllowed");
	}

	/**
	 * Tells whether the object is exported.
	 */
	public boolean isExportable() throws OifException {
		return bool("isExportable");
	}

	/**
	 * Tells whether the export of the object is suppressed.
	 */
	public boolean isExportSuppressed() throws OifException {
		return bool("suppressExport");
	}

	/**
	 * Tells whether the user may read the object.
	 */
	public boolean isGrantedPermissionRead() throws OifException {
		return isGranted("permissionRead");
	}

	/**
	 * Tells whether the user may change the object.
	 */
	public boolean isGrantedPermissionWrite() throws OifException {
		return isGranted("permissionWrite");
	}

	/**
	 * Tells whether the user has all permissions on the object.
	 */
	public boolean isGrantedPermissionRoot() throws OifException {
		return isGranted("permissionRoot");
	}

	/**
	 * Tells whether the user may create children of the object.
	 */
	public boolean isGrantedPermissionCreateChildren() {
		return isGranted("permissionCreateChildren");
	}

	/**
	 * Returns the version number of the object.
	 */
	public long getVersion() throws OifException {
		return CMFieldValues.number(getFields(), "version", 0);
	}

	/**
	 * Returns the export path of the object.
	 */
	public String getVisiblePath() throws OifException {
		return string("visiblePath");
	}

	/**
	 * Returns the handles of the object classes the children of the object may have.
	 */
	public Set getValidCreateObjectClassHandles() {
		return toObjClassHandles(CMFieldValues.list(getFields(), "validSubObjClasses"));
	}

	/**
	 * Returns the handles of the object classes the children of the object may have whose
	 * contents may be of the given type.
	 *
	 * @param contentType a file extension, e.g. <code>jpg</code>
	 */
	public Set getValidCreateObjectClassHandles(String contentType) throws OifException {
		return toObjClassHandles(getManager().fetchList(getId(), "validSubObjClasses",
				new Object[] {"contentType", contentType}));
	}

	private boolean isGranted(String permission) {
		return CMFieldValues.list(getFields(), "grantedPermissions").contains(permission);
	}

	private Set toObjClassHandles(List names) {
		Set handles = new HashSet();
		for (Iterator i = names.iterator(); i.hasNext();) {
			handles.add(getManager().getRtcManager().getObjClassHandle((String) i.next()));
		}
		return handles;
	}
}
