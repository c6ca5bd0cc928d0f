/*
 * Bridges an outside caller, registered through a TradeListener, and the terminal's business flow
 * run by Controller. Each command method refuses a second command while busy. Otherwise it records
 * the command in static state and either starts a flow with Controller.startBusiness or, when a
 * step is waiting for caller input, resumes that step through processNext. The flow calls progress
 * at each step: a step whose data the caller already put in TransInfo advances at once, and any
 * other step reaches onProgress and waits until the caller repeats the same command. The flow ends
 * through error or transFinish, which clear busy via init before calling onTransFailed or
 * onTransSucceed; setContext must run first because it creates the PosApplication that every
 * command reads.
 */
package com.brarovik.fuyou.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.util.HexUtils;
import com.brarovik.fuyou.controller.Controller;
import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;

/**
 * 接口类
 * 1.通过setContext方法来绑定CupApi和应用上下文。
 * 2.设置好TradeListener，来接收回调结果。
 * 3.调用交易api接口，进行对应的交易。
 */
public class CupApi implements ByteConstants {
	private final String TAG = getClass().getSimpleName();
	/**
	 * The state below is static, so it is shared by the singleton and by the static callbacks
	 * progress, error and transFinish, which the flow calls without an instance.
	 */
	private static CupApi _api;
	
	/**
	 * Null means no API caller: progress then runs each step as a direct action, and the result
	 * methods skip their callbacks.
	 */
	private static TradeListener tradeListener = null;
	/**
	 * The caller's TransInfo for the current command. progress and processNext read step answers
	 * from it, and transFinish() replaces it with one built from the finished transaction.
	 */
	private static TransInfo transInfo;
	/**
	 * Built from appState each time settle is called and handed to the listener as the progress
	 * and success payload of a Settle command.
	 */
	public static SettleInfo settleInfo;
	/**
	 * Step code that progress last recorded for the listener; processNext switches on it to know
	 * which answer to read. It stays -1 until the first such step.
	 */
	private static int curActionId = -1;
	/**
	 * busy is set when a command starts. It is cleared only by init(), which runs on every error
	 * and transFinish path of the running command; a command refused or answered at once while
	 * another runs leaves that one's state alone.
	 */
	private static boolean busy = false;
	/**
	 * True while a step waits for the caller to repeat the command; a command method that sees it
	 * resumes the step instead of starting a flow or reporting Busy.
	 */
	private static boolean waitProgress = false;

	private Context mContext = null;
	/**
	 * Set by each command that starts or resumes; transFinish() and error(int) report under it,
	 * and progress picks settleInfo as the payload when it is Settle.
	 */
	private static EnumCommand currCommand; //当前的指令类型
	/**
	 * Created by setContext; every method that reads it needs setContext to have been called with
	 * a non-null context, or it is still null.
	 */
	private static PosApplication appState;
	
	private CupApi() {
	}

	public static CupApi getInstance() {
		if (_api == null)
			_api = new CupApi();

		return _api;
	}
	
	/**
	 * This runs before each listener callback that ends the running command (or comes while none
	 * runs), so the listener can start a new command from inside onTransFailed or onTransSucceed.
	 */
	private static void init() {
		busy = false;
		waitProgress = false;
		appState.resetState();
	}
	
