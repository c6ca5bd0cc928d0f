/*
 * Holds the terminal's process-wide state in one instance, which getInstance returns: the active
 * configuration, batch statistics, database and DAOs, plus the transaction record in progress and
 * many request and progress flags. The two-argument constructor builds three parallel storage
 * sets: the default one and two more, each with its own preference files and database helper.
 * switchMerchant then points the active fields at one of these sets, reloads the devices and
 * clears per-transaction state. During a transaction, callers set the type and state. finishTrans,
 * completeOnlineTrans and processTransFlags then advance the trace number, write or delete the
 * reversal file, save records and batch totals, and raise follow-up flags such as needLogon or
 * needUpload. buildTransInfo and buildSettleInfo copy the current record or batch into API result
 * objects.
 */
package com.brarovik.fuyou.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.fuyou.api.CupApi;
import com.brarovik.fuyou.api.R_String_Table;
import com.brarovik.fuyou.api.SettleInfo;
import com.brarovik.fuyou.api.StringContant;
import com.brarovik.fuyou.api.TransInfo;
import com.brarovik.fuyou.business.TransactionType;
import com.brarovik.fuyou.business.TransactionTypes;
import com.brarovik.fuyou.config.BatchStats;
import com.brarovik.fuyou.config.SwitchStore;
import com.brarovik.fuyou.controller.Controller;
import com.brarovik.fuyou.controller.ControllerProtocol;
import com.brarovik.fuyou.db.BlacklistDao;
import com.brarovik.fuyou.db.CapkDao;
import com.brarovik.fuyou.db.CapkInfo;
import com.brarovik.fuyou.db.DatabaseOpenHelper;
import com.brarovik.fuyou.db.EmvParam;
import com.brarovik.fuyou.db.FailTransDao;
import com.brarovik.fuyou.db.Fuyou0DbHelper;
import com.brarovik.fuyou.db.Fuyou1DbHelper;
import com.brarovik.fuyou.db.Operator;
import com.brarovik.fuyou.db.OperatorDao;
import com.brarovik.fuyou.db.ScriptResultDao;
import com.brarovik.fuyou.db.SettleDao;
import com.brarovik.fuyou.db.TransactionDao;
import com.brarovik.fuyou.db.TransactionRecord;
import com.brarovik.fuyou.iso8583.ResponseCode;
import com.brarovik.fuyou.iso8583.ResponseCodes;
import com.brarovik.fuyou.storage.ReversalStore;
import com.brarovik.fuyou.service.EMVFunction;
import com.brarovik.fuyou.service.LEDControl;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.HexUtils;
import com.brarovik.util.SyncNotifier;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Other classes read and write most fields directly. No method here sets a need* flag back to
 * false, not even resetState, so once raised these flags stay raised within this class.
 */
public class PosApplication extends Application implements ControllerProtocol, ByteConstants {
	private final String TAG = PosApplication.class.getSimpleName();
	/**
	 * Set only by the two-argument constructor, so getInstance returns null until that constructor
	 * has run.
	 */
	private static PosApplication instance;
	public String packagePath = null;
	/**
	 * Stays -1 until switchMerchant runs. switchMerchant stores whatever index it is given, and
	 * any value other than 0 or 1 selects the default set.
	 */
	public int merchantIndex = -1;

	private Context context;

	public boolean inited = false;
	private int transType = -1;
	private TransactionType transTypeInfo;
	/**
	 * resetState sets this to 3. isResponseAccepted, isVoidPending, isPartialAmountAllowed and
	 * finishTrans each branch on this value.
	 */
	private byte state;
	private int errorCode;
	private String operatorId = "";
	private SharedPreferences prefs;
	private SharedPreferences prefs0;
	private SharedPreferences prefs1;
	private SharedPreferences prefs2;
	/**
	 * The active pair of batch slots, indexed by config int 1. switchMerchant repoints its two
	 * slots and keeps the array object itself; suffix 0 holds the default pair, 1 the pair for
	 * merchant index 0, and 2 the pair for merchant index 1.
	 */
	private BatchStats[] batchInfos = new BatchStats[2];
	private BatchStats[] batchInfos0 = new BatchStats[2];
	private BatchStats[] batchInfos1 = new BatchStats[2];
	private BatchStats[] batchInfos2 = new BatchStats[2];
	/**
	 * Suffix 0 is the default set. Suffix 1 is built by loadMerchant0Data and selected by index 0,
	 * and suffix 2 is built by loadMerchant1Data and selected by index 1. The unsuffixed field is
	 * the one in use.
	 */
	public DatabaseOpenHelper dbHelper = null;
	public DatabaseOpenHelper dbHelper0 = null;
	public DatabaseOpenHelper dbHelper1 = null;
	public DatabaseOpenHelper dbHelper2 = null;
	public SQLiteDatabase db = null;
	public SQLiteDatabase db0 = null;
	public SQLiteDatabase db1 = null;
	public SQLiteDatabase db2 = null;
	/**
	 * A successful checkOperatorPassword clears this.
	 */
	public boolean locked = false;
	public String cardNumber = "";
	private Calendar calendar;
	public List operators;
	public TransactionRecord currentTrans;
	/**
	 * backupTransType and restoreTransType swap this with currentTrans, so the two objects trade
	 * roles rather than being copied.
	 */
	private TransactionRecord backupTrans;
	/**
	 * -1 means no backup is held. swapTrans uses this to decide whether to swap.
	 */
	private int savedTransType;
	public SwitchStore config;
	public TransactionDao transDao;
	public ScriptResultDao scriptResultDao;
	public FailTransDao failTransDao;
	public OperatorDao operatorDao;
	public String filesPath;
	public boolean needInit;
	public int receiptCopy;
	public int pendingCode;
	public boolean needUpload = false;
	public boolean needSettle = false;
	public boolean needLogon = false;
	public boolean needClear = false;
	public boolean needPinCheck = false;
	public boolean needKeyUpdate = false;
	public boolean needBatchUpload = false;
	public boolean needTrace = false;

