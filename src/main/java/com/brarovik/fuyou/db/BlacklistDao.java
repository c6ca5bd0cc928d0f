/*
 * Stores card-number prefixes in the blacklist table and checks a card number against them.
 * insertBin saves each prefix with its character count, so containsBin can compare exactly that
 * many leading characters.
 */
package com.brarovik.fuyou.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BlacklistDao {
	private SQLiteDatabase database = null;
	private Cursor cursor = null;
	
	public BlacklistDao(SQLiteDatabase database){
		this.database = database;
	}
	
	public void insertBin(String bin){
		database.execSQL("insert into blacklist(bin,length) values(?,?)", new Object[]{bin, bin.length()});
	}
	
	public boolean containsBin(String pan) {
		// Every row is read and matched here in code, stopping at the first hit. For example, a
		// stored prefix 123456 of length 6 matches card number 1234567890123.
		cursor = database.rawQuery("select _id, bin,length from blacklist", null);
		boolean matched = false;
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					String binTemp = "";
					while (cursor.moveToNext() && !matched) {
						binTemp = cursor.getString(1);
						int length = cursor.getInt(2);
						// a card number shorter than the BIN cannot match it
						if (pan.length() >= length && pan.substring(0, length).equals(binTemp)) {
							matched = true;
						}
					}
				}
			} finally {
				cursor.close();
			}
		}
		return matched;
	}
	
}
