/*
 * Passes the context and file name fuyou_0.db to DatabaseOpenHelper.
 */
package com.brarovik.fuyou.db;

import android.content.Context;

public class Fuyou0DbHelper extends DatabaseOpenHelper{

	public Fuyou0DbHelper(Context context) {
		super(context, "fuyou_0.db");
	}
}