	/**
	 * Called by the business flow when a step needs input. With a listener it records the step,
	 * then for data steps checks whether the caller's TransInfo already holds a valid value: if
	 * so, the value is copied into currentTrans and the flow advances with no callback; if not,
	 * onProgress asks the caller, who answers by calling the same command again. Example: a
	 * TransInfo whose old RRN has 12 characters passes step 8 silently, while one with 11
	 * characters reaches onProgress.
	 */
	public static void progress(int code) {
		Log.d("API", "onProgress " + code);
		
		// With no API caller (screens or the AIDL service) the step runs as its own Action.
		if (tradeListener == null) {
			Controller.business.runDirectAction(code, true);
			return;
		}
		
		// Set before the switch, so a step that advances at once still leaves waitProgress true;
		// only processNext or init clears it.
		waitProgress = true;
		curActionId = code;
		
		// The default payload is the caller's TransInfo, or settleInfo for Settle; step 15 swaps
		// in the record it finds.
		Object obj = transInfo;
		if (currCommand == EnumCommand.Settle)
			obj = settleInfo;
		
		switch (code) {
		case 2:
			// The PAN step is skipped when panConfirmed is set, when entry mode is 0 or 1, or when
			// there is no PAN. Otherwise the PAN is handed to the caller.
			if (appState.panConfirmed || appState.currentTrans.getPosEntryMode() == 1 ||
					appState.currentTrans.getPosEntryMode() == 0 || TextUtils.isEmpty(appState.currentTrans.getPan())) {
				Controller.business.advance();
				return;
			}
			
			//有卡号就提供
			transInfo.setPan(appState.currentTrans.getPan());
			break;
			
		case 4:
			String authCode = transInfo.getAuthCode();
			
			if (TextUtils.isEmpty(authCode))
				break;
			
			// The caller's code is padded on the right to 6 characters before it goes into
			// currentTrans; an empty code falls through to onProgress.
			appState.currentTrans.setAuthorizationCode(HexUtils.padRight(authCode, 6));
			Controller.business.advance();
			return;
			
		case 5:
			String expDate = transInfo.getExpiryDate();
			
			// Only a 4-character expiry date is taken; null, empty or any other length leads to
			// onProgress.
			if (TextUtils.isEmpty(expDate) || expDate.length() != 4)
				break;
			
			appState.currentTrans.setExpiryDate(transInfo.getExpiryDate());
			Controller.business.advance();
			return;
			
		case 6:
			// A batch number of 0 or below counts as not supplied, so the caller is asked; old
			// trace follows the same rule.
			if (transInfo.getOldBatch() <= 0)
				break;
			
			appState.currentTrans.setOldBatch(transInfo.getOldBatch());
			Controller.business.advance();
			return;
			
		case 9:
			if (transInfo.getOldTrace() <= 0)
				break;
			
			appState.currentTrans.setOldTrace(transInfo.getOldTrace());
			Controller.business.advance();
			return;
			
		case 10:
			String transDate = transInfo.getOldTransDate();
			
			// The original date must have exactly 4 characters, as the expiry date does.
			if (TextUtils.isEmpty(transDate) || transDate.length() != 4)
				break;
			
			appState.currentTrans.setOldTransDate(transDate);
			Controller.business.advance();
			return;
			
		case 8:
			String refNum = transInfo.getOldRRN();
			
			if (TextUtils.isEmpty(refNum) || refNum.length() != 12)
				break;
			
			appState.currentTrans.setOldRrn(refNum);
			// The original's reference number is also the one the request sends in field 37.
			appState.currentTrans.setRrn(refNum);
			Controller.business.advance();
			return;
			
		case 11:
			// The amount must be positive; for example, 0 reaches onProgress so the caller is
			// asked for it.
			if (transInfo.getTransAmount() <= 0)
				break;
			
			appState.currentTrans.setTransAmount(transInfo.getTransAmount());
			Controller.business.advance();
			return;
			
		case 15:
			// Looks up the original by the old trace set in an earlier step and loads it into
			// currentTrans. If none is found, the flow ends with TransNotFound instead of a
			// callback; if one is found, it is rebuilt as TransInfo and becomes the payload.
			if (!appState.transDao.findTrans(appState.currentTrans.getOldTrace(), (byte)1, (byte)-1, appState.currentTrans)) {
				appState.setErrorCode(EnumTransErrCode.TransNotFound.getCode());
				Controller.business.finish();
				return;
			}
			
			obj = appState.buildTransInfo();
			
			break;
		}
		
		// Reached for steps with no shortcut and for data steps whose value was missing or
		// malformed; the flow now waits for the caller to repeat the current command.
		tradeListener.onProgress(currCommand, code, EnumProgressCode.getMessage(code), obj);
	}