	public byte inputMode = 0;
	public boolean cancelled = false;
	public int year, month, day;
	public int hour, minute, second;
	public String selectedOperId = "";
	public String selectedPassword = "";
	public String masterKey = "";
	public String encryptedMasterKey = "";
	public byte[] pinKey1 = new byte[16];
	public byte[] pinKeyCheck1 = new byte[4];
	public byte[] pinKey2 = new byte[16];
	public byte[] pinKeyCheck2 = new byte[4];
	public byte[] pinKey3 = new byte[16];
	public byte[] pinKeyCheck3 = new byte[4];
	public byte statusFlag = 0x00;
	public LEDControl led;
	public CapkInfo capkInfo = new CapkInfo();
	public EmvParam emvParam = new EmvParam();
	public SettleDao aidDao;
	public CapkDao capkDao;
	public BlacklistDao blacklistDao;
	public int pendingIndex = 0;
	public byte[] buffer = new byte[300];
	public boolean scriptBuffer = false;
	public boolean scriptReady = false;
	public boolean offline;
	public byte lastFlag = 0x00;
	public boolean reversalFlag = false;
	public byte reversalMode = 0x00;
	public boolean batchFlagA;
	public boolean panConfirmed;
	public byte aidlState = 0x00;
	public boolean uploadDone = false;
	public boolean builtinPinpad = false;
	public boolean noPrintReceipt = false;
	public boolean trackDone = false;
	public boolean emvDone = false;
	public int retryCount = 0;
	public String lastTrace;
	public int lastBatch;
	public int lastType;
	public boolean pendingAck = false;

	public PosApplication() {
		super();
	}

	/**
	 * The order matters. initTerminalStorage creates currentTrans and backupTrans, which
	 * resetState resets. The active config and batch pair must exist before initDevices reloads
	 * them. attachBaseContext gives this object a base context, so calls made on it as a Context
	 * work.
	 */
	public PosApplication(Context context, String packagePath) {
		super();
		attachBaseContext(context);
		instance = this;
		this.context = context;
		this.packagePath = packagePath;
		initTerminalStorage();
		loadMerchant0Data();
		loadMerchant1Data();
		resetState();
		initDevices();
	}

	/**
	 * Process start: builds the terminal's state through the API's own path, before the service or
	 * the screens load, so that they find it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		CupApi.getInstance().setContext(this, getPackageCodePath());
	}

	/**
	 * Returns null if the two-argument constructor has not run.
	 */
	public static PosApplication getInstance() {
		return instance;
	}

	/**
	 * Only ever sets builtinPinpad to true, never back to false, so it stays true across later
	 * switchMerchant calls. The isEmpty check also covers a null property.
	 */
	private void initPinpadType() {
		String type = AmountFormatter.getProperty("wp.pinpad.type");
		Log.d(TAG, "pinpad type:" + type);
		if (!TextUtils.isEmpty(type) && type.equals("brarovik.builtin")) {
			builtinPinpad = true;
		}
	}

	/**
	 * Each default object is also kept in its "0" alias so switchMerchant can return to it.
	 * aidDao, capkDao and blacklistDao exist only for this default database, and
	 * switchMerchant never repoints them.
	 */
	private void initTerminalStorage() {
		led = new LEDControl();
		filesPath = context.getFilesDir().toString();
		prefs = context.getSharedPreferences("terminalConfig", Context.MODE_PRIVATE);
		prefs0 = prefs;
		config = new SwitchStore(prefs);
		config0 = config;
		batchInfos[0] = new BatchStats(context.getSharedPreferences("batchInfo1", Context.MODE_PRIVATE));
		batchInfos0[0] = batchInfos[0];
		batchInfos[1] = new BatchStats(context.getSharedPreferences("batchInfo2", Context.MODE_PRIVATE));
		batchInfos0[1] = batchInfos[1];
		dbHelper = new DatabaseOpenHelper(this.context);
		dbHelper0 = dbHelper;
		// Every default DAO below shares this one writable database handle.
		db = dbHelper.getWritableDatabase();
		db0 = db;
		transDao = new TransactionDao(db);
		transDao0 = transDao;
		scriptResultDao = new ScriptResultDao(db);
		scriptResultDao0 = scriptResultDao;
		failTransDao = new FailTransDao(db);
		failTransDao0 = failTransDao;
		aidDao = new SettleDao(db);
		aidDao0 = aidDao;
		capkDao = new CapkDao(db);
		capkDao0 = capkDao;
		blacklistDao = new BlacklistDao(db);
		blacklistDao0 = blacklistDao;
		operatorDao = new OperatorDao(db);
		operatorDao0 = operatorDao;
		// The operator list is read once here. No method in this class reloads it, so
		// selectOperator searches this snapshot.
		operators = operatorDao.queryOperators(true);
		operators0 = operators;
		currentTrans = new TransactionRecord();
		backupTrans = new TransactionRecord();
	}

	/**
	 * Declared after their first use. Java field order does not affect this, because all fields
	 * exist before any constructor body runs.
	 */
	public SwitchStore config0, config1, config2;
	public List operators1;
	public List operators2;
	public List operators0;

