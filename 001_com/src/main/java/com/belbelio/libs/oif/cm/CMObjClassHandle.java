package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * The handle of an object class, by its name. Made and cached by the {@link CMRtcManager}.
 */
public class CMObjClassHandle extends CMRtcHandle {

	private final CMRtcManager _manager;

	/**
	 * Creates the handle of the object class with the given name.
	 */
	CMObjClassHandle(CMRtcManager manager, String name) {
		super(name);
		_manager = manager;
	}

	/**
	 * Returns the name of the object class.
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
	 * Fetches the object class.
	 *
	 * @throws ObjClassDoesNotExistException if there is no such class
	 */
	public CMObjClass fetchObjClass() throws OifException {
		return _manager.fetchObjClass(getName());
	}

	/**
	 * Fetches the object class.
	 *
	 * @throws ObjClassDoesNotExistException if there is no such class
	 */
	public Object fetchNpsObject() throws OifException {
		return fetchObjClass();
	}
}