	/**
	 * Reports a refusal or an immediate failure for the named command. init runs only when no
	 * command is busy, so refusing a second command leaves the running one's busy and waiting
	 * state intact; with no listener nothing happens, not even init.
	 */
	public static void error(EnumCommand command, int errCode) {
		if (tradeListener == null)
			return;
		if (!busy)
			init();
		tradeListener.onTransFailed(command, errCode, EnumTransErrCode.getMessage(errCode));
	}
	
	/**
	 * Ends the running command with a failure reported under currCommand, which for the query
	 * commands is the query itself.
	 */
	public static void error(int errCode) {
		Log.d("API", "onError " + errCode);
		
		// the state is cleared for the next transaction also when no API caller takes the result
		init();
		if (tradeListener == null)
			return;
		tradeListener.onTransFailed(currCommand, errCode, EnumTransErrCode.getMessage(errCode));
	}
	
	/**
	 * Counterpart of error(command, errCode) for results given at once, such as getParam, setParam
	 * or a clearing download: init runs only when nothing is busy, and nothing runs at all without
	 * a listener.
	 */
	public static void transFinish(EnumCommand command, Object info) {
		if (tradeListener == null)
			return;
		if (!busy)
			init();
		tradeListener.onTransSucceed(command, info);
	}
	
	/**
	 * Ends the running command with success; without a listener only the state is reset.
	 */
	public static void transFinish() {
		Log.d("CupApi", "transFinish");
		if (tradeListener == null) {
			init();
			return;
		}
		Object obj;
		
		if (currCommand == EnumCommand.Settle) {
			obj = settleInfo;
			Log.d("CupApi", "内卡消费   " + settleInfo.getCupSaleCount()
					+ ", " + settleInfo.getCupSaleAmount());
		} else {
			// The result is read from currentTrans before init calls appState.resetState, and it
			// is also kept as transInfo.
			transInfo = appState.buildTransInfo();
			obj = transInfo;
			Log.d("API", "pan:" + transInfo.getPan());
			Log.d("API", "transAmount:" + transInfo.getTransAmount());
			Log.d("API", "transDate:" + transInfo.getTransDate());
			Log.d("API", "transTime:" + transInfo.getTransTime());
		}
		
		init();
		tradeListener.onTransSucceed(currCommand, obj);
	}

	/**
	 * A null context is ignored and keeps any earlier PosApplication; each non-null call creates a
	 * new one, replacing the state that every command reads.
	 */
	public synchronized void setContext(Context context, String packagePath) {
		Log.d(TAG, "setContext");
		
		if (context != null) {
			this.mContext = context;
			appState = new PosApplication(mContext, packagePath);
		}
	}

	/**
	 * While a command runs this is only logged, with no callback; switchMerchant runs only when
	 * the index differs from the current one.
	 */
	public synchronized void setMultipMerchant(int index) {
		Log.d(TAG, "setMultipMerchant");
		
		if (busy) {
			Log.e(TAG, "busy now!");
			return;
		}
		
		if (index != appState.merchantIndex)
			appState.switchMerchant(index);
	}
	
	public synchronized int getMultipMerchant() {
		return appState.merchantIndex;
	}
	
	public synchronized void setTradeListener(TradeListener l) {
		CupApi.tradeListener = l;
	}

	/** An API caller gets the result through its listener; the screens show it as their own step. */
	public static boolean hasTradeListener() {
		return tradeListener != null;
	}
	