	/**
	 * Builds the set that switchMerchant(0) selects. It uses the preference names with suffix "_0"
	 * and Fuyou0DbHelper, and creates no aid, CAPK or blacklist DAO.
	 */
	private void loadMerchant0Data() {
		Log.e(TAG, "loadDataForMerchant0");
		prefs1 = context.getSharedPreferences("terminalConfig_0", Context.MODE_PRIVATE);
		config1 = new SwitchStore(prefs1);
		batchInfos1[0] = new BatchStats(context.getSharedPreferences("batchInfo1_0", Context.MODE_PRIVATE));
		batchInfos1[1] = new BatchStats(context.getSharedPreferences("batchInfo2_0", Context.MODE_PRIVATE));
		dbHelper1 = new Fuyou0DbHelper(this.context);
		db1 = dbHelper1.getWritableDatabase();
		transDao1 = new TransactionDao(db1);
		scriptResultDao1 = new ScriptResultDao(db1);
		failTransDao1 = new FailTransDao(db1);
		operatorDao1 = new OperatorDao(db1);
		operators1 = operatorDao1.queryOperators(true);
	}

	/**
	 * Builds the set that switchMerchant(1) selects, the same way as loadMerchant0Data but with
	 * suffix "_1" and Fuyou1DbHelper.
	 */
	private void loadMerchant1Data() {
		Log.e(TAG, "loadDataForMerchant1");
		prefs2 = context.getSharedPreferences("terminalConfig_1", Context.MODE_PRIVATE);
		config2 = new SwitchStore(prefs2);
		batchInfos2[0] = new BatchStats(context.getSharedPreferences("batchInfo1_1", Context.MODE_PRIVATE));
		batchInfos2[1] = new BatchStats(context.getSharedPreferences("batchInfo2_1", Context.MODE_PRIVATE));
		dbHelper2 = new Fuyou1DbHelper(this.context);
		db2 = dbHelper2.getWritableDatabase();
		transDao2 = new TransactionDao(db2);
		scriptResultDao2 = new ScriptResultDao(db2);
		failTransDao2 = new FailTransDao(db2);
		operatorDao2 = new OperatorDao(db2);
		operators2 = operatorDao2.queryOperators(true);
	}

	public TransactionDao transDao0, transDao1, transDao2;
	public ScriptResultDao scriptResultDao0, scriptResultDao1, scriptResultDao2;
	public FailTransDao failTransDao0, failTransDao1, failTransDao2;
	public OperatorDao operatorDao0, operatorDao1, operatorDao2;
	public SettleDao aidDao0;
	public CapkDao capkDao0;
	public BlacklistDao blacklistDao0;

	/**
	 * Repoints prefs, config, both batch slots, the helper, the database, four DAOs and the
	 * operator list. For example, switchMerchant(0) activates config1 and db1, while
	 * switchMerchant(-1) or switchMerchant(5) returns to the default set. filesPath is not
	 * switched, so the reversal file location is the same for every index.
	 */
	public void switchMerchant(int merchantIndex) {
		Log.e(TAG, "setMultipMerchantType:" + merchantIndex);
		if (merchantIndex == 0) {
			prefs = prefs1;
			config = config1;
			batchInfos[0] = batchInfos1[0];
			batchInfos[1] = batchInfos1[1];
			dbHelper = dbHelper1;
			db = db1;
			transDao = transDao1;
			failTransDao = failTransDao1;
			scriptResultDao = scriptResultDao1;
			operatorDao = operatorDao1;
			operators = operators1;
		} else if (merchantIndex == 1) {
			prefs = prefs2;
			config = config2;
			batchInfos[0] = batchInfos2[0];
			batchInfos[1] = batchInfos2[1];
			dbHelper = dbHelper2;
			db = db2;
			transDao = transDao2;
			failTransDao = failTransDao2;
			scriptResultDao = scriptResultDao2;
			operatorDao = operatorDao2;
			operators = operators2;
		} else {
			prefs = prefs0;
			config = config0;
			batchInfos[0] = batchInfos0[0];
			batchInfos[1] = batchInfos0[1];
			dbHelper = dbHelper0;
			db = db0;
			transDao = transDao0;
			failTransDao = failTransDao0;
			scriptResultDao = scriptResultDao0;
			operatorDao = operatorDao0;
			operators = operators0;
		}
		this.merchantIndex = merchantIndex;
		// Must follow the repointing, so that config and the batch slots reload from the newly
		// selected stores. It also reruns Controller.initOnce and EMVFunction.loadEMVParam on
		// every switch.
		initDevices();
		resetState();
	}

	/**
	 * Leaves the need* request flags, operatorId and cardNumber untouched. Only per-transaction
	 * progress is cleared, and state returns to 3.
	 */
	public void resetState() {
		// Passing -1 also clears transTypeInfo, so isFlagSet returns false and getTransTypeName
		// returns "" until a new type is set.
		setTransType(-1);
		state = 3;
		errorCode = 0;
		receiptCopy = 0;
		offline = false;
		pendingCode = -1;
		needInit = true;
		savedTransType = -1;
		batchFlagA = false;
		panConfirmed = false;
		noPrintReceipt = false;
		// Both records are reset in place, not replaced, so whichever object is currently in each
		// role keeps that role.
		currentTrans.reset();
		backupTrans.reset();
		trackDone = false;
		emvDone = false;
		forceOnline = false;
		retryCount = 0;
		lastTrace = "";
		lastType = -1;
		lastBatch = 0;
		pendingAck = false;
	}

