package com.belbelio.libs.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Converts byte arrays to hexadecimal strings and back.
 */
public class ByteArrayUtil {

	private ByteArrayUtil() {
	}

	/**
	 * Returns two lower-case hex digits per byte.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		return new String(Hex.encodeHex(bytes));
	}

	/**
	 * Returns the bytes of a string of hex digits.
	 *
	 * @throws IllegalArgumentException if the string has an odd length or a character that is no
	 *         hex digit
	 */
	public static byte[] hexStringToByteArray(String hex) {
		try {
			return Hex.decodeHex(hex.toCharArray());
		} catch (DecoderException e) {
			throw new IllegalArgumentException("Not a hex string: " + hex);
		}
	}
}
