/*
 * Static byte helpers for ISO 8583 messages: BCD packing and unpacking with left or right
 * alignment, unsigned comparison, sub-array copies and hex dumps for the log. The hex text itself
 * comes from HexUtils. The packBcd and unpackBcd pair share the same pad rule, so data packed with
 * one align value unpacks with the same one.
 */
package com.brarovik.util;

import java.util.Arrays;

/**
 * BCD packing as ISO 8583 uses it, byte comparison and hex dumps for the log.
 */
public class ByteCodec {

	// '0'-'9' and 'A'-'F' give their value; other characters keep their low nibble, so '=' gives D
	private static int nibble(byte c) {
		// Character.digit also accepts lowercase, so 'a' gives 10 as well.
		int value = Character.digit(c, 16);
		return value < 0 ? c & 0x0F : value;
	}

	/**
	 * Packs digits ASCII characters from src into BCD at dst. With align 0 the digits are left
	 * aligned and an odd count is padded with a 0 nibble on the right; otherwise they are right
	 * aligned behind a leading 0 nibble. Missing source characters count as '0'. For example
	 * "12345" with 5 digits gives {0x12, 0x34, 0x50}.
	 */
	public static void packBcd(byte[] src, int srcOffset, byte[] dst, int dstOffset, int digits, int align) {
		// Right alignment with an odd count shifts the source one nibble back so a 0 leads; for
		// example "123" right aligned gives {0x01, 0x23}, while left aligned it gives {0x12,
		// 0x30}.
		int pad = (0 != align && digits % 2 != 0) ? 1 : 0;
		for (int i = 0; i < digits + pad; i += 2) {
			// Positions past the end of src read as 0, so a short source is zero-filled; dst needs
			// room for (digits + pad + 1) / 2 bytes.
			int high = i - pad < 0 || srcOffset + i - pad >= src.length ? 0 : nibble(src[srcOffset + i - pad]);
			int low = i + 1 - pad >= digits || srcOffset + i + 1 - pad >= src.length ? 0 : nibble(src[srcOffset + i + 1 - pad]);
			dst[dstOffset + i / 2] = (byte) (high << 4 | low);
		}
	}

	/**
	 * The reverse of packBcd: writes digits hex characters ('0'-'9', 'A'-'F') to dst, stopping
	 * early at the end of either array.
	 */
	public static void unpackBcd(byte[] src, int srcOffset, byte[] dst, int dstOffset, int digits, int align) {
		int pad = (0 != align && digits % 2 != 0) ? 1 : 0;
		// Starting i at pad skips the leading pad nibble, so the output index is i - pad; for
		// example {0x01, 0x23}, right aligned with 3 digits, gives "123".
		for (int i = pad; i < digits + pad && srcOffset + i / 2 < src.length && dstOffset + i - pad < dst.length; i++) {
			dst[dstOffset + i - pad] = (byte) HexUtils.toHexChar(src[srcOffset + i / 2] >> (i % 2 == 0 ? 4 : 0));
		}
	}

	/**
	 * length bytes from offset as hex text; for example {0x9F, 0x06} gives "9F06".
	 */
	public static String readString(byte[] data, int offset, int length) {
		return HexUtils.toHexString(subArray(data, offset, length), false);
	}

	public static byte[] subArray(byte[] data, int offset, int length) {
		// As with Arrays.copyOfRange, a range running past the end is padded with zeros, and a
		// negative length throws.
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/**
	 * Compares length bytes, unsigned; 0 means equal.
	 */
	public static int compare(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		for (int i = 0; i < length; i++) {
			// Masking with 0xFF makes bytes 0x80-0xFF sort above 0x7F instead of as negatives.
			int diff = (a[aOffset + i] & 0xFF) - (b[bOffset + i] & 0xFF);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	public static int compare(byte[] a, byte[] b) {
		return compareRange(a, 0, a.length, b, 0, b.length);
	}

	/**
	 * Like compare over the shorter range; equal prefixes of different lengths are not equal.
	 */
	public static int compareRange(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength) {
		int diff = compare(a, aOffset, b, bOffset, Math.min(aLength, bLength));
		// On an equal prefix the shorter range sorts first; for example {1, 2} against {1, 2, 3}
		// gives -1.
		return diff != 0 ? diff : aLength - bLength;
	}

	/**
	 * The position of value in table, or -1.
	 */
	public static int indexOf(byte value, byte[] table) {
		for (int i = 0; i < table.length; i++) {
			if (table[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * label followed by the bytes in spaced hex, for the log.
	 */
	public static String dump(String label, byte[] data, int offset, int length) {
		return label + HexUtils.bytesToHex(Arrays.copyOfRange(data, offset, offset + length));
	}

	public static String dump(String label, byte[] data, int length) {
		return dump(label, data, 0, length);
	}
}
