/*
 * Immutable: the three fields are final and set only by the constructor, so a bean never changes
 * once built.
 */
package com.brarovik.fuyou.api;

/**
 * One row of R_String_Table: a string id with its Chinese and English text.
 */
public class R_String_Bean {
	private final int stringindex;
	private final String chString;
	private final String enString;

	public R_String_Bean(int stringindex, String chString, String enString) {
		this.stringindex = stringindex;
		this.chString = chString;
		this.enString = enString;
	}

	public int getStringindex() {
		return stringindex;
	}

	public String getChString() {
		return chString;
	}

	public String getEnString() {
		return enString;
	}
}