	/**
	 * config must reload first, because getCurrentBatch and getOtherBatch read the slot index from
	 * it.
	 */
	private void initDevices() {
		this.config.reloadAll();
		this.batchInfos[0].loadFromPreferences();
		this.batchInfos[1].loadFromPreferences();
		Controller.initOnce();
		EMVFunction.loadEMVParam();
		this.initPinpadType();
	}

	public int getTransType() {
		return transType;
	}

	/**
	 * An empty operId reuses the previously selected operator and counts as found. A non-empty
	 * operId is looked up. password must not be null, because equals is called on it. A
	 * match returns null and stores operId as operatorId. Otherwise the result is string 358 if the
	 * id was found, or 357 if not.
	 */
	public String checkOperatorPassword(String operId, String password) {
		boolean found = true;
		if (TextUtils.isEmpty(operId)) {
			operId = this.selectedOperId;
		} else {
			found = selectOperator(operId);
		}
		String expected = this.selectedPassword;
		// For "00" (type 130) and "99" (type 132), the expected password comes from config strings
		// 7 and 9, not from the operator table. For example, with operId "99" and a password equal
		// to config string 9, the method returns null and sets operatorId to "99". Because the
		// type is 132, needUpload is left alone.
		switch (this.operatorType(operId)) {
			case 130:
				expected = this.config.getString(7);
				break;
			case 132:
				expected = this.config.getString(9);
				break;
			default:
				break;
		}
		// The failure message is chosen before the comparison, so a mismatch returns it unchanged.
		// For an id such as "00" that selectOperator does not find, a mismatch returns the
		// wrong-operator-id string.
		String message = found ? getStringRes(StringContant.wrong_passwd) : getStringRes(StringContant.wrong_operator_id);
		if (password.equals(expected)) {
			message = null;
			this.locked = false;
			this.setOperatorId(operId);
			// Type 1 means any non-empty id other than "00" or "99".
			if (1 == this.operatorType(operId)) {
				// When an ordinary operator signs in and switch 97 is not set, needUpload is
				// raised.
				if (!this.config.isSwitcherSet(97)) {
					this.needUpload = true;
				}
			}
		}
		return message;
	}

	public int getSavedTransType() {
		return savedTransType;
	}

	public void setTransType(int transType) {
		// The lookup runs only when the code changes. A negative code yields null, and findByCode
		// may also yield null for an unknown code; in both cases isFlagSet returns false.
		if (this.transType != transType) {
			this.transType = transType;
			this.transTypeInfo = -1 < transType ? TransactionTypes.findByCode(transType) : null;
		}
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		Log.d(TAG, "setErrorCode = " + errorCode);
		this.errorCode = errorCode;
	}

	public String getOperatorId() {
		return operatorId;
	}

	/**
	 * Flag 0 always passes the mask test in resolveOperatorType, so this returns the raw type of
	 * the stored operatorId.
	 */
	public int currentOperatorType() {
		return resolveOperatorType(this.operatorId, 0);
	}

	/**
	 * Maps an operator id to a flag set: empty is 0, "99" is 132 (0x84), "00" is 130 (0x82),
	 * anything else is 1. A null id falls back to the stored operatorId.
	 */
	public int resolveOperatorType(String operId, int flag) {
		if (null == operId) {
			operId = this.operatorId;
		}
		int flags = TextUtils.isEmpty(operId) ? 0 : operId.equals("99") ? 132
				: operId.equals("00") ? 130 : 1;
		// The type is returned only if it contains every bit of flag. For example, "99" gives 132
		// (0x84): with flag 4, 132 & 4 = 4 and 132 is returned; with flag 2 the result is 0.
		return (flags & flag) == flag ? flags : 0;
	}

