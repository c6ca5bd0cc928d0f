/*
 * Encodes and decodes the two-byte length prefix; fromBytes reads only the first two bytes of
 * data.
 */
package com.brarovik.util;

/**
 * The two-byte binary length that leads each message on the host link, high byte first.
 */
public class LengthCodec {

	public static byte[] toBytes(short length) {
		return new byte[] { (byte) (length >> 8), (byte) length };
	}

	/**
	 * The first two bytes as an unsigned length; for example {0x01, 0x02} gives 258.
	 */
	public static int fromBytes(byte[] data) {
		return (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
	}
}
