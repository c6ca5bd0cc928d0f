/*
 * Checks how the DAOs store and find transaction records on a Robolectric SQLite database. Rows
 * put into trans_detail by SQL are read back through the two batch queries, a script result is
 * written and found again, and track data is cut from one byte array.
 */
package com.brarovik.fuyou.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The records that the terminal keeps, as its tables store and find them. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
	/**
	 * JUnit makes a new test instance for each method, so each test opens the helper over
	 * dao-test.db afresh.
	 */
	private final SQLiteDatabase db = new DatabaseOpenHelper(RuntimeEnvironment.getApplication(), "dao-test.db")
			.getWritableDatabase();

	@Test
	public void onlineBatchLeavesTheExcludedTypesOutInBothEntryModes() {
		// a keyed sale (entry mode 1, type 3) goes up with the sales' batch, not with the online one
		db.execSQL("insert into trans_detail(trace,entryMode,transType,offlineFlag,uploadBatchFlag) values(1,1,3,0,0),(2,1,1,0,0)");
		TransactionDao dao = new TransactionDao(db);
		TransactionDetail found = new TransactionDetail();
		// Only trace 2 is expected from the online query, and a second call with last argument 1
		// must find nothing. The sales query then gives trace 1.
		assertTrue(dao.queryOnlineTransBatch(found, -1, 0));
		assertEquals(2, found.getTrace());
		assertFalse(dao.queryOnlineTransBatch(found, -1, 1));
		assertTrue(dao.queryPosSaleBatch(found, -1, 0));
		assertEquals(1, found.getTrace());
	}

	@Test
	public void scriptResultKeepsItsUploadCount() {
		TransactionDetail record = new TransactionDetail();
		record.setScriptUploadFlag((byte) 0); // not yet uploaded
		record.setScriptUploadTimes((byte) 2);
		ScriptResultDao dao = new ScriptResultDao(db);
		dao.insertScriptResult(record);
		TransactionDetail read = new TransactionDetail();
		assertTrue(dao.findUnuploaded(read));
		assertEquals(2, read.getScriptUploadTimes());
	}

	@Test
	public void trackSlicesMayEndAtTheLastByte() {
		byte[] tracks = "6212340000000000029=3012101".getBytes();
		TransactionDetail record = new TransactionDetail();
		record.setTrack2Data(tracks, 0, tracks.length);
		// Offset 20 plus length 7 is 27, the whole array, so this slice ends exactly at the last
		// byte.
		record.setTrack3Data(tracks, 20, 7);
		assertEquals("6212340000000000029=3012101", record.getTrack2());
		assertEquals("3012101", record.getTrack3());
	}
}
