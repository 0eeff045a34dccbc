package com.belbelio.libs.oif.cm;

/**
 * A one-line text field.
 */
public class CMTextFieldSpec extends CMEditFieldSpec {

	private final int _width;
	private final int _maximumLength;

	/**
	 * Creates the spec with the visible width and the maximum length in characters.
	 */
	CMTextFieldSpec(int width, int maximumLength) {
		super("textField");
		_width = width;
		_maximumLength = maximumLength;
	}

	/**
	 * Returns the visible width in characters.
	 */
	public int getWidth() {
		return _width;
	}

	/**
	 * Returns the maximum length of the value in characters.
	 */
	public int getMaximumLength() {
		return _maximumLength;
	}
}