	/**
	 * 读取终端参数并通过回调返回
	 * 
	 */
	public synchronized void getParam() {
		// The result arrives through onTransSucceed before this call returns. The two void-sale
		// switches become 1 or 0, and busy is not set, so when idle the success path also runs
		// init.
		Log.d(TAG, "getParam");
		
		ParamInfo info = new ParamInfo();
		info.setMid(appState.config.getString(1));
		info.setTid(appState.config.getString(2));
		info.setMerchantName(appState.config.getString(0));
		info.setCardInVoidSale(appState.config.isSwitcherSet(24) ? 1 : 0);
		info.setPinInVoidSale(appState.config.isSwitcherSet(32) ? 1 : 0);
		info.setKeyIndex(appState.config.getInt(14));
		info.setServerIP(appState.config.getString(3));
		info.setServerPort(appState.config.getInt(18));
		info.setTpdu(appState.config.getString(5));
		info.setCommTimeout(appState.config.getInt(13));
		info.setSignOn(appState.config.isSwitcherSet(0));
		info.setTermCap(appState.config.getString(13));
		info.setTrace(appState.config.getInt(22));
		
		transFinish(EnumCommand.GetParam, info);
	}
	
	/**
	 * 设置参数
	 * 
	 * @param info：参数视图；
	 */
	public synchronized void setParam(ParamInfo info) {
		// Empty strings and unchanged values leave config untouched, and each number has its own
		// lower bound: key index 0 or more, port and timeout above 0. MID and TID may change only
		// while the current batch has no pending transactions; because MID is written before TID
		// is checked, a TID refusal keeps an accepted new MID.
		Log.d(TAG, "setParam");
		
		String value = info.getMid();
		if (!TextUtils.isEmpty(value) && !value.equals(appState.config.getString(1))) {
			if (appState.getCurrentBatch().getPendingCount() > 0) {
				error(EnumCommand.SetParam, EnumTransErrCode.CannotChangeMID.getCode());
				return;
			}
			appState.config.setString(1, value);
		}
		value = info.getTid();
		if (!TextUtils.isEmpty(value) && !value.equals(appState.config.getString(2))) {
			if (appState.getCurrentBatch().getPendingCount() > 0) {
				error(EnumCommand.SetParam, EnumTransErrCode.CannotChangeTID.getCode());
				return;
			}
			appState.config.setString(2, value);
		}
		value = info.getMerchantName();
		if (!TextUtils.isEmpty(value) && !value.equals(appState.config.getString(0)))
			appState.config.setString(0, value);
		
		value = info.getServerIP();
		if (!TextUtils.isEmpty(value) && !value.equals(appState.config.getString(3)))
			appState.config.setString(3, value);
		
		value = info.getTpdu();
		if (!TextUtils.isEmpty(value) && !value.equals(appState.config.getString(5)))
			appState.config.setString(5, value);
		
		int intValue = info.getKeyIndex();
		if (intValue >= 0 && intValue != appState.config.getInt(14))
			appState.config.setInt(14, intValue);
		
		intValue = info.getServerPort();
		if (intValue > 0 && intValue != appState.config.getInt(18))
			appState.config.setInt(18, intValue);
		
		intValue = info.getCommTimeout();
		if (intValue > 0 && intValue != appState.config.getInt(13))
			appState.config.setInt(13, intValue);
		
		// Any value of 0 or more writes the switch: 1 turns it on, and any other such value, for
		// example 2, turns it off; a negative value leaves it unchanged.
		intValue = info.getCardInVoidSale();
		if (intValue >= 0)
			appState.config.setSwitcher(24, intValue == 1 ? true : false);
		
		intValue = info.getPinInVoidSale();
		if (intValue >= 0)
			appState.config.setSwitcher(32, intValue == 1 ? true : false);
		
		// The trace is written whenever it lies in 0..999999, even when equal, which keeps it
		// within six digits.
		intValue = info.getTrace();
		if (intValue >= 0 && intValue <= 999999)
			appState.config.setInt(22, intValue);
		
		// Reached only when neither MID nor TID was refused; success carries a null payload.
		transFinish(EnumCommand.SetParam, null);
	}
	
