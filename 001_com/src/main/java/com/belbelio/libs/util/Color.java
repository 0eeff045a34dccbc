package com.belbelio.libs.util;

/**
 * An RGB color. The conversions are those of <code>java.awt.Color</code>, which needs no display
 * for them.
 */
public class Color {

	/**
	 * Black.
	 */
	public static final Color BLACK = new Color(0, 0, 0);

	/**
	 * White.
	 */
	public static final Color WHITE = new Color(255, 255, 255);

	private final int _rgb;

	/**
	 * Creates the color of red, green and blue components from 0 to 255.
	 */
	public Color(int red, int green, int blue) {
		this(new java.awt.Color(red, green, blue).getRGB());
	}

	private Color(int rgb) {
		_rgb = rgb & 0xffffff;
	}

	/**
	 * Decodes a number such as <code>0xRRGGBB</code> or <code>#RRGGBB</code>.
	 *
	 * @throws NumberFormatException if the string is no number
	 */
	public static Color decode(String s) {
		return new Color(Integer.decode(s).intValue());
	}

	/**
	 * Converts RGB components to hue, saturation and brightness, see
	 * <code>java.awt.Color.RGBtoHSB</code>.
	 */
	public static float[] RGBtoHSB(int red, int green, int blue, float[] hsb) {
		return java.awt.Color.RGBtoHSB(red, green, blue, hsb);
	}

	/**
	 * Returns the color of hue, saturation and brightness, see
	 * <code>java.awt.Color.getHSBColor</code>.
	 */
	public static Color getHSBColor(float hue, float saturation, float brightness) {
		return new Color(java.awt.Color.HSBtoRGB(hue, saturation, brightness));
	}

	/**
	 * Returns the red component.
	 */
	public int getRed() {
		return (_rgb >> 16) & 0xff;
	}

	/**
	 * Returns the green component.
	 */
	public int getGreen() {
		return (_rgb >> 8) & 0xff;
	}

	/**
	 * Returns the blue component.
	 */
	public int getBlue() {
		return _rgb & 0xff;
	}
}
