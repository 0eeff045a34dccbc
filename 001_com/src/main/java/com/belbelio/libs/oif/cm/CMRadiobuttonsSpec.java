package com.belbelio.libs.oif.cm;

/**
 * Radio buttons to choose one value.
 */
public class CMRadiobuttonsSpec extends CMEditFieldSpec {

	/**
	 * Creates the spec; offersNilValue tells whether there is an empty choice.
	 */
	CMRadiobuttonsSpec(boolean offersNilValue) {
		super("radiobuttons", offersNilValue);
	}
}
