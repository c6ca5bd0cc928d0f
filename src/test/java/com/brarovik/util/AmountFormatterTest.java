/*
 * Checks AmountFormatter on amounts in cents, BCD fields, track 2 and card numbers, each case with
 * fixed values.
 */
package com.brarovik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AmountFormatterTest {

	@Test
	public void formatShowsCentsWithTwoDecimals() {
		assertEquals("1234.56", AmountFormatter.format(123456));
		assertEquals("0.05", AmountFormatter.format(5));
		assertEquals("0.00", AmountFormatter.format(0));
		assertEquals("-12.30", AmountFormatter.format(-1230));
	}

	@Test
	public void toBcdGivesTwelveDigitsAndReadsBack() {
		// 12345 gives twelve ASCII digits unpacked, or six bytes packed two digits each, which
		// toLong and bcdToInt read back.
		assertEquals("000000012345", new String(AmountFormatter.toBcd(12345, false)));
		byte[] packed = AmountFormatter.toBcd(12345, true);
		assertArrayEquals(new byte[] { 0, 0, 0, 0x01, 0x23, 0x45 }, packed);
		assertEquals(12345L, AmountFormatter.toLong(packed));
		assertEquals(12345, AmountFormatter.bcdToInt(packed));
	}

	@Test
	public void padNibblesEndTheDigits() {
		// An F nibble ends the digits. Three bytes give 1234, and the last byte 0x3F of the PAN
		// gives only its final 3, for 19 digits.
		assertEquals(1234L, AmountFormatter.toLong(new byte[] { 0x12, 0x34, (byte) 0xFF }));
		byte[] pan = { 0x62, 0x22, 0x02, 0x12, 0x34, 0x56, 0x78, (byte) 0x90, 0x12, 0x3F };
		assertEquals("6222021234567890123", new String(AmountFormatter.bcdToAscii(pan)));
	}

	@Test
	public void track2SplitsAtEitherSeparator() {
		assertEquals("6222021234567890", AmountFormatter.getCardNumFromTrack2("6222021234567890=25121010000"));
		assertEquals("2512", AmountFormatter.getExpiryFromTrack2("6222021234567890D25121010000"));
		// Without a separator there is no card number, and with only two digits after it there is
		// no expiry.
		assertEquals("", AmountFormatter.getCardNumFromTrack2("6222021234567890"));
		assertEquals("", AmountFormatter.getExpiryFromTrack2("6222021234567890=25"));
	}

	@Test
	public void maskKeepsHeadAndTail() {
		// By default six leading and four trailing digits stay. With 3 and 3, a six-character
		// value has nothing between them to mask and comes back unchanged.
		assertEquals("622202******7890", AmountFormatter.mask("6222021234567890"));
		assertEquals("123***789", AmountFormatter.mask("123456789", 3, 3));
		assertEquals("123456", AmountFormatter.mask("123456", 3, 3));
	}

	@Test
	public void validNumbersAreDigitsOnly() {
		assertTrue(AmountFormatter.isValidNumber("0123"));
		assertFalse(AmountFormatter.isValidNumber(""));
		assertFalse(AmountFormatter.isValidNumber("12a4"));
	}
}
