package com.belbelio.libs.oif.cm;

/**
 * A drop-down list to choose one value.
 */
public class CMSelectFieldSpec extends CMEditFieldSpec {

	/**
	 * Creates the spec; offersNilValue tells whether there is an empty choice.
	 */
	CMSelectFieldSpec(boolean offersNilValue) {
		super("selectField", offersNilValue);
	}
}
