/*
 * Creates and manages the app's SQLite database of operators, transaction detail records, script
 * results, failed transactions, CAPK and AID parameters and a card BIN blacklist. One array of
 * table names, each followed by its create statement, drives both full creation in onCreate and
 * single-table creation in createTable, so a new table needs its name and statement added to that
 * array as an adjacent pair. dropTable, createTable and clearTable work on a database the caller
 * has already opened, and calling dropTable then createTable rebuilds one table empty.
 */
package com.brarovik.fuyou.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	protected static final String DATABASE_NAME = "fuyou.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file to decide
	 * whether to call onCreate or onUpgrade.
	 */
	protected static final int DATABASE_VERSION = 1;

	/**
	 * These names must match the entries in pairs exactly, since createTable uses case-sensitive
	 * equals to find a table's statement.
	 */
	public static final String TABLE_OPERATOR = "operator";
	public static final String TABLE_TRANS_DETAIL = "trans_detail";
	public static final String TABLE_SCRIPT_RESULT = "script_result";
	public static final String TABLE_FAIL_TRANS = "fail_trans";
	public static final String TABLE_CAPK = "capk";
	public static final String TABLE_AID = "aid";
	public static final String TABLE_BLACKLIST = "blacklist";

	public static final String CREATE_OPERATOR_SQL = "create table if not exists operator ( _id integer primary key autoincrement, operId char(2), password varchar(4));";
	public static final String CREATE_TRANS_DETAIL_SQL = "Create table if not exists trans_detail ( _id integer primary key autoincrement, trace integer, pan varchar(19), entryMode char(1), pinMode char(1), expiry char(4), transType integer, transYear char(4), transDate char(4), transTime char(6), authCode char(6), rrn char(12), oper char(2), cardOrganization char(3), acquirerCode char(11), acquirerID char(11), issuerID char(11), authType char(1), authBankCode char(11), transAmount integer, tipAmount integer, hostText1 char(20), hostText2 char(20), hostText3 char(20), IDType char(1), IDNumber char(6), cvn char(3), mobileNumber char(11), rsvNumber char(6), installment integer, goodsCode varchar(30), feePayType char(1), firstTermAmount integer, fee integer, firstTermFee integer, perTermFee integer, bonusType char(1), bonus integer, selfPayAmount integer, balance long, csn char(1), unpredictableNumber char(8), tc char(16), arqc char(16), tvr char(10), aid varchar(16), tsi char(4), appLabel varchar(16), appName varchar(16), aip char(4), iad char(64), ecBalance integer, scriptResult varchar(255), atc char(4), iccData varchar(255), oldTrace integer, oldBatch integer, oldTransDate char(4), oldRrn char(12), oldAuthCode char(6), oldTID char(8), voidFlag char(1), adjustFlag char(1), offlineFlag char(1), batchFlag char(1), track2Data varchar(37), track3Data varchar(104), uploadTransFlag char(1), uploadSignFlag char(1), uploadTransTimes char(1), uploadSignTimes char(1), sign blob, cardHolderName varchar(30), tid char(8), mid char(15), batchNumber integer, merchantName varchar(30), termCap char(6), productIdentity char(16), settleDate char(4), panIn varchar(19), uploadRiskFlag char(1), uploadBatchFlag char(1), arpc char(16), currencyCode char(3), signMobile char(11), hostTextPrintOpt integer);";
	public static final String CREATE_SCRIPT_RESULT_SQL = "Create table if not exists script_result ( _id integer primary key autoincrement, trace integer, pan varchar(19), entryMode char(1), pinMode char(1), expiry char(4), transType integer, transYear char(4), transDate char(4), transTime char(6), authCode char(6), rrn char(12), oper char(2), cardOrganization char(3), acquirerCode char(11), transAmount integer, csn char(1), scriptIccData varchar(255), oldTrace integer, oldBatch integer, oldTransDate char(4), oldRrn char(12), oldAuthCode char(6), oldTID char(8), uploadSRFlag char(1), uploadSRTimes char(1), tid char(8), mid char(15), panIn varchar(19));";
	public static final String CREATE_FAIL_TRANS_SQL = "Create table if not exists fail_trans ( _id integer primary key autoincrement, trace integer, pan varchar(19), entryMode char(1), pinMode char(1), expiry char(4), transType integer, transYear char(4), transDate char(4), transTime char(6), authCode char(6), rrn char(12), oper char(2), cardOrganization char(3), acquirerCode char(11), transAmount integer, csn char(1), iccData varchar(255), oldTrace integer, oldBatch integer, oldTransDate char(4), oldRrn char(12), oldAuthCode char(6), oldTID char(8), uploadTransFlag char(1), uploadTransTimes char(1), tid char(8), mid char(15), uploadBatchFlag char(1));";
	public static final String CREATE_CAPK_SQL = "Create table if not exists capk ( _id integer primary key autoincrement, rid char(10), capki char(2), hashIndex char(1), arithIndex char(1), modul varchar(496), exponent varchar(6), checkSum char(40), expiry char(8));";
	public static final String CREATE_AID_SQL = "Create table if not exists aid ( _id integer primary key autoincrement, aid varchar(16), appLabel varchar(16), appPreferredName varchar(16), appPriority char(1), termFloorLimit integer, TACDefault char(10), TACDenial char(10), TACOnline char(10), targetPercentage integer, thresholdValue integer, maxTargetPercentage integer, acquirerId varchar(6), mcc char(4), mid varchar(15), appVersionNumber char(4), posEntryMode char(1), transReferCurrencyCode char(3), transReferCurrencyExponent char(1), defaultDDOL varchar(256), defaultTDOL varchar(256), supportOnlinePin char(1), needCompleteMatching char(1), contactlessLimit integer, contactlessFloorLimit integer, cvmLimit integer, ECTermTransLimit integer );";
	public static final String CREATE_BLACK_LIST_SQL = "create table if not exists blacklist ( _id integer primary key autoincrement, bin vchar(19), length integer);";

	// Each table name is followed by its create statement
	private static String[] pairs = { TABLE_OPERATOR, CREATE_OPERATOR_SQL,
			TABLE_AID, CREATE_AID_SQL, TABLE_CAPK, CREATE_CAPK_SQL,
			TABLE_TRANS_DETAIL, CREATE_TRANS_DETAIL_SQL, TABLE_SCRIPT_RESULT,
			CREATE_SCRIPT_RESULT_SQL, TABLE_FAIL_TRANS, CREATE_FAIL_TRANS_SQL,
			TABLE_BLACKLIST, CREATE_BLACK_LIST_SQL };

	/**
	 * Opens the default fuyou.db file.
	 */
	public DatabaseOpenHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.e("DatabaseOpenHelper_", "name:" + DATABASE_NAME);
	}

	/**
	 * Uses a caller-chosen file name but the same schema and version, so each named file gets its
	 * own copy of all seven tables.
	 */
	public DatabaseOpenHelper(final Context context, final String name) {
		super(context, name, null, DATABASE_VERSION);
		Log.e("DatabaseOpenHelper", "name:" + name);
	}

	/**
	 * IF EXISTS means dropping a table that was never created does not throw.
	 */
	public void dropTable(final SQLiteDatabase db, final String tablename) {
		db.execSQL("DROP TABLE IF EXISTS " + tablename);
	}

	/**
	 * Runs the create statement for one named table. A null database or name, or a name not in
	 * pairs, does nothing.
	 */
	public void createTable(final SQLiteDatabase db, final String tablename) {
		if (null == db || null == tablename)
			return;

		// Clearing the lowest bit rounds the length down to an even number, so a trailing name
		// with no statement after it is never read; with the current 14 entries the length stays
		// 14.
		final int length = pairs.length & 0xFFFFFFFE;
		// Step over name/statement pairs; i points at the statement after the match
		for (int i = 0; i < length; i++) {
			// Together with the loop's own increment, i advances by two per pass and visits only
			// the name slots 0, 2, 4 and so on. For example, "capk" sits at index 4, so after this
			// read i is 5 and pairs[5] holds its create statement.
			final String key = pairs[i++];
			if (key.equals(tablename)) {
				db.execSQL(pairs[i]);
				// Stops after the first match, so a duplicated name would only ever run its first
				// statement.
				break;
			}
		}

	}

	/**
	 * The where clause "1" is true for every row, so all rows are deleted while the table and its
	 * autoincrement _id column remain.
	 */
	public void clearTable(SQLiteDatabase db, String tablename) {
		db.delete(tablename, "1", null);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Uses the same even rounding as createTable. The loop then runs every odd-index statement
		// in array order, which creates all seven tables. Because each statement uses "if not
		// exists", running it against existing tables leaves them and their data untouched.
		final int length = pairs.length & 0xFFFFFFFE;
		for (int i = 1; i < length; i += 2)
			db.execSQL(pairs[i]);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {

	}
}
