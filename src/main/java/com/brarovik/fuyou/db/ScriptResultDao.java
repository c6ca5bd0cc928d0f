package com.brarovik.fuyou.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ScriptResultDao {
    private SQLiteDatabase database = null;
    private Cursor cursor = null;
    /**
     * Order matters: insertScriptResult binds its 28 values in this order, and readRow reads them
     * back by position 1 to 28, with _id at position 0.
     */
    private final String columns = "trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,transAmount,csn,scriptIccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,uploadSRFlag,uploadSRTimes,tid,mid,panIn";

    public ScriptResultDao(SQLiteDatabase db) {
        database = db;
    }

    public void insertScriptResult(TransactionDetail record) {
        String pan = record.getMessage();
        // For type 40 with a non-empty bank hint, the pan column stores the bank hint instead of
        // the message.
        if (record.getType() == 40 && record.getBankHint().length() > 0) {
            pan = record.getBankHint();
        }
        // If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back.
        database.beginTransaction();
        try {
            SQLiteDatabase db = database;
            // 28 placeholders (5 x 5 + 3), one for each name in columns, bound in the same order.
            String sql = "insert into script_result(" + columns + ") values(" +
                    "?,?,?,?,?, " +
                    "?,?,?,?,?, " +
                    "?,?,?,?,?, " +
                    "?,?,?,?,?, " +
                    "?,?,?,?,?, " +
                    "?,?,?" +
                    ")";
            db.execSQL(sql, new Object[]{
                    record.getResultCode(),
                    pan,
                    record.getFlag(),
                    record.getDelimiter(),
                    record.getHeader(),
                    record.getType(),
                    record.getMerchantId(),
                    record.getTerminalId(),
                    record.getOperatorId(),
                    record.getCardNo(),
                    record.getExpiry(),
                    record.getServiceCode(),
                    record.getCurrencyCode(),
                    record.getAmountText(),
                    record.getRetries(),
                    record.getPrintFlag(),
                    record.getPinBlockData(),
                    record.getSlot(),
                    record.getSlotCount(),
                    record.getBatchNo(),
                    record.getInvoiceNo(),
                    record.getInvoiceNoAlt(),
                    record.getOldRefAlt(),
                    record.getSettleFlag(),
                    record.getSettleCount(),
                    record.getTerminalSn(),
                    record.getCardSn(),
                    record.getBankHint()
            });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void updateUploadFlag(int trace, byte flag) {
        database.beginTransaction();
        try {
            SQLiteDatabase db = database;
            // Sets the flag on every row with this trace; if none match, nothing changes.
            db.execSQL("update script_result set uploadSRFlag=? where trace=?", new String[]{String.valueOf(flag), String.valueOf(trace)});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private boolean readRow(TransactionDetail record, boolean closeAfterRead) {
        // _id is looked up by name and goes into status; the fixed indices below assume _id is
        // first and then columns in order.
        record.setStatus(cursor.getInt(cursor.getColumnIndex("_id")));
        record.setResultCode(cursor.getInt(1));
        record.setMessage(cursor.getString(2));
        record.setFlag((byte) cursor.getShort(3));
        record.setDelimiter((byte) cursor.getShort(4));
        record.setHeader(cursor.getString(5));
        record.setType(cursor.getInt(6));
        record.setMerchantId(cursor.getString(7));
        record.setTerminalId(cursor.getString(8));
        record.setOperatorId(cursor.getString(9));
        record.setCardNo(cursor.getString(10));
        record.setExpiry(cursor.getString(11));
        record.setServiceCode(cursor.getString(12));
        record.setCurrencyCode(cursor.getString(13));
        record.setAmountText(cursor.getString(14));
        record.setRetries(cursor.getInt(15));
        record.setPrintFlag((byte) cursor.getShort(16));
        record.setPinBlockData(cursor.getString(17));
        record.setSlot(cursor.getInt(18));
        record.setSlotCount(cursor.getInt(19));
        record.setBatchNo(cursor.getString(20));
        record.setInvoiceNo(cursor.getString(21));
        record.setInvoiceNoAlt(cursor.getString(22));
        record.setOldRefAlt(cursor.getString(23));
        record.setSettleFlag((byte) cursor.getShort(24));
        record.setSettleCount((byte) cursor.getShort(25));
        record.setTerminalSn(cursor.getString(26));
        record.setCardSn(cursor.getString(27));
        record.setBankHint(cursor.getString(28));
        if (closeAfterRead) {
            close();
        }
        return true;
    }

    public boolean findUnuploaded(TransactionDetail record) {
        // Rows not yet uploaded, lowest _id first; call next for the rest and close when done.
        return query("select _id," + columns + " from script_result where uploadSRFlag=0 order by _id", record);
    }

    public int getCount() {
        // -1 means no cursor is held, distinct from 0 for an empty result.
        return cursor == null ? -1 : cursor.getCount();
    }

    /**
     * The sql must select _id followed by columns in this order, since readRow reads by position.
     * Replaces the current cursor and loads its first row into record; false when there are no
     * rows.
     */
    public boolean query(String sql, TransactionDetail record) {
        close();
        cursor = database.rawQuery(sql, null);
        return moveCursor(record, 0);
    }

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
        // With no cursor or no rows, nothing is read and the result is false.
        if (getCount() > 0) {
            boolean closeAfterRead = (mode & 0x10000) == 65536;
            // Only 0, 1 and 2 move the cursor; any other low nibble leaves moved false.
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
            if (closeAfterRead) {
                close();
            }
        }
        return false;
    }
}
