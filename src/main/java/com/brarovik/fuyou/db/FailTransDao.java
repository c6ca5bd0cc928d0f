/*
 * Records transactions in the fail_trans table and reads them back one row at a time through a
 * cursor kept in a field. insertTrans and both update methods each run inside their own SQLite
 * transaction. Reading starts with queryUnuploaded or queryRaw, which open the shared cursor and
 * jump to a row. moveNext then steps forward, count reports the result size, and close releases
 * the cursor. Because the cursor is one field, a new query replaces the previous one, so each
 * object runs one read sequence at a time.
 */
package com.brarovik.fuyou.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FailTransDao {
	private SQLiteDatabase database = null;
	private Cursor cursor = null;
	/**
	 * This column list is shared by insert and select. In a select that puts _id first, the nth
	 * column here is cursor index n, which readRow depends on.
	 */
	private final String columns = "trace"        		// 交易流水号
							+ ",pan"           			// 卡号
							+ ",entryMode"         		// 输入方式 1.刷卡,2.手动输入,3.插入IC卡(接触),4.挥卡(非接触)
							+ ",pinMode"      			// PIN模式
							+ ",expiry"          		// 卡有效期
							+ ",transType"          	// 交易类型
							+ ",transYear"         		// 交易年份
							+ ",transDate"      		// 交易日期(MMDD)
							+ ",transTime"     			// 交易时间(hhmmss)
							+ ",authCode"        		// 授权码
							+ ",rrn"           			// 交易参考号
							+ ",oper"          			// 操作员号
							+ ",cardOrganization"     	// 发卡行标识码
							+ ",acquirerCode"         	// 收单行标识码
							+ ",transAmount"        	// 交易金额(分)
							+ ",csn"      				// IC卡序列号
							+ ",iccData"        		// ICC 55域数据
							+ ",oldTrace"     			// 原交易流水号
							+ ",oldBatch"        		// 原交易批次号
							+ ",oldTransDate"          	// 原日期
							+ ",oldRrn"         		// 原交易参考号
							+ ",oldAuthCode"      		// 原交易授权号
							+ ",oldTID"        			// 原交易TID
							+ ",uploadTransFlag"        // 交易上送标识  0：全部未上送，1:部分已上送，2:全部已上送
							+ ",uploadTransTimes"       // 交易上送次数
							+ ",tid"
							+ ",mid"
							+ ",uploadBatchFlag";      // 上送批次号标识 0:未上送，1：已上送
	
	public FailTransDao(SQLiteDatabase database){
		this.database = database;
	}
	
	public void insertTrans(TransactionDetail tran) {
		// endTransaction in finally rolls back unless setTransactionSuccessful was reached, so a
		// failed insert leaves no row.
		database.beginTransaction();
		try {
			// There are 28 placeholders, one per name in columns, and the values array fills them
			// in the same order.
			database.execSQL("insert into fail_trans("+columns+") values(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?)", 
					new Object[]{
					tran.getTrace(),
					tran.getPan(),
					tran.getPosEntryMode(),
					tran.getPinMode(),
					tran.getExpiryDate(),//5
					tran.getType(),
					tran.getTransYear(),
					tran.getTransDate(),
					tran.getTransTime(),
					tran.getAuthorizationCode(),
					tran.getRrn(),//11
					tran.getOperatorNo(),
					tran.getCardOrganization(),
					tran.getAcquirerCode(),
					tran.getTransAmount(),
					tran.getCsn(),
					tran.getIccData(),
					tran.getOldTrace(),
					tran.getOldBatch(),
					tran.getOldTransDate(),
					tran.getOldRrn(), 
					tran.getOldAuthCode(), 
					tran.getOldTid(), 
					tran.getUploadBatchFlag(),
					tran.getUploadTransTimes(),
					tran.getTid(),
					tran.getMid(),
					tran.getUploadBatchFlag()}); 
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Sets the retry counter on the row whose _id equals rowid; both values are bound as decimal
	 * text.
	 */
	public void updateUploadTimes(int rowid,byte times){
		database.beginTransaction();
		try {
			database.execSQL("update fail_trans set uploadTransTimes=? where _id=?", new String[]{String.valueOf(times),String.valueOf(rowid)});
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	public void updateUploadBatchFlag(int rowid, byte flag){
		database.beginTransaction();
		try {
			database.execSQL("update fail_trans set uploadBatchFlag=? where _id=?", new String[]{String.valueOf(flag),String.valueOf(rowid)});
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Copies the current cursor row into tran, reading _id by name and every other column by
	 * position. With autoclose the cursor is closed after the read. It always returns true, which
	 * seek passes on as success.
	 */
	private boolean readRow(TransactionDetail tran, boolean autoclose){
		tran.setRecordId(cursor.getInt(cursor.getColumnIndex("_id"))); 
		tran.setTrace(cursor.getInt(1));
		tran.setPan(cursor.getString(2));
		tran.setPosEntryMode((byte)cursor.getShort(3));
		tran.setPinMode((byte)cursor.getShort(4));
		tran.setExpiryDate(cursor.getString(5));
		tran.setType(cursor.getInt(6));
		tran.setTransYear(cursor.getString(7));
		tran.setTransDate(cursor.getString(8));
		tran.setTransTime(cursor.getString(9));
		tran.setAuthorizationCode(cursor.getString(10));
		tran.setRrn(cursor.getString(11));
		tran.setOperatorNo(cursor.getString(12));
		tran.setCardOrganization(cursor.getString(13));
		tran.setAcquirerCode(cursor.getString(14));
		tran.setTransAmount(cursor.getInt(15));
		tran.setCsn((byte)cursor.getShort(16));
		tran.setIccData(cursor.getString(17));
		tran.setOldTrace(cursor.getInt(18));
		tran.setOldBatch(cursor.getInt(19));
		tran.setOldTransDate(cursor.getString(20));
		tran.setOldRrn(cursor.getString(21));
		tran.setOldAuthCode(cursor.getString(22));
		tran.setOldTid(cursor.getString(23));
		tran.setUploadBatchFlag((byte)cursor.getShort(24));
		tran.setUploadTransTimes((byte)cursor.getShort(25));
		tran.setTid(cursor.getString(26));
		tran.setMid(cursor.getString(27));
		tran.setUploadBatchFlag((byte)cursor.getShort(28));
		if(autoclose){
			cursor.close();
		}
		return true;
	}
	
	/**
	 * 查询未上送的交易
	 * @param tran
	 * @param position 移动到的行, 从0开始
	 * @return
	 */
	public boolean queryUnuploaded(TransactionDetail tran, int position){
		// Returns only rows with uploadBatchFlag 0, oldest _id first, so position 0 is the
		// earliest unsent row.
		String sql = "select _id,"+columns+" from fail_trans where uploadBatchFlag = 0 order by _id";
		return queryRaw(sql, tran, position);
	}
	
	/**
	 * Returns -1 before any query or after close(); otherwise the row count of the last query.
	 */
	public int count(){
		return cursor == null ? -1 : cursor.getCount();
	}
	
	/**
	 * 移动到记录
	 * @param tran
	 * @param mode
	 * 	低4位:
	 * 	0:移动到最前面的记录
	 * 	1:移动到下一条记录
	 * 	2:移动到上一条记录
	 * 	3:移动到指定行
	 * 	0x10000 <- 自动关闭cursor
	 * @param offset
	 * 	方式3时移动到的行, 从0开始
	 * @return
	 */
	private boolean seek(TransactionDetail tran, int mode, int offset){
		// An empty or absent result returns false and leaves tran untouched. A direction outside 0
		// to 3 leaves moved false.
		if(count() > 0){
			boolean autoclose = ((mode & 0x10000) == 0x10000);
			int direction = mode & 0xf;
			
			boolean moved = false;
			if(direction == 0){
				moved = cursor.moveToFirst();
			}else if(direction == 1){
				moved = cursor.moveToNext();
			}else if(direction == 2){
				moved = cursor.moveToPrevious();
			}else if(direction == 3){
				moved = cursor.moveToPosition(offset);
			}
			if(moved){
				return readRow(tran, autoclose);
			}else{
				// After a failed move with autoclose, close() also clears the field, so count then
				// returns -1.
				if(autoclose){
					close();
				}
				return false;
			}
		}
		return false;
	}
		
	/**
	 * 移动到下一条数据
	 * @param tran
	 * @return
	 */
	public boolean moveNext(TransactionDetail tran){
		// Steps one row forward without closing. After queryUnuploaded(tran, 0), repeated calls
		// read rows 1, 2 and onward until one returns false at the end.
		return seek(tran, 1, 0);
	}
	
	/**
	 * 使用自定义的sql查询, 并移动到指定行
	 * @param sql
	 * @param tran
	 * @param position 移动到的行, 从0开始
	 * @return
	 */
	public boolean queryRaw(String sql, TransactionDetail tran, int position){
		// The sql must select _id followed by the columns in the order of the columns string,
		// because readRow reads by position.
		cursor = database.rawQuery(sql, null);
		return seek(tran, 3, position);
	}
	
	/**
	 * 关闭游标
	 */
	public void close(){
		// Clearing the field makes count return -1 and seek return false until a new query runs.
		if(cursor != null){
			cursor.close();
			cursor = null;
		}
	}
}