	public int operatorType(String operId) {
		return this.resolveOperatorType(operId, 0);
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	/**
	 * Every bit of flag must be present in the type's flags. Flag 0 is true whenever a type is
	 * set.
	 */
	public boolean isFlagSet(int flag) {
		return null != transTypeInfo && (flag == (flag & transTypeInfo.flags));
	}

	public String getNowStr() {
		return "";
	}

	/**
	 * Config int 1 must be 0 or 1, or the array access throws. With slot 1, the current batch is
	 * batchInfos[1] and getOtherBatch returns batchInfos[0].
	 */
	public BatchStats getCurrentBatch() {
		return this.batchInfos[this.config.getInt(1)];
	}

	public BatchStats getOtherBatch() {
		return this.batchInfos[1 - this.config.getInt(1)];
	}

	public String formatTransDate(String description) {
		return formatDateTime(description, this.currentTrans.getTransYear(), this.currentTrans.getTransDate(),
				this.currentTrans.getTransTime());
	}

	/**
	 * Despite the parameter names, date supplies the year (its first four characters) and month
	 * holds an "MMDD" string that is split into month and day. time is "HHMMSS". month needs at
	 * least 4 characters and time at least 6, or substring throws. The result is description +
	 * "YYYY/MM/DD HH:MM:SS".
	 */
	public String formatDateTime(String description, String date, String month, String time) {
		return String.format("%s%.4s/%.2s/%s %.2s:%s:%s",
				description == null ? "" : description,
				date,
				month,
				month.substring(2, 4),
				time,
				time.substring(2, 4),
				time.substring(4, 6));
	}

	/**
	 * Flag bits select the parts: 1 year, 2 month, 4 day, 8 time, and 0x80 keeps the separators.
	 * The values come from the fields that refreshCalendar fills, so call refreshCalendar first
	 * for the current time.
	 */
	public String buildDateFormat(String description, int flag) {
		StringBuilder format = new StringBuilder("");
		if (1 == (1 & flag)) {
			format.append("%2$04d");
		}
		if (2 == (2 & flag)) {
			format.append("/%3$02d");
		}
		if (4 == (4 & flag)) {
			format.append("/%4$02d");
		}
		// Without the year bit, the string starts with "/". For flag 6, "/%3$02d/%4$02d" becomes
		// "%3$02d/%4$02d".
		if (0 == format.indexOf("/")) {
			format.deleteCharAt(0);
		}
		if (8 == (8 & flag)) {
			// The space is added only when a date part comes before the time.
			if (0 < format.length()) {
				format.append(' ');
			}
			format.append("%5$02d:%6$02d:%7$02d");
		}
		String final_format;
		// without bit 0x80 the separators are dropped
		if (0 == (0x80 & flag)) {
			// Strips only the '/', ' ' and ':' separators. The '$' of the positional specifiers is
			// not touched, so flag 0x0F yields "%2$04d%3$02d%4$02d%5$02d%6$02d%7$02d", giving 14
			// digits.
			final_format = Pattern.compile("[/ :]").matcher(format).replaceAll("");
			// Here the description is prefixed only if it is non-empty. In the 0x80 branch below,
			// any non-null description is prefixed, including an empty one.
			if (null != description && 0 < description.length()) {
				final_format = "%1$s" + final_format;
			}
		} else {
			if (null != description) {
				format.insert(0, "%1$s");
			}
			final_format = format.toString();
		}
		return String.format(final_format, description, year, month, day, hour, minute, second);
	}

	/**
	 * Calendar.getInstance with a locale still uses the default time zone. MONTH is zero-based,
	 * hence the +1.
	 */
	public void refreshCalendar() {
		long nowtime = System.currentTimeMillis();
		calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTimeInMillis(nowtime);
		this.year = calendar.get(Calendar.YEAR);
		this.month = calendar.get(Calendar.MONTH) + 1;
		this.day = calendar.get(Calendar.DATE);
		// HOUR runs from 0 to 11; adding 12 for PM gives a 0 to 23 hour.
		this.hour = calendar.get(Calendar.HOUR);
		if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
			this.hour += 12;
		}
		this.minute = calendar.get(Calendar.MINUTE);
		this.second = calendar.get(Calendar.SECOND);
	}

	/**
	 * Takes the first operator whose id matches. On a miss, selectedOperId and selectedPassword keep
	 * their earlier values.
	 */
	public boolean selectOperator(String operId) {
		for (Operator o : (List<Operator>) this.operators) {
			if (o.getOperId().equals(operId)) {
				this.selectedOperId = operId;
				this.selectedPassword = o.getPassword();
				return true;
			}
		}
		return false;
	}

	/**
	 * A swap happens only when restore matches whether a backup is held. A second backup while one
	 * is held does nothing, and a restore with none held does nothing. If transType is -1 at
	 * backup time, savedTransType stays -1, so the pair is treated as not held.
	 */
	private boolean swapTrans(boolean restore) {
		boolean swap = restore == (this.savedTransType != -1);
		if (swap) {
			TransactionRecord tmp = this.currentTrans;
			this.currentTrans = this.backupTrans;
			this.backupTrans = tmp;
		}
		return swap;
	}

	public void backupTransType() {
		if (swapTrans(false)) {
			this.savedTransType = this.transType;
		}
	}

	public void restoreTransType() {
		// setTransType also reloads transTypeInfo for the restored code.
		if (swapTrans(true)) {
			this.setTransType(this.savedTransType);
			this.savedTransType = -1;
		}
	}

	/**
	 * 判断是否需要签名
	 *
	 * @return 签名返回true，不需要返回false
	 */
	public boolean needsSignature() {
		// Returns false for record type 4. Otherwise it returns true unless the offline flag is 1,
		// and type 15 returns true even when offline. For example, type 15 with offline flag 1
		// gives true.
		return (4 != this.currentTrans.getType()) &&
				(1 != this.currentTrans.getOfflineFlag() || 15 == this.currentTrans.getType());
	}

	public boolean isResponseAccepted() {
		// accepted response code prefixes for the current state
		String allows = "00";
		// Accepted codes are two characters wide and separated by '/', so a match sits at offset
		// 0, 3 or 6. For example, in state 2 the code "25" is found at 6, and 6 % 3 = 0, so it is
		// accepted. "94" gives -1, and -1 % 3 is -1, so it is rejected.
		switch (this.getState()) {
			case 2:
				allows = "00/12/25";
				break;
			case 4:
			case 5:
				allows = "00/94";
				break;
			case 6:
				allows = "00";
				break;
			default:
				// In any state other than 2, 4, 5 or 6, a record of type 59 is accepted before its
				// response code is examined.
				if (59 == this.currentTrans.getType()) {
					return true;
				}
				break;
		}
		// Returns false when the response code is 0, or when it is 2 and the card read mode is 3
		// or 4. In the other cases, the host code must have at least two characters, or substring
		// throws. A null code gives offset 1, which is rejected.
		if (this.currentTrans.getResponseCode() != 0
				&& (this.currentTrans.getResponseCode() != 2
						|| this.currentTrans.getCardReadMode() != 3
								&& this.currentTrans.getCardReadMode() != 4)) {
			String code = HexUtils.bytesToString(this.currentTrans.getHostResponseCode());
			int offset = null == code ? 1 : allows.indexOf(code.substring(0, 2));
			return 0 == offset % 3;
		}
		return false;
	}