	/**
	 * Resumes the step in curActionId after the caller repeated the command. Steps 12, 7 and 13
	 * run as direct actions with no data read. Data steps re-read the caller's TransInfo with the
	 * same rules as progress, and a missing or malformed value calls progress again for that step,
	 * so the caller is asked once more. Otherwise the value lands in currentTrans and the flow
	 * advances.
	 */
	private void processNext() {
		waitProgress = false;
		
		switch (curActionId) {
		case 12:
        case 7:
        case 13:
        	Log.d(TAG, "processNext, Controller.business.directAction(" + curActionId + ")");
        	Controller.business.runDirectAction(curActionId, true);
            return;
            
		case 11:
			int transAmount = transInfo.getTransAmount();
			if (transAmount < 1) {
				progress(curActionId);
				return;
			}
			
			appState.currentTrans.setTransAmount(transAmount);
			break;
			
		case 5:
			String expDate = transInfo.getExpiryDate();
			
			if (TextUtils.isEmpty(expDate) || expDate.length() != 4) {
				progress(curActionId);
				return;
			}
			
			appState.currentTrans.setExpiryDate(transInfo.getExpiryDate());
			break;
			
		case 4:
			String authCode = transInfo.getAuthCode();
			
			if (TextUtils.isEmpty(authCode)) {
				progress(curActionId);
				return;
			}
			
			appState.currentTrans.setAuthorizationCode(HexUtils.padRight(authCode, 6));
			break;
			
		case 6:
			int oldBatch = transInfo.getOldBatch();
			if (oldBatch < 1) {
				progress(curActionId);
				return;
			}
			
			appState.currentTrans.setOldBatch(oldBatch);
			break;
			
		case 9:
			int oldTrace = transInfo.getOldTrace();
			if (oldTrace < 1) {
				progress(curActionId);
				return;
			}
			
			appState.currentTrans.setOldTrace(oldTrace);
			break;
			
		case 10:
			String oldDate = transInfo.getOldTransDate();
			
			if (TextUtils.isEmpty(oldDate) || oldDate.length() != 4) {
				progress(curActionId);
				return;
			}
			
			appState.currentTrans.setOldTransDate(oldDate);
			break;
			
		case 8:
			String oldRef = transInfo.getOldRRN();
			
			if (TextUtils.isEmpty(oldRef) || oldRef.length() != 12) {
				progress(curActionId);
				return;
			}
			
			appState.currentTrans.setOldRrn(oldRef);
			appState.currentTrans.setRrn(oldRef);
			break;
			
		case 15:
			// The caller has confirmed the record found in step 15. currentTrans, which now holds
			// that record, becomes a new transaction of the current type: its amount is kept as
			// the original amount, and its image and RRN are cleared.
			appState.currentTrans.setType(appState.getTransType());
			appState.currentTrans.setOriginalAmount(appState.currentTrans.getTransAmount());
			appState.currentTrans.setImage(null);
			appState.currentTrans.setRrn("");
			appState.currentTrans.setUploadSignFlag((byte)-1);
			
			// The found record's batch, trace and date become the old references, except for type
			// 16 with an old batch of 0, where the stored references stay.
			if (appState.getTransType() != 16 || appState.currentTrans.getOldBatch() != 0) {
				appState.currentTrans.setOldBatch(appState.getCurrentBatch().getBatchNumber());
				appState.currentTrans.setOldTrace(appState.currentTrans.getTrace());
				appState.currentTrans.setOldTransDate(appState.currentTrans.getTransDate());
			}
			appState.currentTrans.setPosEntryMode((byte)1);
			appState.currentTrans.setPinMode((byte)32);
			break;
		}
		
		Controller.business.advance();
	}

