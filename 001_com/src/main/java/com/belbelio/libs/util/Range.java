package com.belbelio.libs.util;

/**
 * A range of list indexes, given by its start index (location) and its length.
 */
public class Range {

	private int _location;

	private int _length;

	/**
	 * Creates a range starting at <code>location</code> with <code>length</code> items.
	 */
	public Range(int location, int length) {
		_location = location;
		_length = length;
	}

	/**
	 * Returns the start index.
	 */
	public int getLocation() {
		return _location;
	}

	/**
	 * Sets the start index.
	 */
	public void setLocation(int location) {
		_location = location;
	}

	/**
	 * Returns the number of items.
	 */
	public int getLength() {
		return _length;
	}

	/**
	 * Sets the number of items.
	 */
	public void setLength(int length) {
		_length = length;
	}
}
