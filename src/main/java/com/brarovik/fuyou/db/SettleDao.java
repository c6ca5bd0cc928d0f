/*
 * Stores and reads EmvParam records in the aid table of the SQLiteDatabase passed in. insert binds
 * 26 values in the order of the shared columns string, and getAll selects _id plus the same
 * columns and copies them back by index. count and clear work on the whole table. The class never
 * opens or closes the database.
 */
package com.brarovik.fuyou.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Data access for the aid table, one EmvParam per row. Columns and fields pair up by position.
 */
public class SettleDao {
	private SQLiteDatabase database = null;

	/**
	 * Shared by insert and getAll. Reordering or adding a column here means updating the 26
	 * placeholders, the bind array order and every getAll index. Each getAll index is one higher
	 * than the column's position here because _id comes first.
	 */
	private final String columns = "aid,appLabel,appPreferredName,appPriority,termFloorLimit,TACDefault,TACDenial,TACOnline,"
			+ "targetPercentage,thresholdValue,maxTargetPercentage,acquirerId,mcc,mid,appVersionNumber,posEntryMode,"
			+ "transReferCurrencyCode,transReferCurrencyExponent,defaultDDOL,defaultTDOL,supportOnlinePin,"
			+ "needCompleteMatching,contactlessLimit,contactlessFloorLimit,cvmLimit,ECTermTransLimit";

	public SettleDao(SQLiteDatabase database) {
		this.database = database;
	}

	public void insert(EmvParam param) {
		database.execSQL("insert into aid(" + columns + ") values(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?)",
				new Object[] { param.getAid(), param.getLabel(), param.getPreferredName(), param.getPriority(),
						param.getFloorLimit(), param.getTacDefault(), param.getTacDenial(), param.getTacOnline(),
						param.getTargetPercent(), param.getThresholdValue(), param.getMaxTargetPercent(),
						param.getAcquirerId(), param.getMerchantCategory(), param.getMerchantId(),
						param.getAppVersion(), param.getPosEntryMode(), param.getRefCurrencyCode(),
						param.getRefCurrencyExponent(), param.getDefaultDdol(), param.getTerminalRiskData(),
						param.getOnlinePinSupport(), param.getCompleteMatching(), param.getCtlsTransLimit(),
						param.getCtlsOfflineLimit(), param.getCtlsCvmLimit(), param.getCtlsEcLimit() });
	}

	public long count() {
		Cursor cursor = database.rawQuery("select count(*) from aid", null);
		// count(*) always yields exactly one row, so moveToFirst succeeds even on an empty table
		// and the result is 0.
		cursor.moveToFirst();
		long number = cursor.getLong(0);
		cursor.close();
		return number;
	}

	/**
	 * Null when the table is empty, like CapkDao.findAll.
	 */
	public EmvParam[] getAll() {
		EmvParam[] params = null;
		Cursor cursor = database.rawQuery("select _id," + columns + " from aid", null);
		if (cursor.getCount() > 0) {
			params = new EmvParam[cursor.getCount()];
			// The loop stops at the end of the cursor or when the array is full, whichever comes
			// first.
			for (int i = 0; cursor.moveToNext() && i < params.length; i++) {
				EmvParam p = params[i] = new EmvParam();
				p.setRecordId(cursor.getInt(0));
				p.setAid(cursor.getString(1));
				p.setLabel(cursor.getString(2));
				p.setPreferredName(cursor.getString(3));
				// Byte fields are read as short and cast, so a stored value above 127 wraps: 200
				// comes back as -56.
				p.setPriority((byte) cursor.getShort(4));
				p.setFloorLimit(cursor.getInt(5));
				p.setTacDefault(cursor.getString(6));
				p.setTacDenial(cursor.getString(7));
				p.setTacOnline(cursor.getString(8));
				p.setTargetPercent((byte) cursor.getShort(9));
				p.setThresholdValue(cursor.getInt(10));
				p.setMaxTargetPercent((byte) cursor.getShort(11));
				p.setAcquirerId(cursor.getString(12));
				p.setMerchantCategory(cursor.getString(13));
				p.setMerchantId(cursor.getString(14));
				p.setAppVersion(cursor.getString(15));
				p.setPosEntryMode((byte) cursor.getShort(16));
				p.setRefCurrencyCode(cursor.getString(17));
				p.setRefCurrencyExponent((byte) cursor.getShort(18));
				p.setDefaultDdol(cursor.getString(19));
				p.setTerminalRiskData(cursor.getString(20));
				p.setOnlinePinSupport((byte) cursor.getShort(21));
				p.setCompleteMatching((byte) cursor.getShort(22));
				p.setCtlsTransLimit(cursor.getInt(23));
				p.setCtlsOfflineLimit(cursor.getInt(24));
				p.setCtlsCvmLimit(cursor.getInt(25));
				p.setCtlsEcLimit(cursor.getInt(26));
			}
		}
		cursor.close();
		return params;
	}

	public void clear() {
		// Removes every row in one statement, after which count returns 0 and getAll returns null.
		database.execSQL("delete from aid");
	}
}
