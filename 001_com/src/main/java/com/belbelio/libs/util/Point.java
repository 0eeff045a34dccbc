package com.belbelio.libs.util;

/**
 * A point with integer coordinates, e.g. where an image button was clicked.
 */
public class Point {

	/**
	 * The horizontal coordinate.
	 */
	public int x;

	/**
	 * The vertical coordinate.
	 */
	public int y;

	/**
	 * Creates the point (x, y).
	 */
	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
