package com.belbelio.libs.oif.cm;

/**
 * A one-line field whose value is not shown.
 */
public class CMPasswordFieldSpec extends CMEditFieldSpec {

	private final int _width;
	private final int _maximumLength;

	/**
	 * Creates the spec with the visible width and the maximum length in characters.
	 */
	CMPasswordFieldSpec(int width, int maximumLength) {
		super("passwordField");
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
