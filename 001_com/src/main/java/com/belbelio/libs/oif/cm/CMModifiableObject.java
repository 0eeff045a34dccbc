package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.HashMap;
import java.util.Map;

/**
 * A copy of a CM object whose name, object class, workflow and export setting may be changed;
 * {@link #store()} sends the changes to the CM.
 */
public class CMModifiableObject extends CMObject {

	private final Map _changes = new HashMap();

	/**
	 * Creates the copy from the loaded fields.
	 */
	CMModifiableObject(CMObjectManager manager, CMObjectHandle handle, Map fields) {
		super(manager, handle, fields);
	}

	/**
	 * Renames the object.
	 */
	public void setName(String name) {
		_changes.put("name", name);
	}

	/**
	 * Changes the object class.
	 */
	public void setObjClass(CMObjClassHandle objClass) {
		_changes.put("objClass", objClass.getName());
	}

	/**
	 * Changes the workflow; null removes it.
	 */
	public void setWorkflow(CMWorkflowHandle workflow) {
		_changes.put("workflow", workflow == null ? "" : workflow.getName());
	}

	/**
	 * Suppresses the export of the object or allows it.
	 */
	public void suppressExport(boolean suppress) {
		_changes.put("suppressExport", Boolean.valueOf(suppress));
	}

	/**
	 * Sends the changes to the CM and forgets the object's kept data.
	 */
	public void store() throws OifException {
		if (_changes.isEmpty()) {
			return;
		}
		try {
			getManager().objectAccessor().set(getId(), _changes);
		} catch (XMLAPIException e) {
			throw CMObjectManager.translateChange(e, getId());
		}
		_changes.clear();
		handle().forgetData();
		String parent = string("parent");
		if (parent != null) {
			getManager().forgetObject(parent);
		}
	}
}
