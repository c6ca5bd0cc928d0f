/*
 * Checks that trimChars(s, 1) drops trailing blanks and NULs, keeps leading ones, and gives an
 * empty string when nothing else is left.
 */
package com.brarovik.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexUtilsTest {
	@Test
	public void trimCharsRightOnly() {
		assertEquals("  ab", HexUtils.trimChars("  ab \0", 1));
		// a field of blanks only, as a host fills an empty one
		assertEquals("", HexUtils.trimChars("    ", 1));
		assertEquals("", HexUtils.trimChars("\0\0", 1));
	}
}
