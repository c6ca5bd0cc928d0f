/*
 * Saves TransactionDetail records to the script_result table, marks their upload flag, and reads
 * them back one row at a time. Each write runs inside its own database transaction. Reads share
 * one cursor field that lives between calls. query or findUnuploaded opens the cursor and fills
 * the record from the first row, next moves on, and close releases it. readRow reads by column
 * position, so the columns string, the insert argument list and readRow's indices must list the
 * same fields in the same order.
 */
package com.brarovik.fuyou.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ScriptResultDao {
    private SQLiteDatabase database = null;
    private Cursor cursor = null;
    /**
     * 28 column names. The insert binds one argument per name in this order, and readRow expects
     * them at cursor positions 1 to 28, right after _id.
     */
    private final String columns = "trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,transAmount,csn,scriptIccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,uploadSRFlag,uploadSRTimes,tid,mid,panIn";

    public ScriptResultDao(SQLiteDatabase db) {
        database = db;
    }

    public void insertScriptResult(TransactionDetail record) {
        String pan = record.getPan();
        // For type 40 with a non-empty panIn, the pan column stores panIn instead of the record's
        // pan.
        if (record.getType() == 40 && record.getPanIn().length() > 0) {
            pan = record.getPanIn();
        }
        // If execSQL throws, setTransactionSuccessful is skipped, so endTransaction in the finally
        // block rolls the insert back instead of committing it.
        database.beginTransaction();
        try {
            // Five groups of five placeholders plus three gives 28, one per name in columns.
            // Adding a column means adding a placeholder, an argument and a readRow line.
            String sql = "insert into script_result(" + columns + ") values(" +
                    "?,?,?,?,?, " +
                    "?,?,?,?,?, " +
                    "?,?,?,?,?, " +
                    "?,?,?,?,?, " +
                    "?,?,?,?,?, " +
                    "?,?,?" +
                    ")";
            // The argument order mirrors columns. The second slot takes the local pan chosen
            // above, not record.getPan().
            database.execSQL(sql, new Object[]{
                    record.getTrace(),
                    pan,
                    record.getPosEntryMode(),
                    record.getPinMode(),
                    record.getExpiryDate(),
                    record.getType(),
                    record.getTransYear(),
                    record.getTransDate(),
                    record.getTransTime(),
                    record.getAuthorizationCode(),
                    record.getRrn(),
                    record.getOperatorNo(),
                    record.getCardOrganization(),
                    record.getAcquirerCode(),
                    record.getTransAmount(),
                    record.getCsn(),
                    record.getScriptIccData(),
                    record.getOldTrace(),
                    record.getOldBatch(),
                    record.getOldTransDate(),
                    record.getOldRrn(),
                    record.getOldAuthCode(),
                    record.getOldTid(),
                    record.getScriptUploadFlag(),
                    record.getScriptUploadTimes(),
                    record.getTid(),
                    record.getMid(),
                    record.getPanIn()
            });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Changes every row whose trace matches, so two rows sharing a trace both get the new flag.
     */
    public void updateUploadFlag(int trace, byte flag) {
        database.beginTransaction();
        try {
            // Both values are bound as decimal strings, for example flag 1 and trace 57 become "1"
            // and "57".
            database.execSQL("update script_result set uploadSRFlag=? where trace=?", new String[]{String.valueOf(flag), String.valueOf(trace)});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Always returns true, because callers only invoke it after a successful move. It overwrites
     * every field it reads on the record passed in.
     */
    private boolean readRow(TransactionDetail record, boolean closeAfterRead) {
        // _id is looked up by name and goes into recordId; the fixed indices below assume _id is
        // first and then columns in order.
        record.setRecordId(cursor.getInt(cursor.getColumnIndex("_id")));
        record.setTrace(cursor.getInt(1));
        record.setPan(cursor.getString(2));
        // Small numeric columns are read as shorts and then cast to byte, which keeps only the low
        // 8 bits.
        record.setPosEntryMode((byte) cursor.getShort(3));
        record.setPinMode((byte) cursor.getShort(4));
        record.setExpiryDate(cursor.getString(5));
        record.setType(cursor.getInt(6));
        record.setTransYear(cursor.getString(7));
        record.setTransDate(cursor.getString(8));
        record.setTransTime(cursor.getString(9));
        record.setAuthorizationCode(cursor.getString(10));
        record.setRrn(cursor.getString(11));
        record.setOperatorNo(cursor.getString(12));
        record.setCardOrganization(cursor.getString(13));
        record.setAcquirerCode(cursor.getString(14));
        record.setTransAmount(cursor.getInt(15));
        record.setCsn((byte) cursor.getShort(16));
        record.setScriptIccData(cursor.getString(17));
        record.setOldTrace(cursor.getInt(18));
        record.setOldBatch(cursor.getInt(19));
        record.setOldTransDate(cursor.getString(20));
        record.setOldRrn(cursor.getString(21));
        record.setOldAuthCode(cursor.getString(22));
        record.setOldTid(cursor.getString(23));
        record.setScriptUploadFlag((byte) cursor.getShort(24));
        record.setScriptUploadTimes((byte) cursor.getShort(25));
        record.setTid(cursor.getString(26));
        record.setMid(cursor.getString(27));
        record.setPanIn(cursor.getString(28));
        if (closeAfterRead) {
            close();
        }
        return true;
    }

    public boolean findUnuploaded(TransactionDetail record) {
        // Rows with flag 0, oldest _id first. The first one is loaded here, and later ones come
        // from next.
        return query("select _id," + columns + " from script_result where uploadSRFlag=0 order by _id", record);
    }

    public int getCount() {
        // -1 means no cursor is open; 0 means a query ran but matched nothing.
        return cursor == null ? -1 : cursor.getCount();
    }

    public boolean query(String sql, TransactionDetail record) {
        // Closing first keeps at most one cursor open; a query replaces any earlier result set.
        close();
        cursor = database.rawQuery(sql, null);
        return moveCursor(record, 0);
    }

    /**
     * With no open cursor, getCount is -1, so this returns false and leaves the record unchanged.
     */
    public boolean next(TransactionDetail record) {
        return moveCursor(record, 1);
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    // Low bits pick the move (0 first, 1 next, 2 previous); bit 16 closes the cursor afterwards.
    private boolean moveCursor(TransactionDetail record, int mode) {
        // An empty result returns false without moving and leaves the cursor open, even when the
        // close bit is set.
        if (getCount() > 0) {
            // Example: mode 0x10001 sets closeAfterRead. The mask below then leaves 1, so the
            // cursor moves to the next row and closes after it is read.
            boolean closeAfterRead = (mode & 0x10000) == 65536;
            // Only the low four bits are kept. Values other than 0, 1 or 2 move nothing and fall
            // through to false.
            mode &= 0xf;
            boolean moved = false;
            if (mode == 0) {
                moved = cursor.moveToFirst();
            } else if (mode == 1) {
                moved = cursor.moveToNext();
            } else if (mode == 2) {
                moved = cursor.moveToPrevious();
            }
            if (moved) {
                return readRow(record, closeAfterRead);
            }
            // A failed move, such as stepping past the last row, still closes the cursor when the
            // close bit was given.
            if (closeAfterRead) {
                close();
            }
        }
        return false;
    }
}
