/*
 * Passes the context and file name fuyou_1.db to DatabaseOpenHelper.
 */
package com.brarovik.fuyou.db;

import android.content.Context;

public class Fuyou1DbHelper extends DatabaseOpenHelper{

	public Fuyou1DbHelper(Context context) {
		super(context, "fuyou_1.db");
	}
}
