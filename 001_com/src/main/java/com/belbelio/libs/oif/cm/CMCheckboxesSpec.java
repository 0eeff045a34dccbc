package com.belbelio.libs.oif.cm;

/**
 * Check boxes to choose several values.
 */
public class CMCheckboxesSpec extends CMEditFieldSpec {

	/**
	 * Creates the spec; offersNilValue tells whether there is an empty choice.
	 */
	CMCheckboxesSpec(boolean offersNilValue) {
		super("checkboxes", offersNilValue);
	}
}