	/**
	 * 下载（或更新）pos终端参数
	 * 
	 */
	public synchronized void downLoadParam() {
		Log.d(TAG, "downLoadParam");
		
		// Every flow command shares this pattern: Busy if a command runs and no step waits,
		// ParaError if a step waits for a different command, and otherwise it resumes that step or
		// starts its business code, here 69.
		if (busy && !waitProgress) {
			error(EnumCommand.DownLoadParam, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if (waitProgress && currCommand != EnumCommand.DownLoadParam) {
			error(EnumCommand.DownLoadParam, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		busy = true;
		currCommand = EnumCommand.DownLoadParam;
		
		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(69);
		}
	}

	/**
	 * 下载密钥
	 * 
	 */
	public synchronized void downLoadTMK() {
		Log.d(TAG, "downLoadTMK");
		
		if (busy && !waitProgress) {
			error(EnumCommand.DownLoadTMK, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if (waitProgress && currCommand != EnumCommand.DownLoadTMK) {
			error(EnumCommand.DownLoadTMK, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		busy = true;
		currCommand = EnumCommand.DownLoadTMK;
		
		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(76);
		}
	}
	
	/**
	 * masterKey must be exactly 32 characters. It is kept in appState.masterKey for the business flow.
	 */
	public synchronized void initKey(String masterKey) {
		Log.d(TAG, "initKey");
		
		if (busy && !waitProgress) {
			error(EnumCommand.InitKey, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if ((waitProgress && currCommand != EnumCommand.InitKey)
				|| TextUtils.isEmpty(masterKey) || masterKey.length() != 32) {
			error(EnumCommand.InitKey, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		busy = true;
		currCommand = EnumCommand.InitKey;
		// Stored before either branch, so a resumed step also gets the new key.
		appState.masterKey = masterKey;
		
		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(192);
		}
	}

	/**
	 * 签到
	 * 
	 */
	public synchronized void login() {
		Log.d(TAG, "login");
		
		if (busy && !waitProgress) {
			error(EnumCommand.Login, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if (waitProgress && currCommand != EnumCommand.Login) {
			error(EnumCommand.Login, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		busy = true;
		currCommand = EnumCommand.Login;
		
		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(11);
		}
	}
	
	public synchronized void balance(TransInfo para) {
		Log.d(TAG, "balance");
		
		if (busy && !waitProgress) {
			error(EnumCommand.Balance, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if (waitProgress && currCommand != EnumCommand.Balance) {
			error(EnumCommand.Balance, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		busy = true;
		currCommand = EnumCommand.Balance;
		// The caller's TransInfo replaces the current one even when resuming, so processNext reads
		// the step answer from this object.
		transInfo = para;
		
		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(0);
		}
	}

	public synchronized void sale(TransInfo para) {
		Log.d(TAG, "sale");
		
		if (busy && !waitProgress) {
			error(EnumCommand.Sale, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if (waitProgress && currCommand != EnumCommand.Sale) {
			error(EnumCommand.Sale, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		busy = true;
		currCommand = EnumCommand.Sale;
		transInfo = para;
		
		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(1);
		}
	}

	public synchronized void voidSale(TransInfo para) {
		Log.d(TAG, "voidSale");
		
		if (busy && !waitProgress) {
			error(EnumCommand.VoidSale, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if (waitProgress && currCommand != EnumCommand.VoidSale) {
			error(EnumCommand.VoidSale, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		busy = true;
		currCommand = EnumCommand.VoidSale;
		transInfo = para;
		
		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(13);
		}
	}
	
	public synchronized void refund(TransInfo para) {
		Log.d(TAG, "refund");
		
		if (busy && !waitProgress) {
			error(EnumCommand.Refund, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if (waitProgress && currCommand != EnumCommand.Refund) {
			error(EnumCommand.Refund, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		busy = true;
		currCommand = EnumCommand.Refund;
		transInfo = para;
		
		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(3);
		}
	}

	public synchronized void settle() {
		Log.d(TAG, "settle");
		
		if (busy && !waitProgress) {
			error(EnumCommand.Settle, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if (waitProgress && currCommand != EnumCommand.Settle) {
			error(EnumCommand.Settle, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		busy = true;
		currCommand = EnumCommand.Settle;
		// Rebuilt from appState on every call, including a resumed step.
		settleInfo = appState.buildSettleInfo();
		
		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(59);
		}
	}
	
	public synchronized void downloadAID(boolean clear) {
		Log.d(TAG, "downloadAID");
		
		if (busy && !waitProgress) {
			error(EnumCommand.DownloadAID, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if (waitProgress && currCommand != EnumCommand.DownloadAID) {
			error(EnumCommand.DownloadAID, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		// With clear set, aidDao is emptied and success is reported at once, without starting a
		// flow or setting busy.
		if (clear) {
			appState.aidDao.clear();
			
			transFinish(EnumCommand.DownloadAID, null);
			return;
		}
		
		busy = true;
		currCommand = EnumCommand.DownloadAID;
		
		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(73);
		}
	}
	
	public synchronized void downloadCAPK(boolean clear) {
		Log.d(TAG, "downloadCAPK");
		
		if (busy && !waitProgress) {
			error(EnumCommand.DownloadCAPK, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if (waitProgress && currCommand != EnumCommand.DownloadCAPK) {
			error(EnumCommand.DownloadCAPK, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		// With clear set, capkDao is emptied and success is reported at once, without
		// starting a flow or setting busy.
		if (clear) {
			appState.capkDao.clear();
			
			transFinish(EnumCommand.DownloadCAPK, null);
			return;
		}
		
		busy = true;
		currCommand = EnumCommand.DownloadCAPK;
		
		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(72);
		}
	}
	
	public synchronized void downloadBlackList() {
		Log.d(TAG, "downloadBlackList");
		
		if (busy && !waitProgress) {
			error(EnumCommand.DownloadBlackList, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if (waitProgress && currCommand != EnumCommand.DownloadBlackList) {
			error(EnumCommand.DownloadBlackList, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		busy = true;
		currCommand = EnumCommand.DownloadBlackList;
		
		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(74);
		}
	}
	
	public synchronized void queryLastTrans(TransInfo para) {
		Log.d(TAG, "queryLastTrans");
		
		// Unlike the flow commands, a query is refused in any busy state, even one waiting for a
		// step answer.
		if (busy) {
			error(EnumCommand.QueryLastTrans, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		// A positive old trace is required, and an empty current batch reports NoTransInTerminal
		// before any state is set.
		if (para.getOldTrace() <= 0) {
			error(EnumCommand.QueryLastTrans, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		if (appState.getCurrentBatch().getPendingCount() == 0) {
			error(EnumCommand.QueryLastTrans, EnumTransErrCode.NoTransInTerminal.getCode());
			return;
		}
		
		busy = true;
		transInfo = para;
		currCommand = EnumCommand.QueryLastTrans;
		
		// The record is loaded into currentTrans, and the result goes out through transFinish() or
		// error(int), both of which clear busy again.
		if (appState.transDao.findTrans(-1, (byte)-1, (byte)-1, appState.currentTrans)) {
			transFinish();
		} else {
			error(EnumTransErrCode.NoTransInTerminal.getCode());
		}
	}
	
	public synchronized void queryAnyTrans(TransInfo para) {
		Log.d(TAG, "queryAnyTrans");
		
		if (busy) {
			error(EnumCommand.QueryAnyTrans, EnumTransErrCode.Busy.getCode());
			return;
		}
		
		if (para.getOldTrace() <= 0) {
			error(EnumCommand.QueryAnyTrans, EnumTransErrCode.ParaError.getCode());
			return;
		}
		
		if (appState.getCurrentBatch().getPendingCount() == 0) {
			error(EnumCommand.QueryAnyTrans, EnumTransErrCode.NoTransInTerminal.getCode());
			return;
		}
		
		busy = true;
		transInfo = para;
		currCommand = EnumCommand.QueryAnyTrans;
		
		// Same as queryLastTrans, except that the caller's old trace is passed to the lookup.
		if (appState.transDao.findTrans(transInfo.getOldTrace(), (byte)-1, (byte)-1, appState.currentTrans)) {
			transFinish();
		} else {
			error(EnumTransErrCode.NoTransInTerminal.getCode());
		}
	}
	
	public synchronized void endTrans() {
		Log.d(TAG, "endTrans");
		
		// There is no busy check, so this may be called while a command runs or waits. It marks
		// EndTrans as current, so a later transFinish() or error(int) reports under it, and it
		// clears the error code before asking the flow to finish.
		busy = true;
		currCommand = EnumCommand.EndTrans;
		appState.setErrorCode(0);
		Controller.business.finish();
	}
}
