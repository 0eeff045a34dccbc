package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * The handle of an attribute, by its name. Made and cached by the {@link CMRtcManager}.
 */
public class CMAttributeHandle extends CMRtcHandle {

	private final CMRtcManager _manager;

	/**
	 * Creates the handle of the attribute with the given name.
	 */
	CMAttributeHandle(CMRtcManager manager, String name) {
		super(name);
		_manager = manager;
	}

	/**
	 * Returns the name of the attribute.
	 */
	public String getAttributeName() {
		return getIdentifier();
	}

	/**
	 * Fetches the attribute as it is defined for all object classes.
	 *
	 * @throws AttributeDoesNotExistException if there is no such attribute
	 */
	public CMAttribute fetchAttribute() throws OifException {
		return _manager.fetchAttribute(getAttributeName());
	}

	/**
	 * Fetches the attribute as seen from an object class.
	 *
	 * @param objClass the class, or null for the general definition
	 * @throws AttributeDoesNotExistException if there is no such attribute
	 */
	public CMAttribute fetchAttribute(CMObjClass objClass) throws OifException {
		return _manager.fetchAttribute(getAttributeName(), objClass);
	}

	/**
	 * Fetches the attribute as it is defined for all object classes.
	 *
	 * @throws AttributeDoesNotExistException if there is no such attribute
	 */
	public Object fetchNpsObject() throws OifException {
		return fetchAttribute();
	}
}
