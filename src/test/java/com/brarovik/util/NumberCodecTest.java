/*
 * Checks NumberCodec, LengthCodec and ByteUtils conversions between numbers and big-endian or BCD
 * bytes.
 */
package com.brarovik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberCodecTest {

	@Test
	public void encodeNumberKeepsTheLastDigits() {
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x23 }, NumberCodec.encodeNumber(123, 3));
		// 1234567 has seven digits but three bytes hold six, so the leading 1 is dropped.
		assertArrayEquals(new byte[] { 0x23, 0x45, 0x67 }, NumberCodec.encodeNumber(1234567, 3));
		assertEquals(123, AmountFormatter.bcdToInt(NumberCodec.encodeNumber(123, 3)));
	}

	@Test
	public void bcdToDecimalReadsDigitsUpToTheFirstOther() {
		assertEquals(12, NumberCodec.bcdToDecimal("012".getBytes(), 0, 10, false));
		// Reading starts at offset 2 and stops at the space, giving 45.
		assertEquals(45, NumberCodec.bcdToDecimal("1245 ".getBytes(), 2, 10, false));
		assertEquals(1234, NumberCodec.bcdToDecimal(new byte[] { 0x12, 0x34 }, 0, 10, true));
	}

	@Test
	public void lengthHeaderIsUnsignedBigEndian() {
		byte[] header = LengthCodec.toBytes((short) 0x8102);
		assertArrayEquals(new byte[] { (byte) 0x81, 0x02 }, header);
		// 0x8102 is negative as a short, so reading back 33026 shows the bytes are taken unsigned.
		assertEquals(0x8102, LengthCodec.fromBytes(header));
	}

	@Test
	public void intToBytesIsBigEndianInAnyWidth() {
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ByteUtils.intToBytes(0x01020304));
		// 1000 is 0x03E8, right aligned in six bytes.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0x03, (byte) 0xE8 }, ByteUtils.intToBytes(1000, 6));
	}
}
