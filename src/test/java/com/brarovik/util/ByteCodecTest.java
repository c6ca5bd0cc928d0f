/*
 * Checks ByteCodec's BCD packing, byte comparisons, hex reading and table lookup against bytes
 * written out.
 */
package com.brarovik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ByteCodecTest {

	private static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = (byte) values[i];
		}
		return out;
	}

	@Test
	public void packBcdLeftAlignsOddTrack2AndUnpacksBack() {
		byte[] packed = new byte[6];
		ByteCodec.packBcd("62220=25121".getBytes(), 0, packed, 0, 11, 0);
		// Eleven characters fill six bytes: '=' packs as nibble D, and left alignment puts the 0
		// pad nibble of the odd digit count last.
		assertArrayEquals(bytes(0x62, 0x22, 0x0D, 0x25, 0x12, 0x10), packed);

		byte[] text = new byte[11];
		ByteCodec.unpackBcd(packed, 0, text, 0, 11, 0);
		// Unpacking gives D where '=' was packed.
		assertEquals("62220D25121", new String(text));
	}

	@Test
	public void rightAlignmentPutsThePadInFront() {
		byte[] packed = new byte[2];
		ByteCodec.packBcd("123".getBytes(), 0, packed, 0, 3, 1);
		// Right alignment, last argument 1, puts the pad nibble first: 123 becomes 01 23.
		assertArrayEquals(bytes(0x01, 0x23), packed);

		byte[] text = new byte[3];
		ByteCodec.unpackBcd(packed, 0, text, 0, 3, 1);
		assertEquals("123", new String(text));
	}

	@Test
	public void unpackStopsAtTheEndOfAShortField() {
		// field 2 asks for 20 digits even when the PAN is shorter
		byte[] pan = bytes(0x62, 0x22, 0x02, 0x12, 0x34, 0x56, 0x78, 0x90);
		byte[] text = new byte[pan.length * 2];
		// 20 digits are asked of 8 bytes holding 16, into 16 bytes of output, so unpacking must
		// stop at the field's end.
		ByteCodec.unpackBcd(pan, 0, text, 0, 20, 0);
		assertEquals("6222021234567890", new String(text));
	}

	@Test
	public void compareRangeTellsLengthsApart() {
		byte[] a = "123456".getBytes();
		// Bytes 1 to 4 of both arrays read 2345.
		assertEquals(0, ByteCodec.compare(a, 1, "x2345".getBytes(), 1, 4));
		// The first four bytes are equal, but lengths 4 and 6 must not compare equal.
		assertNotEquals(0, ByteCodec.compareRange(a, 0, 4, a, 0, 6));
		assertEquals(0, ByteCodec.compareRange(a, 0, 6, "123456".getBytes(), 0, 6));
		// unsigned: 0x80 sorts above 0x7F
		assertEquals(1, Integer.signum(ByteCodec.compare(bytes(0x80), bytes(0x7F))));
	}

	@Test
	public void readStringGivesHexOfTheSliceAndEmptyForNoBytes() {
		byte[] tlv = bytes(0x9F, 0x06, 0x02, 0xA0, 0x33);
		assertEquals("A033", ByteCodec.readString(tlv, 3, 2));
		assertEquals("", ByteCodec.readString(tlv, 3, 0));
	}

	@Test
	public void indexOfFindsTheByteInItsTable() {
		byte[] table = bytes(0x05, 0x98, 0x07);
		assertEquals(1, ByteCodec.indexOf((byte) 0x98, table));
		assertEquals(-1, ByteCodec.indexOf((byte) 0x06, table));
	}
}
