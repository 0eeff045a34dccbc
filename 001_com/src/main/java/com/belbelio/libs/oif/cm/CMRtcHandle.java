package com.belbelio.libs.oif.cm;

/**
 * Base of the handles of the definitions and people that the CM's runtime configuration holds:
 * object classes, attributes, workflows, users and groups. They are identified by name or login.
 */
public abstract class CMRtcHandle extends CMHandle {

	/**
	 * Creates the handle of the definition with the given name or login.
	 */
	protected CMRtcHandle(String identifier) {
		super(identifier);
	}
}
