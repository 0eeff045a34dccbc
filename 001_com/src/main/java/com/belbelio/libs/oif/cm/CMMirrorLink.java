package com.belbelio.libs.oif.cm;

/**
 * A mirror of an object, seen from the original: the mirror is the source.
 */
public class CMMirrorLink extends CMAbstractSuperlink {

	/**
	 * Creates the link from a mirror.
	 */
	CMMirrorLink(CMObjectHandle mirrorHandle, String mirrorPath, CMObjectType mirrorType) {
		super(mirrorHandle, mirrorPath, mirrorType);
	}
}