	public boolean isVoidPending() {
		byte[] keep;
		// The MAC key field carries the response code as ASCII, and this checks for "00". It needs
		// at least two bytes.
		return (this.getState() == 3 && null != (keep = this.currentTrans.getHostResponseCode()) && '0' == keep[0]
				&& '0' == keep[1]);
	}

	/**
	 * Partial approval: the host answered "10", approved for part of the amount.
	 */
	public boolean isPartialAmountAllowed() {
		byte[] keep = this.currentTrans.getHostResponseCode();
		// Like isVoidPending, this applies only in state 3 and reads the first two bytes of the
		// host response code.
		return this.getState() == 3 && null != keep && '1' == keep[0] && '0' == keep[1];
	}

	public void setIgnoreState(boolean ingnoreState) {
	}

	public boolean saveReversal(byte entryType) {
		Log.d(TAG, "save reversal: " + entryType);
		// The reason is set on the record before it is written, so the stored file carries it.
		// finishTrans passes -104.
		this.currentTrans.setReversalReason(entryType);
		return ReversalStore.save(this.filesPath, this.currentTrans);
	}

	public void deleteReversal() {
		Log.d(TAG, "delete reversal");
		// filesPath does not change with switchMerchant, so the same file is deleted whatever
		// merchant is active.
		ReversalStore.delete(this.filesPath);
	}

	/**
	 * 清除交易明细表
	 */
	public void clearTransDetail() {
		// These clears act on the active db, that is, the set selected by the last switchMerchant
		// call.
		this.dbHelper.clearTable(this.db, "trans_detail");
	}

	/**
	 * 清除失败交易表
	 */
	public void clearFailTrans() {
		this.dbHelper.clearTable(this.db, "fail_trans");
	}

	/**
	 * 清除脚本结果
	 */
	public void clearScriptResult() {
		this.dbHelper.clearTable(this.db, "script_result");
	}

	public void saveTrans() {
		Log.d(TAG, "save trans");
		this.transDao.insert(this.currentTrans);
	}

	public void saveBatch() {
		Log.d(TAG, "save batch");
		// Adds the record to the current batch slot, then posts "sync" with false through
		// SyncNotifier.
		this.getCurrentBatch().recordTransaction(this.currentTrans);
		SyncNotifier.post("sync", false);
	}

	public void clearBatch() {
		Log.d(TAG, "clear batch");
		// The number is captured before toggleBatchSlot. The batch is then fetched again afterwards
		// for the reset to num + 1.
		final int num = this.getCurrentBatch().getBatchNumber();
		this.config.toggleBatchSlot();
		this.getCurrentBatch().resetBatch(num + 1);
		this.config.setInt(23, 0);
		this.config.setInt(24, 0);
		this.config.setInt(0, 0);
	}

	public void deleteTrans(int trace) {
		// Passes the trace to voidTrans on the active database.
		this.transDao.voidTrans(trace);
	}

	public void completeOnlineTrans() {
		// Set to "00" first, so later checks on the host response code and buildTransInfo see an
		// approval.
		this.currentTrans.setHostResponseCode(new byte[]{(byte) '0', (byte) '0'});
		if (16 == this.getTransType()) {
			// With adjust flag 0, the record is updated in place as type 9 with upload flag 1. On
			// this path the trace number does not advance.
			if (0 == this.currentTrans.getAdjustFlag()) {
				this.currentTrans.setUploadTransFlag((byte) 1);
				this.currentTrans.setType(9);
				this.transDao.update(this.currentTrans);
			} else {
				// Marks the existing row, identified by its record id, with adjust flag 2. The
				// same record is then inserted again as a new type-16 row, using the trace from
				// config int 22, which is read before nextTraceNumber advances it.
				this.transDao.setAdjustFlag(this.currentTrans.getRecordId(), 2);
				this.currentTrans.setType(16);
				this.currentTrans.setUploadTransFlag((byte) 0);
				this.currentTrans.setTrace(this.config.getInt(22));
				this.config.nextTraceNumber();
				this.currentTrans.setReversalFlag((byte) 0);
				this.transDao.insert(this.currentTrans);
				this.getCurrentBatch().incrementOfflineCount();
			}
			this.saveBatch();
		} else {
			this.currentTrans.setReversalFlag((byte) 0);
			// Type 15 takes batch flag 1 and the current trace. The trace then advances for every
			// type on this path.
			if (15 == this.getTransType()) {
				this.currentTrans.setBatchFlag((byte) 1);
				this.currentTrans.setTrace(this.config.getInt(22));
			}
			this.config.nextTraceNumber();
			// When the type has flag 2, nothing is saved and no batch or offline count is updated.
			if (!this.isFlagSet(2)) {
				if (15 == this.getTransType()) {
					this.transDao.setAdjustFlag(this.currentTrans.getRecordId(), 1);
				}
				this.saveTrans();
				this.saveBatch();
				this.getCurrentBatch().incrementOfflineCount();
			}
		}
	}

