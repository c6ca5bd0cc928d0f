/*
 * Stores and reads transaction records in the trans_detail SQLite table, using a database handle
 * passed in at construction. Each write runs inside its own database transaction and binds values
 * by position against queryColumns or updateColumns. Those lists, the insert placeholders, both
 * parameter arrays and readRecord's column indexes must therefore stay in the same order. Reads
 * share one cursor field: a query method closes any earlier cursor, opens a new one and moves it
 * through moveAndRead, which fills the caller's TransactionDetail through readRecord. nextRecord
 * and previousRecord then step that same cursor, and closeCursor releases it, so only one result
 * set can be open at a time and nothing here synchronizes access to it.
 */
package com.brarovik.fuyou.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TransactionDao {
	/**
	 * Cursor movement modes for the low four bits of moveAndRead's flags; FROM_FIRST, FROM_NEXT,
	 * FROM_PREV and LOCATE_TO (3) must stay below 16 to fit the 0x000F mask.
	 */
	public static final int FROM_FIRST = 0;
	public static final int FROM_NEXT = 1;
	public static final int FROM_PREV = 2;
	/**
	 * Bit 0x10000, OR-ed onto a movement mode so the cursor is closed after one read or a failed
	 * move; for example AUTO_CLOSE | FROM_NEXT is 65537, and its low bits still give mode 1.
	 */
	public static final int AUTO_CLOSE = 65536;
	public static final int LOCATE_TO = 3;
	/**
	 * Card-organization filter codes for appendCardOrgFilter; they reuse the numbers 0 and 1 from
	 * the movement modes but are a separate set.
	 */
	public static final int CUP_ONLY = 1;
	public static final int NON_CUP = 0;

	private SQLiteDatabase database = null;
	/**
	 * The single result set used for browsing; null means no query is open, which getCursorCount
	 * reports as -1 and nextRecord and previousRecord answer with false.
	 */
	private Cursor cursor = null;

	/**
	 * The 86 stored columns, in the order insert binds them and readRecord reads them at indexes 1
	 * to 86, with every select putting _id first at index 0; adding or moving a column means
	 * changing this list, updateColumns, both parameter arrays and readRecord together.
	 */
	private final String queryColumns = "trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,"
			+ "cardOrganization,"
			+ "acquirerCode,acquirerID,issuerID,"
			+ "authType," 
			+ "authBankCode," 
			+ "transAmount,tipAmount," 
			+ // 金额
			"hostText1,hostText2,hostText3,IDType,IDNumber,cvn," 
			+ "mobileNumber,rsvNumber,installment,goodsCode,feePayType," 
			+ "firstTermAmount,fee,firstTermFee,perTermFee," 
			+ // 分期金额 手续费
			"bonusType,bonus,selfPayAmount," 
			+ // 积分消费
			"balance,csn,unpredictableNumber,tc," 
			+ "arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance," 
			+ "scriptResult,atc,iccData," 
			+ "oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID," 
			+ // 原交易信息
			"voidFlag,adjustFlag,offlineFlag,batchFlag," 
			+ "track2Data,track3Data," 
			+ // 二三磁
			"uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes," 
			+ // 上传相关
			"sign,cardHolderName," 
			+ // 交易签名
			"tid,mid,batchNumber,merchantName,termCap," 
			+ // 终端信息
			"productIdentity,settleDate,panIn," 
			+ "uploadRiskFlag,uploadBatchFlag," 
			+ "arpc,currencyCode,signMobile,hostTextPrintOpt";

	/**
	 * The same 86 columns in the same order as queryColumns, each written as an assignment
	 * placeholder, so update can reuse insert's value order.
	 */
	private final String updateColumns = "trace=?,pan=?,entryMode=?,pinMode=?,expiry=?,transType=?,transYear=?,transDate=?,transTime=?,authCode=?,rrn=?,oper=?,"
			+ "cardOrganization=?,"
			+ "acquirerCode=?,acquirerID=?,issuerID=?,"
			+ "authType=?,"	
			+ "authBankCode=?," 
			+ "transAmount=?,tipAmount=?,"
			+ // 金额
			"hostText1=?,hostText2=?,hostText3=?,IDType=?,IDNumber=?,cvn=?,"
			+ "mobileNumber=?,rsvNumber=?,installment=?,goodsCode=?,feePayType=?,"
			+ "firstTermAmount=?,fee=?,firstTermFee=?,perTermFee=?,"
			+ // 分期金额 手续费
			"bonusType=?,bonus=?,selfPayAmount=?,"
			+ // 积分消费
			"balance=?,csn=?,unpredictableNumber=?,tc=?,"
			+ "arqc=?,tvr=?,aid=?,tsi=?,appLabel=?,appName=?,aip=?,iad=?,ecBalance=?,"
			+ "scriptResult=?,atc=?,iccData=?,"
			+ "oldTrace=?,oldBatch=?,oldTransDate=?,oldRrn=?,oldAuthCode=?,oldTID=?,"
			+ // 原交易信息
			"voidFlag=?,adjustFlag=?,offlineFlag=?,batchFlag=?,"
			+ "track2Data=?,track3Data=?,"
			+ // 二三磁
			"uploadTransFlag=?,uploadSignFlag=?,uploadTransTimes=?,uploadSignTimes=?,"
			+ // 上传相关
			"sign=?,cardHolderName=?,"
			+ // 交易签名
			"tid=?,mid=?,batchNumber=?,merchantName=?,termCap=?,"
			+ // 终端信息
			"productIdentity=?,settleDate=?,panIn=?,"
			+ "uploadRiskFlag=?,uploadBatchFlag=?," 
			+ "arpc=?,currencyCode=?,signMobile=?,hostTextPrintOpt=?";

	public TransactionDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * _id is not among the inserted columns and nothing here reads it back, so this method does
	 * not set trans's record id.
	 */
	public void insert(TransactionDetail trans) {
		// If execSQL throws, setTransactionSuccessful is skipped and endTransaction in the finally
		// block rolls the insert back before the exception propagates; every other write method
		// here uses the same pattern.
		database.beginTransaction();
		try {
			// The placeholder groups add up to 25 + 20 + 20 + 20 + 1 = 86, one for each entry in
			// queryColumns.
			String sql = "insert into trans_detail(" + queryColumns + ") values("
					+ "?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, "
					+ "?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, "
					+ "?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, "
					+ "?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, "
					+ "?)";

			// The order must match queryColumns exactly; the names do not line up one to one,
			// since the sign column receives getImageBytes() and currencyCode receives
			// getTransCurrencyCode().
			Object[] params = new Object[] {trans.getTrace(), trans.getPan(), trans.getPosEntryMode(), trans.getPinMode(),
					trans.getExpiryDate(), trans.getType(), trans.getTransYear(), trans.getTransDate(), trans.getTransTime(),
					trans.getAuthorizationCode(), trans.getRrn(), trans.getOperatorNo(), trans.getCardOrganization(),
					trans.getAcquirerCode(), trans.getAcquirerId(), trans.getIssuerId(), trans.getAuthType(),
					trans.getAuthBankCode(), trans.getTransAmount(), trans.getTipAmount(), trans.getHostText1(),
					trans.getHostText2(), trans.getHostText3(), trans.getIdType(), trans.getIdNumber(),
					trans.getCvn(), trans.getMobileNumber(), trans.getRsvNumber(), trans.getInstallment(),
					trans.getGoodsCode(), trans.getFeePayType(), trans.getFirstTermAmount(), trans.getFee(), trans.getFirstTermFee(),
					trans.getPerTermFee(), trans.getBonusType(), trans.getBonus(), trans.getSelfPayAmount(),
					trans.getBalanceAmount(), trans.getCsn(), trans.getUnpredictableNumber(), trans.getTc(),
					trans.getArqc(), trans.getTvr(), trans.getAid(), trans.getTsi(), trans.getAppLabel(),
					trans.getAppName(), trans.getAip(), trans.getIad(), trans.getEcBalance(),
					trans.getScriptResult(), trans.getAtc(), trans.getIccData(), trans.getOldTrace(), trans.getOldBatch(),
					trans.getOldTransDate(), trans.getOldRrn(), trans.getOldAuthCode(), trans.getOldTid(),
					trans.getVoidFlag(), trans.getAdjustFlag(), trans.getOfflineFlag(), trans.getBatchFlag(),
					trans.getTrack2(), trans.getTrack3(), trans.getUploadTransFlag(), trans.getUploadSignFlag(),
					trans.getUploadTransTimes(), trans.getUploadSignTimes(), trans.getImageBytes(), trans.getCardHolderName(),
					trans.getTid(), trans.getMid(), trans.getBatchNumber(), trans.getMerchantName(),
					trans.getTermCap(), trans.getProductIdentity(), trans.getSettleDate(), trans.getPanIn(),
					trans.getUploadRiskFlag(), trans.getUploadBatchFlag(), trans.getArpc(), trans.getTransCurrencyCode(),
					trans.getSignMobile(), trans.getHostTextPrintOpt()};

			database.execSQL(sql, params);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Overwrites every stored column of the row whose _id equals trans.getRecordId(), so trans
	 * should carry an id set by readRecord; with an id that matches no row, nothing changes and no
	 * error is raised.
	 */
	public void update(TransactionDetail trans) {
		database.beginTransaction();
		try {
			String sql = "update trans_detail set " + updateColumns + " where _id=?";

			// Values bind in updateColumns order, and the final getRecordId() fills the "_id=?" in
			// the where clause. The array is one longer than insert's for that reason.
			Object[] params = new Object[] {trans.getTrace(), trans.getPan(), trans.getPosEntryMode(), trans.getPinMode(),
					trans.getExpiryDate(), trans.getType(), trans.getTransYear(), trans.getTransDate(), trans.getTransTime(),
					trans.getAuthorizationCode(), trans.getRrn(), trans.getOperatorNo(), trans.getCardOrganization(),
					trans.getAcquirerCode(), trans.getAcquirerId(), trans.getIssuerId(), trans.getAuthType(),
					trans.getAuthBankCode(), trans.getTransAmount(), trans.getTipAmount(), trans.getHostText1(),
					trans.getHostText2(), trans.getHostText3(), trans.getIdType(), trans.getIdNumber(),
					trans.getCvn(), trans.getMobileNumber(), trans.getRsvNumber(), trans.getInstallment(),
					trans.getGoodsCode(), trans.getFeePayType(), trans.getFirstTermAmount(), trans.getFee(), trans.getFirstTermFee(),
					trans.getPerTermFee(), trans.getBonusType(), trans.getBonus(), trans.getSelfPayAmount(),
					trans.getBalanceAmount(), trans.getCsn(), trans.getUnpredictableNumber(), trans.getTc(),
					trans.getArqc(), trans.getTvr(), trans.getAid(), trans.getTsi(), trans.getAppLabel(),
					trans.getAppName(), trans.getAip(), trans.getIad(), trans.getEcBalance(),
					trans.getScriptResult(), trans.getAtc(), trans.getIccData(), trans.getOldTrace(), trans.getOldBatch(),
					trans.getOldTransDate(), trans.getOldRrn(), trans.getOldAuthCode(), trans.getOldTid(),
					trans.getVoidFlag(), trans.getAdjustFlag(), trans.getOfflineFlag(), trans.getBatchFlag(),
					trans.getTrack2(), trans.getTrack3(), trans.getUploadTransFlag(), trans.getUploadSignFlag(),
					trans.getUploadTransTimes(), trans.getUploadSignTimes(), trans.getImageBytes(), trans.getCardHolderName(),
					trans.getTid(), trans.getMid(), trans.getBatchNumber(), trans.getMerchantName(),
					trans.getTermCap(), trans.getProductIdentity(), trans.getSettleDate(), trans.getPanIn(),
					trans.getUploadRiskFlag(), trans.getUploadBatchFlag(), trans.getArpc(), trans.getTransCurrencyCode(),
					trans.getSignMobile(), trans.getHostTextPrintOpt(), trans.getRecordId()};

			database.execSQL(sql, params);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Every row with this trace is marked voided.
	 */
	public void voidTrans(int trace) {
		// Only voidFlag changes and the row stays in the table; the typed branches of findTrans
		// are the only reads here that skip rows with voidFlag set.
		database.beginTransaction();
		try {
			String sql = "update trans_detail set voidFlag=1 where trace=?";

			String[] params = new String[] {String.valueOf(trace)};

			database.execSQL(sql, params);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * recordId is the row _id.
	 */
	public void setAdjustFlag(int recordId, int adjustFlag) {
		database.beginTransaction();
		try {
			String sql = "update trans_detail set adjustFlag=? where _id=?";

			// Values bind in statement order, so for recordId 42 and adjustFlag 1 the bound
			// strings are "1" for adjustFlag and then "42" for _id.
			String[] params = new String[] {String.valueOf(adjustFlag), String.valueOf(recordId)};

			database.execSQL(sql, params);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Keyed by trace rather than _id, so every row that shares trans.getTrace() gets the same
	 * signature bytes and uploadSignFlag.
	 */
	public void updateSign(TransactionDetail trans) {
		database.beginTransaction();
		try {
			String sql = "update trans_detail set uploadSignFlag=?,sign=? where trace=?";

			// getImageBytes() fills the sign column, the same source that insert and update use
			// for it.
			Object[] params = new Object[] {trans.getUploadSignFlag(), trans.getImageBytes(), trans.getTrace()};

			database.execSQL(sql, params);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Also keyed by trace, so signMobile changes on every row that has that trace.
	 */
	public void updateSignMobile(TransactionDetail trans) {
		database.beginTransaction();
		try {
			String sql = "update trans_detail set signMobile=? where trace=?";

			Object[] params = new Object[] {trans.getSignMobile(), trans.getTrace()};

			database.execSQL(sql, params);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Setting a new upload state also resets the counter uploadTransTimes to 0 in the same
	 * statement, so each state change starts its count afresh.
	 */
	public void updateUploadTransFlag(int recordId, byte flag) {
		database.beginTransaction();
		try {
			String sql = "update trans_detail set uploadTransTimes=0,uploadTransFlag=? where _id=?";

			// String.valueOf on a byte prints its signed value, so (byte) 200 binds as "-56".
			String[] params = new String[] {String.valueOf(flag), String.valueOf(recordId)};

			database.execSQL(sql, params);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Stores the count exactly as given rather than adding to it.
	 */
	public void updateUploadTransTimes(int recordId, byte times) {
		database.beginTransaction();
		try {
			String sql = "update trans_detail set uploadTransTimes=? where _id=?";

			String[] params = new String[] {String.valueOf(times), String.valueOf(recordId)};

			database.execSQL(sql, params);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Changes only uploadSignFlag and leaves uploadSignTimes alone, unlike the reset done in
	 * updateUploadTransFlag.
	 */
	public void updateUploadSignFlag(int recordId, byte flag) {
		database.beginTransaction();
		try {
			String sql = "update trans_detail set uploadSignFlag=? where _id=?";

			String[] params = new String[] {String.valueOf(flag), String.valueOf(recordId)};

			database.execSQL(sql, params);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Every batch query below returns only rows whose uploadBatchFlag is 0, so a nonzero value
	 * here drops the row from them.
	 */
	public void updateUploadBatchFlag(int recordId, byte flag) {
		database.beginTransaction();
		try {
			String sql = "update trans_detail set uploadBatchFlag=? where _id=?";

			String[] params = new String[] {String.valueOf(flag), String.valueOf(recordId)};

			database.execSQL(sql, params);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * A trace of zero or less returns the newest row instead.
	 * With type1 == -1 there is no type filter. With type1 >= 0 and type2 == -1 one type is
	 * required. Any other combination accepts either type. Both typed branches skip voided rows.
	 */
	public boolean findTrans(int trace, byte type1, byte type2, TransactionDetail trans) {
		// Any browse already open on the shared cursor ends here.
		closeCursor();
		if (trace <= 0) {
			// For example findTrans(0, ...) ignores both type arguments and hands off to
			// findLastTrans.
			return findLastTrans(trans);
		}

		if (type1 == -1) {
			cursor = database
					.rawQuery(
							"select _id,"
									+ queryColumns
									+ " from trans_detail where trace=?",
							new String[] {String.valueOf(trace)});
		} else if (type1 >= 0 && type2 == -1) {
			cursor = database
					.rawQuery(
							"select _id,"
									+ queryColumns
									+ " from trans_detail where trace=? and transType=? and voidFlag=0",
							new String[] {String.valueOf(trace),
									String.valueOf(type1)});
		} else {
			// This branch is also reached when type1 is below -1; a value such as -2 is then
			// matched literally as transType -2, alongside type2.
			cursor = database
					.rawQuery(
							"select _id,"
									+ queryColumns
									+ " from trans_detail where trace=? and (transType=? or transType=?) and voidFlag=0",
							new String[] {String.valueOf(trace),
									String.valueOf(type1), String.valueOf(type2)});
		}

		// A freshly opened cursor sits before its first row, so FROM_NEXT reads the first match;
		// AUTO_CLOSE then closes the cursor, so only one row comes back and a later nextRecord
		// returns false.
		return moveAndRead(trans, AUTO_CLOSE | FROM_NEXT, 0);
	}

	public boolean findLastTrans(TransactionDetail trans) {
		closeCursor();
		// Descending _id puts the highest id first, so FROM_FIRST reads that row; on an empty
		// table this returns false and leaves no cursor open.
		cursor = database.rawQuery("select _id," + queryColumns
				+ " from trans_detail order by _id desc", null);

		return moveAndRead(trans, AUTO_CLOSE | FROM_FIRST, 0);
	}

	public long countUnuploadedSigns(boolean countAll) {
		String sql = "select count(*) from trans_detail " +
				"where uploadSignFlag=0";
		// Flag 0 is always counted, and countAll also counts rows with flag 2. The same pair is
		// used by queryUnuploadedSigns.
		if (countAll) {
			sql += " or uploadSignFlag=2";
		}

		// Reuses the shared cursor field and nulls it afterwards, so a browse started with
		// queryRaw or a batch query can no longer be continued with nextRecord after this call.
		cursor = database.rawQuery(sql, null);
		// count(*) always yields one row, even on an empty table, so moveToFirst succeeds and the
		// result is 0 in that case.
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		closeCursor();
		return count;
	}

	/**
	 * Counts upload state 2, the same rows that queryUploadPending browses; countUploadFailed does
	 * the same for state 3 and queryUploadFailed.
	 */
	public long countUploadPending() {
		cursor = database.rawQuery("select count(*) from trans_detail " +
				"where uploadTransFlag=2", null);
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		closeCursor();
		return count;
	}

	public long countUploadFailed() {
		cursor = database.rawQuery("select count(*) from trans_detail " +
				"where uploadTransFlag=3", null);
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		closeCursor();
		return count;
	}

	/**
	 * Copies the current cursor row into trans by position, looking up only _id by name, so the
	 * cursor must sit on a row of a select that lists _id and then queryColumns in order.
	 */
	private boolean readRecord(TransactionDetail trans, boolean closeCursor) {
		// recordId carries the row _id, which update, setAdjustFlag and the upload-flag setters use
		// as their key.
		trans.setRecordId(cursor.getInt(cursor.getColumnIndex("_id")));
		trans.setTrace(cursor.getInt(1));
		trans.setPan(cursor.getString(2));
		// Small integer columns are read as short and cast to byte, which keeps the low eight
		// bits; a stored 152 comes back as 152 - 256 = -104.
		trans.setPosEntryMode((byte) cursor.getShort(3));
		trans.setPinMode((byte) cursor.getShort(4));
		trans.setExpiryDate(cursor.getString(5));
		trans.setType(cursor.getInt(6));
		trans.setTransYear(cursor.getString(7));
		trans.setTransDate(cursor.getString(8));
		trans.setTransTime(cursor.getString(9));
		trans.setAuthorizationCode(cursor.getString(10));
		trans.setRrn(cursor.getString(11));
		trans.setOperatorNo(cursor.getString(12));
		trans.setCardOrganization(cursor.getString(13));
		trans.setAcquirerCode(cursor.getString(14));
		trans.setAcquirerId(cursor.getString(15));
		trans.setIssuerId(cursor.getString(16));
		trans.setAuthType((byte) cursor.getShort(17));
		trans.setAuthBankCode(cursor.getString(18));
		trans.setTransAmount(cursor.getInt(19));
		trans.setTipAmount(cursor.getInt(20));
		trans.setHostText1(cursor.getString(21));
		trans.setHostText2(cursor.getString(22));
		trans.setHostText3(cursor.getString(23));
		trans.setIdType((byte) cursor.getShort(24));
		trans.setIdNumber(cursor.getString(25));
		trans.setCvn(cursor.getString(26));
		trans.setMobileNumber(cursor.getString(27));
		trans.setRsvNumber(cursor.getString(28));
		trans.setInstallment(cursor.getInt(29));
		trans.setGoodsCode(cursor.getString(30));
		trans.setFeePayType((byte) cursor.getShort(31));
		trans.setFirstTermAmount(cursor.getInt(32));
		trans.setFee(cursor.getInt(33));
		trans.setFirstTermFee(cursor.getInt(34));
		trans.setPerTermFee(cursor.getInt(35));
		trans.setBonusType((byte) cursor.getShort(36));
		trans.setBonus(cursor.getInt(37));
		trans.setSelfPayAmount(cursor.getInt(38));
		// balance is the one amount read as a long; the other amounts are read as int.
		trans.setBalanceAmount(cursor.getLong(39));
		trans.setCsn((byte) cursor.getShort(40));
		trans.setUnpredictableNumber(cursor.getString(41));
		trans.setTc(cursor.getString(42));
		trans.setArqc(cursor.getString(43));
		trans.setTvr(cursor.getString(44));
		trans.setAid(cursor.getString(45));
		trans.setTsi(cursor.getString(46));
		trans.setAppLabel(cursor.getString(47));
		trans.setAppName(cursor.getString(48));
		trans.setAip(cursor.getString(49));
		trans.setIad(cursor.getString(50));
		trans.setEcBalance(cursor.getInt(51));
		trans.setScriptResult(cursor.getString(52));
		trans.setAtc(cursor.getString(53));
		trans.setIccData(cursor.getString(54));
		trans.setOldTrace(cursor.getInt(55));
		trans.setOldBatch(cursor.getInt(56));
		trans.setOldTransDate(cursor.getString(57));
		trans.setOldRrn(cursor.getString(58));
		trans.setOldAuthCode(cursor.getString(59));
		trans.setOldTid(cursor.getString(60));
		trans.setVoidFlag((byte) cursor.getShort(61));
		trans.setAdjustFlag((byte) cursor.getShort(62));
		trans.setOfflineFlag((byte) cursor.getShort(63));
		trans.setBatchFlag((byte) cursor.getShort(64));
		trans.setTrack2(cursor.getString(65));
		trans.setTrack3(cursor.getString(66));
		trans.setUploadTransFlag((byte) cursor.getShort(67));
		trans.setUploadSignFlag((byte) cursor.getShort(68));
		trans.setUploadTransTimes((byte) cursor.getShort(69));
		trans.setUploadSignTimes((byte) cursor.getShort(70));
		// The sign column is read as a blob into setImage, the read-side counterpart of
		// getImageBytes.
		trans.setImage(cursor.getBlob(71));
		trans.setCardHolderName(cursor.getString(72));
		trans.setTid(cursor.getString(73));
		trans.setMid(cursor.getString(74));
		trans.setBatchNumber(cursor.getInt(75));
		trans.setMerchantName(cursor.getString(76));
		trans.setTermCap(cursor.getString(77));
		trans.setProductIdentity(cursor.getString(78));
		trans.setSettleDate(cursor.getString(79));
		trans.setPanIn(cursor.getString(80));
		trans.setUploadRiskFlag((byte) cursor.getShort(81));
		trans.setUploadBatchFlag((byte) cursor.getShort(82));
		trans.setArpc(cursor.getString(83));
		trans.setTransCurrencyCode(cursor.getString(84));
		trans.setSignMobile(cursor.getString(85));
		// Read as a long and narrowed to int, which keeps the low 32 bits.
		trans.setHostTextPrintOpt((int) cursor.getLong(86));

		// Only the AUTO_CLOSE lookups close here; browsing queries keep the cursor so nextRecord
		// can continue.
		if (closeCursor) {
			closeCursor();
		}
		// Always true; a false result comes only from moveAndRead when the move fails or the
		// cursor is empty.
		return true;
	}

	/**
	 * Opens a browse over all rows and reads the first; later rows come from nextRecord until it
	 * returns false.
	 */
	public boolean queryAllTrans(TransactionDetail trans, boolean descending) {
		return queryRaw("select _id," + queryColumns
				+ " from trans_detail order by _id" + (descending ? " desc" : ""), trans);
	}

	/**
	 * Offline rows not yet uploaded (uploadTransFlag 0) with entry mode 1 or 2;
	 * queryPendingContactless differs only in taking modes 5, 7 or 152.
	 */
	public boolean queryPendingOffline(TransactionDetail trans) {
		return queryRaw("select _id," + queryColumns
				+ " from trans_detail where offlineFlag=1 and (entryMode=1 or entryMode=2)"
				+ " and uploadTransFlag=0 order by _id", trans);
	}

	public boolean queryPendingContactless(TransactionDetail trans) {
		return queryRaw("select _id," + queryColumns
				+ " from trans_detail where offlineFlag=1 and (entryMode=5 or entryMode=7 or entryMode=152)"
				+ " and uploadTransFlag=0 order by _id", trans);
	}

	public boolean queryUnuploadedSignsExcept(TransactionDetail trans, int exceptTrace) {
		// Takes only sign state 0, unlike queryUnuploadedSigns, which also takes state 2; the
		// excluded trace is concatenated as a number, so exceptTrace 15 adds trace<>15.
		return queryRaw("select _id," + queryColumns
				+ " from trans_detail where uploadSignFlag=0 and trace<>"
				+ exceptTrace + " order by _id", trans);
	}

	public boolean queryUnuploadedSigns(TransactionDetail trans) {
		// Without parentheses the OR forms the whole where clause, and the order by applies to the
		// combined result.
		return queryRaw("select _id," + queryColumns
				+ " from trans_detail where " + "uploadSignFlag=0 or uploadSignFlag=2 "
				+ "order by _id", trans);
	}

	public boolean queryUploadPending(TransactionDetail trans) {
		return queryRaw("select _id," + queryColumns
				+ " from trans_detail where uploadTransFlag=2 order by _id", trans);
	}

	public boolean queryUploadFailed(TransactionDetail trans) {
		return queryRaw("select _id," + queryColumns
				+ " from trans_detail where uploadTransFlag=3 "
				+ " order by _id", trans);
	}

	public int getCursorCount() {
		// -1 tells "no open cursor" apart from an open but empty result, which gives 0.
		return cursor == null ? -1 : cursor.getCount();
	}

	/**
	 * FROM_FIRST is used without AUTO_CLOSE, so the cursor stays open after the first read; sql
	 * must select _id and then queryColumns in that order for readRecord.
	 */
	public boolean queryRaw(String sql, TransactionDetail trans) {
		closeCursor();
		cursor = database.rawQuery(sql, null);

		return moveAndRead(trans, FROM_FIRST, 0);
	}

	/**
	 * Past the last row moveToNext fails and false is returned, but the cursor stays open until
	 * closeCursor or the next query.
	 */
	public boolean nextRecord(TransactionDetail trans) {
		if (null == cursor) {
			return false;
		}

		return moveAndRead(trans, FROM_NEXT, 0);
	}

	/**
	 * At the first row moveToPrevious fails and false is returned, again without closing.
	 */
	public boolean previousRecord(TransactionDetail trans) {
		if (null == cursor) {
			return false;
		}

		return moveAndRead(trans, FROM_PREV, 0);
	}

	/**
	 * index is zero-based; a negative index or one at or beyond the row count makes moveToPosition
	 * fail, and false is returned while the new cursor stays open.
	 */
	public boolean queryRawAtPosition(String sql, TransactionDetail trans, int index) {
		closeCursor();
		cursor = database.rawQuery(sql, null);

		return moveAndRead(trans, LOCATE_TO, index);
	}

	/**
	 * A second call does nothing, because the field is nulled after closing.
	 */
	public void closeCursor() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	/**
	 * Returns true only when the move lands on a row and readRecord has filled trans. An empty
	 * result or missing cursor clears the field whatever the flags; a failed move closes it only
	 * under AUTO_CLOSE. For example findTrans passes 65537 on a one-row result: move mode 1,
	 * moveToNext reaches row 0, the row is read, and the cursor is closed.
	 */
	private boolean moveAndRead(TransactionDetail trans, int flags, int index) {
		if (getCursorCount() > 0) {
			boolean closeCursor = (flags & AUTO_CLOSE) == AUTO_CLOSE;
			// A mode with no branch below, such as 4, leaves res false, so nothing is read.
			int move = flags & 0x000F;

			boolean res = false;
			if (move == FROM_FIRST) {
				res = cursor.moveToFirst();
			} else if (move == FROM_NEXT) {
				res = cursor.moveToNext();
			} else if (move == FROM_PREV) {
				res = cursor.moveToPrevious();
			} else if (move == LOCATE_TO) {
				res = cursor.moveToPosition(index);
			}

			if (res) {
				return readRecord(trans, closeCursor);
			} else if (closeCursor) {
				closeCursor();
			}
		} else {
			closeCursor();
		}

		return false;
	}

	/**
	 * Appends an AND term, so sql must already have a where clause and no order by yet. With
	 * NON_CUP, rows whose cardOrganization is NULL are dropped too, since NULL <> 'CUP' is not
	 * true in SQL; any type other than 0 or 1 adds no filter.
	 */
	private String appendCardOrgFilter(String sql, int type) {
		switch (type) {
			case NON_CUP:
				sql += " and cardOrganization<>'CUP'";
				break;
			case CUP_ONLY:
				sql += " and cardOrganization='CUP'";
				break;
			default:
				break;
		}

		return sql;
	}

	/**
	 * Each call rebuilds and reruns the query and then positions at index, so a caller can walk
	 * the batch with index 0, 1, 2 and so on, or continue with nextRecord on the cursor left open.
	 */
	public boolean queryOfflinePosBatch(TransactionDetail trans, int type, int index) {
		String sql = "select _id," + queryColumns + " from trans_detail where offlineFlag=1"
				+ " and uploadBatchFlag=0 and (entryMode=1 or entryMode=2)";

		sql = appendCardOrgFilter(sql, type);

		sql += " order by _id";

		return queryRawAtPosition(sql, trans, index);
	}

	public boolean queryOfflineContactlessBatch(TransactionDetail trans, int type, int index) {
		String sql = "select _id," + queryColumns + " from trans_detail where offlineFlag=1"
				+ " and uploadBatchFlag=0 and (entryMode=5 or entryMode=7 or entryMode=152)";

		sql = appendCardOrgFilter(sql, type);

		sql += " order by _id";

		return queryRawAtPosition(sql, trans, index);
	}

	/**
	 * A row qualifies if its type is 13, 18 or 21 in any entry mode, or if its entry mode is 1 or
	 * 2 and its type is none of the eleven listed exclusions; both cases also need offlineFlag 0
	 * and uploadBatchFlag 0.
	 */
	public boolean queryOnlineTransBatch(TransactionDetail trans, int type, int index) {
		// the transType exclusions apply to both entry modes
		String sql = "select _id," + queryColumns + " from trans_detail where offlineFlag=0"
				+ " and uploadBatchFlag=0 "
				+ "and ("
				+ "   transType=13"
				+ " or transType=18"
				+ " or transType=21"
				+ " or "
				+ "( "
				+ "(entryMode=1 or entryMode=2)" + " and transType<>3"
				+ " and transType<>23"
				+ " and transType<>28"
				+ " and transType<>6"
				+ " and transType<>33"
				+ " and transType<>4"
				+ " and transType<>29"
				+ " and transType<>5"
				+ " and transType<>30"
				+ " and transType<>40"
				+ " and transType<>44"
				+ ")"
				+ ")";

		sql = appendCardOrgFilter(sql, type);

		sql += " order by _id";

		return queryRawAtPosition(sql, trans, index);
	}

	/**
	 * Entry mode 1 or 2 with type 3 or 23; unlike the offline and online batch queries, there is
	 * no offlineFlag condition.
	 */
	public boolean queryPosSaleBatch(TransactionDetail trans, int type, int index) {
		String sql = "select _id," + queryColumns + " from trans_detail "
				+ "where (entryMode=1 or entryMode=2)"
				+ " and uploadBatchFlag=0 "
				+ "and ("
				+ "transType=3"
				+ " or transType=23"
				+ ")";

		sql = appendCardOrgFilter(sql, type);

		sql += " order by _id";

		return queryRawAtPosition(sql, trans, index);
	}

	/**
	 * Same shape as queryPosSaleBatch, but with type 6 only.
	 */
	public boolean queryPosVoidBatch(TransactionDetail trans, int type, int index) {
		String sql = "select _id," + queryColumns + " from trans_detail "
				+ "where (entryMode=1 or entryMode=2)"
				+ " and uploadBatchFlag=0 "
				+ "and ("
				+ "transType=6"
				+ ")";

		sql = appendCardOrgFilter(sql, type);

		sql += " order by _id";

		return queryRawAtPosition(sql, trans, index);
	}

	/**
	 * Entry mode 5, 7 or 152 with type 3, 23, 48 or 36, again with no offlineFlag condition.
	 */
	public boolean queryNfcSaleBatch(TransactionDetail trans, int type, int index) {
		String sql = "select _id," + queryColumns + " from trans_detail "
				+ "where (entryMode=5 or entryMode=7 or entryMode=152)"
				+ " and uploadBatchFlag=0 "
				+ "and ("
				+ "transType=3"
				+ " or transType=23"
				+ " or transType=48"
				+ " or transType=36"
				+ ")";

		sql = appendCardOrgFilter(sql, type);

		sql += " order by _id";

		return queryRawAtPosition(sql, trans, index);
	}

	/**
	 * Same entry modes as queryNfcSaleBatch, with type 6 or 53.
	 */
	public boolean queryNfcVoidBatch(TransactionDetail trans, int type, int index) {
		String sql = "select _id," + queryColumns
				+ " from trans_detail where (entryMode=5 or entryMode=7 or entryMode=152)"
				+ " and uploadBatchFlag=0 "
				+ "and ("
				+ "transType=6"
				+ " or transType=53"
				+ ")";

		sql = appendCardOrgFilter(sql, type);

		sql += " order by _id";

		return queryRawAtPosition(sql, trans, index);
	}

	/**
	 * No card-organization filter; takes rows with uploadRiskFlag -1 and offlineFlag 0, entry mode
	 * 5 or 152 (not 7, unlike the other mode sets), and type 1, 17, 20, 4 or 37.
	 */
	public boolean queryRiskFlagged(TransactionDetail trans, int index) {
		String sql = "select _id," + queryColumns + " from trans_detail where offlineFlag=0"
				+ " and (entryMode=5 or entryMode=152)"
				+ " and uploadBatchFlag=0 "
				+ "and (transType=1"
				+ " or transType=17"
				+ " or transType=20"
				+ " or transType=4"
				+ " or transType=37"
				+ ")"
				+ " and uploadRiskFlag=-1 ";

		sql += "order by _id";

		return queryRawAtPosition(sql, trans, index);
	}

	/**
	 * Takes any row with uploadRiskFlag 0 or above that is not yet batch-uploaded, with no
	 * entry-mode or type condition, so it never overlaps the -1 rows of queryRiskFlagged.
	 */
	public boolean queryRiskRetry(TransactionDetail trans, int index) {
		String sql = "select _id," + queryColumns
				+ " from trans_detail where uploadRiskFlag>=0 "
				+ "and uploadBatchFlag=0 ";

		sql += "order by _id";

		return queryRawAtPosition(sql, trans, index);
	}
}
