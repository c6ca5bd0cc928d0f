/*
 * Converts ints to fixed-length packed BCD fields and reads digit runs back from ASCII or packed
 * data. Both directions use decimal digits, so encodeNumber output read with radix 10 and packed
 * true gives back the value.
 */
package com.brarovik.util;

/**
 * Whole numbers to and from the decimal digit fields of ISO 8583 messages.
 */
public class NumberCodec {

	/**
	 * value as 2 * length BCD digits in length bytes, keeping the last digits; for example 123
	 * with length 3 gives {0x00, 0x01, 0x23}.
	 */
	public static byte[] encodeNumber(int value, int length) {
		byte[] bcd = new byte[length];
		ByteCodec.packBcd(HexUtils.padLeft(Integer.toString(value), 2 * length).getBytes(), 0, bcd, 0, 2 * length, 0);
		return bcd;
	}

	/**
	 * Reads digits in the given radix from offset to the end of data, stopping at the first
	 * character that is not one: ASCII characters, or BCD nibbles when packed is true. For
	 * example "012" gives 12.
	 */
	public static int bcdToDecimal(byte[] data, int offset, int radix, boolean packed) {
		int value = 0;
		int step = packed ? 2 : 1;
		// In packed mode i counts nibbles, so the byte offset is doubled; for example offset 1
		// starts at the high nibble of byte 1.
		for (int i = offset * step; i < data.length * step; i++) {
			int digit = packed ? (data[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F : Character.digit(data[i], radix);
			// For radix 10 a packed nibble A-F fails this check, so a pad ends the number; values
			// beyond the int range wrap.
			if (digit < 0 || digit >= radix) {
				break;
			}
			value = value * radix + digit;
		}
		return value;
	}
}