	public void processTransFlags() {
		// Type 59 skips all processing: no reversal delete, no save and no switch changes.
		if (59 == this.getTransType()) {
			return;
		}
		// A type with flag 32 had a reversal stored by finishTrans before sending. Reaching this
		// point removes that file.
		if (this.isFlagSet(32)) {
			// clear reversal record
			Log.d(TAG, "delete reversal");
			this.deleteReversal();
		}
		if (13 == this.currentTrans.getType()
				|| 8 == this.currentTrans.getType()
				|| 27 == this.currentTrans.getType()
				|| 32 == this.currentTrans.getType()
				|| 25 == this.currentTrans.getType()
				|| 21 == this.currentTrans.getType()
				|| 18 == this.currentTrans.getType()) {
			// delete original
			this.deleteTrans(this.currentTrans.getOldTrace());
		}
		// Flag 2 on the record, not on the type, separates records that are saved into the
		// database and batch from those handled by the switch chain below.
		if (!this.currentTrans.hasFlag(2)) {
			if (43 == this.currentTrans.getType()) {
				this.currentTrans.setType(this.getTransType());
			}
			this.saveTrans();
			this.saveBatch();
		} else {
			if (76 == this.getTransType()) {
				// Switch 0 is cleared just before it is tested, so when switch 98 is already set,
				// needLogon is always raised.
				this.config.setSwitcher(97, true);
				this.config.setSwitcher(0, false);
				if (!this.config.isSwitcherSet(98)) {
					this.needSettle = true;
				} else if (!this.config.isSwitcherSet(0)) {
					this.needLogon = true;
				}
			} else if (69 == this.getTransType()) {
				this.config.setSwitcher(98, true);
				if (!this.config.isSwitcherSet(97)) {
					this.needUpload = true;
				} else if (!this.config.isSwitcherSet(0)) {
					this.needLogon = true;
				}
			} else if (11 == this.getTransType()) {
				// Copies the batch number from the host's record into the current slot. It then
				// raises needKeyUpdate, needBatchUpload and needTrace for whichever of switches
				// 99, 100 and 101 is still unset.
				this.getCurrentBatch().setBatchNumber(this.currentTrans.getBatchNumber());
				this.config.setSwitcher(0, true);
				if (!this.config.isSwitcherSet(99)) {
					this.needKeyUpdate = true;
				}
				if (!this.config.isSwitcherSet(100)) {
					this.needBatchUpload = true;
				}
				if (!this.config.isSwitcherSet(101)) {
					this.needTrace = true;
				}
			} else if (12 == this.getTransType()) {
				this.config.setSwitcher(0, false);
				this.config.setSwitcher(98, false);
			} else if (73 == this.getTransType()) {
				this.config.setSwitcher(99, true);
				if (!this.config.isSwitcherSet(100)) {
					this.needBatchUpload = true;
				}
				if (!this.config.isSwitcherSet(101)) {
					this.needTrace = true;
				}
			} else if (72 == this.getTransType()) {
				this.config.setSwitcher(100, true);
				if (!this.config.isSwitcherSet(99)) {
					this.needKeyUpdate = true;
				}
				if (!this.config.isSwitcherSet(101)) {
					this.needTrace = true;
				}
			} else if (74 == this.getTransType()) {
				this.config.setSwitcher(101, true);
				if (!this.config.isSwitcherSet(100)) {
					this.needBatchUpload = true;
				}
				if (!this.config.isSwitcherSet(99)) {
					this.needKeyUpdate = true;
				}
			}
		}
	}

	public void finishTrans() {
		// The trace advances first, whatever the state.
		this.config.nextTraceNumber();
		if (this.getState() == 3) {
			if (this.isFlagSet(32)) {
				// Zeroed before saveReversal, so the stored reversal starts with a count of 0.
				this.currentTrans.setReversalTimes((byte) 0);
				// When there is ICC data but no iccReversalData value, the ICC reversal data is prepared
				// before saveReversal writes currentTrans to the file.
				if (this.currentTrans.getIccReversalData() == null
						&& !TextUtils.isEmpty(this.currentTrans.getIccData())) {
					EMVFunction.setIccRevData();
				}
				// a reversal that cannot be stored stops the request from being sent
				this.errorFlag = !this.saveReversal((byte) -104);
			}
		} else if (this.getState() == 2) {
			// States 2, 1 and 5 each count one more attempt of their own kind on the record.
			// States 4 and 6 count signature uploads, but state 6 does so only when config byte 0
			// is not 5. Any other state changes nothing beyond the trace.
			this.currentTrans.incrementReversalTimes();
		} else if (this.getState() == 1) {
			this.currentTrans.incrementScriptUploadTimes();
		} else if (this.getState() == 5) {
			this.currentTrans.incrementUploadTransTimes();
		} else if (this.getState() == 4 ||
				(this.getState() == 6 && 5 != this.config.getByte(0))) {
			this.currentTrans.incrementUploadSignTimes();
		}
	}

