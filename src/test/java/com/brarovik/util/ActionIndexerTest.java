/*
 * Checks ActionIndexer's lookups on small int arrays.
 */
package com.brarovik.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActionIndexerTest {

	@Test
	public void indexOfWithStrideMatchesOnlyTheKeyColumn() {
		int[] rows = { 4180, 3, 3, 4190 };
		// With stride 2 only indexes 0 and 2 are keys. The 3 at index 1 is passed over, and 4190
		// at index 3 is never matched.
		assertEquals(2, ActionIndexer.indexOf(3, 2, rows));
		assertEquals(-1, ActionIndexer.indexOf(4190, 2, rows));
		assertEquals(3, ActionIndexer.indexOf(4190, rows));
	}

	@Test
	public void findSearchesFromAfterThePosition() {
		int[] codes = { 7, 12, 7, 13, 7 };
		assertEquals(2, ActionIndexer.find(7, 1, codes, 0));
		assertEquals(0, ActionIndexer.find(7, 1, codes, -1));
		// Searching backward from 4 starts at 3, so the 7 at index 2 comes first.
		assertEquals(2, ActionIndexer.find(7, -1, codes, 4));
		assertEquals(-1, ActionIndexer.find(12, 1, codes, 1));
	}
}
