/*
 * Static helpers for linear search in int tables and for filling and copying byte arrays. A search
 * covers either every entry or only the first column of rows of a fixed width. Out-of-range
 * lengths and offsets fail inside Arrays.fill and System.arraycopy.
 */
package com.brarovik.util;

import java.util.Arrays;

/**
 * Lookups in int tables of codes and rows, and byte array filling and copying.
 */
public class ActionIndexer {

	/**
	 * With stride 1 every entry is checked, so the result is the plain position.
	 */
	public static int indexOf(int value, int[] table) {
		return indexOf(value, 1, table);
	}

	/**
	 * The position of value among the entries 0, stride, 2 * stride, ... of table (the first
	 * column of rows stride long), or -1.
	 */
	public static int indexOf(int value, int stride, int[] table) {
		// The result is the flat index i, not the row number; for example with stride 3 a match in
		// row 2 returns 6.
		for (int i = 0; i < table.length; i += stride) {
			if (table[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The next position of value after from; direction 1 searches towards the end of table, -1
	 * towards its start. Returns -1 when there is none.
	 */
	public static int find(int value, int direction, int[] table, int from) {
		// The search starts one step past from, so from itself is never matched; from -1 with
		// direction 1 searches the whole table.
		for (int i = from + direction; i >= 0 && i < table.length; i += direction) {
			if (table[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public static void fill(byte value, byte[] data) {
		fill(value, data, data.length);
	}

	public static void fill(byte value, byte[] data, int length) {
		// Only the first length bytes change; the rest of data keeps its values.
		Arrays.fill(data, 0, length, value);
	}

	public static void appendBytes(byte[] dst, int offset, byte[] src) {
		writeBytes(dst, offset, src, src.length);
	}

	public static void writeBytes(byte[] dst, int offset, byte[] src, int length) {
		System.arraycopy(src, 0, dst, offset, length);
	}
}