	public TransInfo buildTransInfo() {
		Log.d(TAG, "SetApiTransInf");
		TransInfo st = new TransInfo();
		st.setAcquirerCode(this.currentTrans.getAcquirerCode());
		st.setAuthCode(this.currentTrans.getAuthorizationCode());
		st.setBatchNumber(this.currentTrans.getBatchNumber());
		st.setExpiryDate(this.currentTrans.getExpiryDate());
		st.setIssuerCode(this.currentTrans.getIssuerId());
		st.setMerchantName(this.currentTrans.getMerchantName());
		st.setMid(this.currentTrans.getMid());
		st.setOldAuthCode(this.currentTrans.getOldAuthCode());
		st.setOldBatch(this.currentTrans.getOldBatch());
		st.setOldRRN(this.currentTrans.getOldRrn());
		st.setOldTID(this.currentTrans.getOldTid());
		st.setOldTrace(this.currentTrans.getOldTrace());
		st.setOldTransDate(this.currentTrans.getOldTransDate());
		st.setPan(this.currentTrans.getPan());
		byte[] cc = this.currentTrans.getHostResponseCode();
		// A null host code is reported as "00". The description is filled only when ResponseCodes
		// knows the code.
		String respCode = null == cc ? "00" : new String(cc);
		st.setRespCode(respCode);
		ResponseCode rc = ResponseCodes.findByCode(respCode);
		if (null != rc) {
			st.setRespDesc(rc.getDescription());
		}
		st.setRrn(this.currentTrans.getRrn());
		st.setTid(this.currentTrans.getTid());
		st.setTrace(this.currentTrans.getTrace());
		st.setTransAmount(this.currentTrans.getTransAmount());
		// The balance is narrowed to int by a cast.
		st.setBalance((int) this.currentTrans.getBalanceAmount());
		st.setTransDate(this.currentTrans.getTransDate());
		st.setTransTime(this.currentTrans.getTransTime());
		st.setTransType(this.currentTrans.getType());
		st.setEntryMode(this.currentTrans.getPosEntryMode());
		st.setOfflineFlag(this.currentTrans.getOfflineFlag());
		st.setIssuerName(this.currentTrans.getIssuerName());
		st.setAcquirerName(this.currentTrans.getAcquirerName());
		st.setCsn(this.currentTrans.getCsn());
		st.setUnpredictableNumber(this.currentTrans.getUnpredictableNumber());
		st.setTc(this.currentTrans.getTc());
		st.setArqc(this.currentTrans.getArqc());
		st.setTvr(this.currentTrans.getTvr());
		st.setAid(this.currentTrans.getAid());
		st.setTsi(this.currentTrans.getTsi());
		st.setAppLabel(this.currentTrans.getAppLabel());
		st.setAppName(this.currentTrans.getAppName());
		st.setAip(this.currentTrans.getAip());
		st.setIad(this.currentTrans.getIad());
		st.setAtc(this.currentTrans.getAtc());
		return st;
	}

	public SettleInfo buildSettleInfo() {
		SettleInfo info = new SettleInfo();
		// Each value is read from the current batch slot, chosen by config int 1. It covers the
		// settle flag, batch identity, and the sale, refund, debit and credit totals and counts
		// for both groups.
		info.setSettleFlag(this.getCurrentBatch().getSettleFlag());
		info.setBatchNumber(this.getCurrentBatch().getBatchNumber());
		info.setMid(this.getCurrentBatch().getMid());
		info.setTid(this.getCurrentBatch().getTid());
		info.setBatchDate(this.getCurrentBatch().getBatchDate());
		info.setBatchTime(this.getCurrentBatch().getBatchTime());
		info.setCupSaleAmount(this.getCurrentBatch().getCupSaleAmount());
		info.setCupSaleCount(this.getCurrentBatch().getCupSaleCount());
		info.setCupRefundAmount(this.getCurrentBatch().getCupRefundAmount());
		info.setCupRefundCount(this.getCurrentBatch().getCupRefundCount());
		info.setCupDebitAmount(this.getCurrentBatch().getCupDebitAmount());
		info.setCupDebitCount(this.getCurrentBatch().getCupDebitCount());
		info.setCupCreditAmount(this.getCurrentBatch().getCupCreditAmount());
		info.setCupCreditCount(this.getCurrentBatch().getCupCreditCount());
		info.setAbrSaleAmount(this.getCurrentBatch().getAbrSaleAmount());
		info.setAbrSaleCount(this.getCurrentBatch().getAbrSaleCount());
		info.setAbrRefundAmount(this.getCurrentBatch().getAbrRefundAmount());
		info.setAbrRefundCount(this.getCurrentBatch().getAbrRefundCount());
		info.setAbrDebitAmount(this.getCurrentBatch().getAbrDebitAmount());
		info.setAbrDebitCount(this.getCurrentBatch().getAbrDebitCount());
		info.setAbrCreditAmount(this.getCurrentBatch().getAbrCreditAmount());
		info.setAbrCreditCount(this.getCurrentBatch().getAbrCreditCount());

		return info;
	}

	public String getStringRes(int resid) {
		// checkOperatorPassword uses this lookup for its failure messages.
		return R_String_Table.findString(resid);
	}

	// A parameter change waiting for the parameter password or the settlement check: type 0 a
	// transaction switch, 1 a setting switch, 2 an int, 3 a string.
	public int pendingParamType;
	public int pendingParamKey;
	public String pendingParamValue = "";
	public boolean pendingParamSet;
	public boolean paramsChanged;
	public boolean slipHeadChanged;
	// The operator that locked the terminal; only this one may unlock it.
	public String lockedBy = "";
	// Consecutive failed transactions, compared with config int 11.
	public int errorCount;
	/**
	 * Set by finishTrans when the reversal could not be stored. Neither resetState nor any other
	 * method here clears it.
	 */
	public boolean errorFlag;
	public boolean cardsOpen;
	public boolean cardProcessed;
	public boolean cardDetected;
	public boolean readingCard;
	/**
	 * resetState clears this.
	 */
	public boolean forceOnline;
	public boolean contactlessAllowed;
	public boolean needRemoval;
	public boolean needSync;
	public int candidateCount;
	public int keyCardMode;
	public byte pointsType;

	/**
	 * Name of the current transaction type, shown again once the queued uploads are done.
	 */
	public String getTransTypeName() {
		// Returns "" when no type is set or when the code is not known to TransactionTypes.
		return null == transTypeInfo ? "" : transTypeInfo.chineseName;
	}

	public void startOnlineFlow() {
		this.offline = false;
	}

	/**
	 * Card numbers are shown masked.
	 */
	public boolean isMasked() {
		return true;
	}
}
