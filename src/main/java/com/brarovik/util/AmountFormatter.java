/*
 * Static conversions between amounts in cents, display text and BCD, together with track 2
 * parsing, card-number masking and a few device helpers. The BCD methods build on ByteCodec and
 * HexUtils. Track parsing shares one separator search, so the card number and expiry always split
 * at the same place.
 */
package com.brarovik.util;

import android.os.Bundle;

/**
 * Amounts in cents as "0.00" text and as BCD, card-number text, and small device helpers.
 */
public class AmountFormatter {

	/**
	 * Cents to yuan with two decimals; for example 123456 gives "1234.56" and -5 gives "-0.05".
	 */
	public static String format(long cents) {
		long abs = Math.abs(cents);
		long fraction = abs % 100;
		// Fractions below 10 need the extra 0; for example 705 gives 7 and 5, written as "7.05".
		return (cents < 0 ? "-" : "") + abs / 100 + (fraction < 10 ? ".0" : ".") + fraction;
	}

	/**
	 * The amount as 12 decimal digits: ASCII bytes, or packed into 6 BCD bytes when packed is
	 * true. Longer amounts keep their last 12 digits.
	 */
	public static byte[] toBcd(long amount, boolean packed) {
		// The amount is padded to 12 characters before packing; for example 1234 becomes
		// "000000001234" and packs as {0x00, 0x00, 0x00, 0x00, 0x12, 0x34}.
		byte[] digits = HexUtils.padLeft(Long.toString(amount), 12).getBytes();
		if (!packed) {
			return digits;
		}
		byte[] bcd = new byte[6];
		// Align 0 packs left aligned; with an even 12 digits no pad nibble is added.
		ByteCodec.packBcd(digits, 0, bcd, 0, 12, 0);
		return bcd;
	}

	/**
	 * BCD digits to a number, stopping at the first nibble above 9 (a pad); for example
	 * {0x00, 0x12, 0x34} gives 1234.
	 */
	public static long toLong(byte[] bcd) {
		long value = 0;
		for (int i = 0; i < bcd.length * 2; i++) {
			// Even i reads the high nibble of byte i / 2 and odd i the low one, so digits come out
			// in written order.
			int digit = (bcd[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
			// Any nibble A-F ends the number, so a trailing F pad is ignored; an empty array gives
			// 0.
			if (digit > 9) {
				break;
			}
			value = value * 10 + digit;
		}
		return value;
	}

	public static int bcdToInt(byte[] bcd) {
		// The result is narrowed to int, so values above Integer.MAX_VALUE wrap.
		return (int) toLong(bcd);
	}

	/**
	 * BCD (cn) data to its digits as ASCII, without the trailing 'F' pad; for example
	 * {0x62, 0x25, 0x3F} gives "62253".
	 */
	public static byte[] bcdToAscii(byte[] bcd) {
		String digits = HexUtils.toHexString(bcd, false);
		int end = digits.length();
		// Every trailing F is stripped, so several pad nibbles all go; an F inside the digits is
		// kept.
		while (end > 0 && digits.charAt(end - 1) == 'F') {
			end--;
		}
		return digits.substring(0, end).getBytes();
	}

	public static byte[] toBytes(String text) {
		// A null text gives null instead of throwing.
		return null == text ? null : text.getBytes();
	}

	// position of the field separator ('=' on a magnetic track, 'D' in ICC track 2 data)
	private static int track2Separator(String track2) {
		// A null track2 ends the loop at once and gives -1.
		for (int i = 0; null != track2 && i < track2.length(); i++) {
			char c = track2.charAt(i);
			// The first separator wins, and a lowercase 'd' also splits.
			if (c == '=' || c == 'D' || c == 'd') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The card number before the separator, or "" when there is none; for example
	 * "6222021234567890=2512101" gives "6222021234567890".
	 */
	public static String getCardNumFromTrack2(String track2) {
		int sep = track2Separator(track2);
		// A missing separator, null included, gives empty text rather than the whole string.
		return sep < 0 ? "" : track2.substring(0, sep);
	}

	/**
	 * The four YYMM digits after the separator, or "" when they are missing.
	 */
	public static String getExpiryFromTrack2(String track2) {
		int sep = track2Separator(track2);
		// Four characters must follow the separator; for example a separator at 16 needs a length
		// of at least 21 and gives characters 17 to 20.
		return sep < 0 || track2.length() < sep + 5 ? "" : track2.substring(sep + 1, sep + 5);
	}

	/**
	 * Keeps the first 6 and last 4 characters, for example "6222021234567890" gives
	 * "622202******7890".
	 */
	public static String mask(String cardNo) {
		return mask(cardNo, 6, 4);
	}

	/**
	 * Stars all but the first head and last tail characters; text no longer than head + tail is
	 * returned unchanged.
	 */
	public static String mask(String text, int head, int tail) {
		if (null == text || text.length() <= head + tail) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.substring(0, head));
		// The stars replace exactly the hidden middle; for example 16 characters with 6 and 4 kept
		// give 6 stars.
		for (int i = text.length() - head - tail; i > 0; i--) {
			sb.append('*');
		}
		return sb.append(text.substring(text.length() - tail)).toString();
	}

	/**
	 * True for one or more decimal digits and nothing else.
	 */
	public static boolean isValidNumber(String text) {
		// The whole string must match, so empty text, signs, spaces and decimal points are
		// rejected.
		return null != text && text.matches("[0-9]+");
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An Android system property, or "" when it is unset or cannot be read.
	 */
	public static String getProperty(String key) {
		try {
			// SystemProperties is reached by reflection; its get(key, default) is called with ""
			// as the default.
			Class<?> properties = Class.forName("android.os.SystemProperties");
			return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, "");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Alternating keys and values to a Bundle. Integer, Long, Boolean and byte[] values keep
	 * their type; any other value is stored as its text.
	 */
	public static Bundle toBundle(Object... keyPairs) {
		Bundle bundle = new Bundle();
		// Entries are read two at a time, so a trailing key with no value is ignored, and a null
		// keyPairs gives an empty Bundle.
		for (int i = 0; null != keyPairs && i + 1 < keyPairs.length; i += 2) {
			// Keys go through String.valueOf, so a null key becomes "null".
			String key = String.valueOf(keyPairs[i]);
			Object value = keyPairs[i + 1];
			if (value instanceof Integer) {
				bundle.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				bundle.putLong(key, (Long) value);
			} else if (value instanceof Boolean) {
				bundle.putBoolean(key, (Boolean) value);
			} else if (value instanceof byte[]) {
				bundle.putByteArray(key, (byte[]) value);
			} else {
				// A null value is stored as a null String under its key.
				bundle.putString(key, null == value ? null : value.toString());
			}
		}
		return bundle;
	}
}
