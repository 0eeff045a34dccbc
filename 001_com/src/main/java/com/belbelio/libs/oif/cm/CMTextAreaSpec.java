package com.belbelio.libs.oif.cm;

/**
 * A text area.
 */
public class CMTextAreaSpec extends CMEditFieldSpec {

	private final int _rows;
	private final int _columns;
	private final boolean _resizable;

	/**
	 * Creates the spec with the size and whether the user may resize the area.
	 */
	CMTextAreaSpec(int rows, int columns, boolean resizable) {
		this("textArea", rows, columns, resizable);
	}

	/**
	 * Creates the spec of an editor that is a text area.
	 */
	CMTextAreaSpec(String typeIdentifier, int rows, int columns, boolean resizable) {
		super(typeIdentifier);
		_rows = rows;
		_columns = columns;
		_resizable = resizable;
	}

	/**
	 * Returns the number of visible rows.
	 */
	public int getRows() {
		return _rows;
	}

	/**
	 * Returns the number of visible columns.
	 */
	public int getColumns() {
		return _columns;
	}

	/**
	 * Tells whether the user may resize the area.
	 */
	public boolean isResizable() {
		return _resizable;
	}
}
