package com.belbelio.libs.oif.cm;

/**
 * A list to choose several values.
 */
public class CMMultiSelectFieldSpec extends CMEditFieldSpec {

	private final int _rows;

	/**
	 * Creates the spec with the number of visible rows; offersNilValue tells whether there is an
	 * empty choice.
	 */
	CMMultiSelectFieldSpec(int rows, boolean offersNilValue) {
		super("multiSelectField", offersNilValue);
		_rows = rows;
	}

	/**
	 * Returns the number of visible rows.
	 */
	public int getRows() {
		return _rows;
	}
}
