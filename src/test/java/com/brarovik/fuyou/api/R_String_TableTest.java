/*
 * Checks that findString takes the Chinese column under a traditional Chinese default locale and
 * the English one under a German locale, and returns an empty string for an unknown id. The
 * default locale is saved and put back after each test, so the global change does not reach other
 * tests.
 */
package com.brarovik.fuyou.api;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class R_String_TableTest {
	private final Locale saved = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(saved);
	}

	@Test
	public void findStringPicksTheColumnOfTheDefaultLanguage() {
		Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		assertEquals("金额:", R_String_Table.findString(4));
		// row 82 stands between 77 and 78 and is still found by its id
		assertEquals("正在读卡，请勿拔卡...", R_String_Table.findString(82));

		Locale.setDefault(Locale.GERMANY);
		assertEquals("Amount:", R_String_Table.findString(4));
		// the English says what the Chinese says: a domestic reconciliation that failed, the card a
		// transfer takes from
		assertEquals("cup reconciliation error", R_String_Table.findString(47));
		assertEquals("please swip or insert card OUT", R_String_Table.findString(193));
		// An id with no row, such as 9999, gives an empty string, not an exception.
		assertEquals("", R_String_Table.findString(9999));
	}
}
