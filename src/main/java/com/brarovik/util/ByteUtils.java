/*
 * Writes an int as a fixed number of big-endian bytes, four by default; a shorter length keeps
 * only the low bytes, so 0x12345678 in 2 bytes gives {0x56, 0x78}.
 */
package com.brarovik.util;

/**
 * Binary big-endian integers for EMV parameter values.
 */
public class ByteUtils {

	public static byte[] intToBytes(int value) {
		return intToBytes(value, 4);
	}

	/**
	 * value in length bytes, high byte first; bytes above the fourth are 0 for a positive value
	 * and 0xFF for a negative one.
	 */
	public static byte[] intToBytes(int value, int length) {
		byte[] bytes = new byte[length];
		for (int i = length - 1, v = value; i >= 0; i--, v >>= 8) {
			bytes[i] = (byte) v;
		}
		return bytes;
	}
}
