/*
 * Base class for the steps of a transaction flow driven by a Business. onCreate(Business) stores
 * the business, applies the default title and transaction type, clears timerSeconds to -1, runs
 * the subclass hook onCreate() and then starts or stops the shared timer depending on what the
 * hook chose. handleMessage routes each incoming event to a hook method by its code; the base
 * hooks mostly log and return an integer code that goes back to the caller. onEnter(Bundle) tries
 * to deliver an entered value as a String, then as long, int, byte and boolean, using INVALID_RET
 * to mean "not handled". Outgoing requests go through static sendRequestToController overloads to
 * Controller.notifyOutboxHandlers, and all actions share the static appState.
 */
package com.brarovik.fuyou.action;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.fuyou.action.settings.AmountAction;
import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.api.StringContant;
import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.business.Business;
import com.brarovik.fuyou.business.TransactionTypes;
import com.brarovik.fuyou.controller.Controller;
import com.brarovik.fuyou.controller.ControllerProtocol;
import com.brarovik.fuyou.service.LEDControl;

public class Action implements ControllerProtocol, ByteConstants, StringContant {
	private static final String TAG = Action.class.getSimpleName();
	/**
	 * One application instance, fetched once when the class loads and shared by every action and
	 * by the static card and timer helpers.
	 */
	protected static final PosApplication appState = PosApplication.getInstance();

	/**
	 * Sentinel meaning "not handled, keep trying."
	 */
	protected static final int INVALID_RET = Integer.MIN_VALUE + 1;

	/**
	 * Written by ActionRegistry.findAction on every lookup; because one instance can serve several
	 * ids, this holds the id of the most recent lookup.
	 */
	private int actionId;

	private String transType;
	private String title;

	/**
	 * Read by adjustTimer: a positive value starts the timer for that many seconds, 0 stops it,
	 * and a negative value leaves it as it is.
	 */
	private int timerSeconds;

	/**
	 * Null until onCreate(Business) runs, so error, skipAction and the UI display data accessors
	 * need onCreate to have run first.
	 */
	protected Business business;

	/**
	 * Order matters: defaults are set before the hook so the hook can override them, and
	 * timerSeconds is reset to -1 so adjustTimer changes the timer only if the hook called
	 * setTimer.
	 */
	public void onCreate(Business business) {
		Log.i(getClass().getSimpleName(), "onCreate()");
		this.business = business;

		setDefaultTitleAndTransType();

		setTimer(-1);

		onCreate();

		adjustTimer();
	}

	public void onCreate() {
	}

	/**
	 * Not called by onCreate(Business); it is an empty hook for subclasses or other callers.
	 */
	public void onCreate(boolean carryOn) {
	}

	/**
	 * msg.obj is cast to Bundle with no check, so it must be a Bundle or null. The result is
	 * whatever the chosen hook returns.
	 */
	public int handleMessage(Message msg) {

		Bundle dBundle = (Bundle) msg.obj;

		int arg1 = msg.arg1;

		int arg2 = msg.arg2;

		// Stays 4 for unknown codes and for pause, resume and clock tick, whose hooks return
		// nothing.
		int ret = 4;

		switch (msg.what) {
		case UI_C_ENTER:
			ret = onEnter(dBundle);
			break;

		case UI_C_BACK:
			ret = onBack();
			break;

		case UI_C_PAUSE:
			onPause();
			break;

		case UI_C_RESUME:
			onResume();
			break;

		case UI_C_BACKSPACE:
			ret = onBackspace();
			break;

		case UI_C_KEY_PRESSED:
			ret = onKeyPressed(arg1);
			break;

		case UI_C_DIALOG_EXIT:
			ret = dialogExit(arg1);
			break;

		case PINPAD_C_OPEN_RESULT:
			ret = openPinpadCompleted(arg1);
			break;

		case PINPAD_C_CLOSE_RESULT:
			ret = closePinpadCompleted(arg1);
			break;

		case PINPAD_C_PIN_RESULT:
			ret = inputPINCompleted(arg1);
			break;

		case PINPAD_C_MAC_RESULT:
			ret = calculateMACCompleted(arg1, dBundle);
			break;

		case PINPAD_C_ENC_RESULT:
			ret = encryptDataCompleted(arg1, dBundle);
			break;

		case PINPAD_C_UPDATE_MK_RESULT:
			ret = updateMasterKeyCompleted(arg1);
			break;

		case PINPAD_C_UPDATE_WK_RESULT:
			ret = updateWorkingKeyCompleted(arg1);
			break;

		case MSR_C_READ_RESULT:
			ret = msrReadCompleted(arg1);
			break;

		case EMV_C_CALLBACK:
			// Both arguments are narrowed to byte, keeping only the low 8 bits; for example arg1
			// 0x1FF arrives as -1.
			ret = emvProcessCallback((byte) arg1, (byte) arg2);
			break;

		case EMV_C_READ_UPCARD_COMPLETED:
			ret = readUPCardCompleted(arg1);
			break;

		case EMV_C_CLOSE_CONTACTLESS_COMPLETED:
			ret = closeContactlessCardCompleted();
			break;

		case TIMER_C_OCCURED:
			ret = timerOccured();
			break;

		case DC_C_HOST_CONNECTED:
			ret = connectHostSuccess();
			break;

		case DC_C_READ_DATA_COMPLETED:
			ret = readHostDataCompleted();
			break;

		case DC_C_PACK_8583_ERROR:
			ret = pack8583Error();
			break;

		case DC_C_UNPACK_8583_ERROR:
			ret = unpack8583Error(arg1);
			break;

		case DC_C_CONNECT_ERROR:
			ret = connectHostError();
			break;

		case DC_C_READ_ERROR:
			ret = readHostDataError();
			break;

		case DC_C_MAC_ERROR:
			ret = checkMACError();
			break;

		case DC_C_HOST_CONNECTING:
			ret = hostConnecting();
			break;

		case DC_C_HOST_READING:
			ret = hostReading();
			break;

		case CLOCK_C_TICK:
			clockTick();
			break;

		case PRINTER_C_PRINT_COMPLETED:
			ret = printCompleted(arg1, arg2);
			break;

		default:
			break;
		}
		return ret;
	}

	/**
	 * 处理message.obj为void类型的消息，如card reader 事件
	 */
	public int handleMessage(int event) {
		// Same default of 4 as the Message overload when the event code is not matched.
		int ret = 4;
		switch (event) {
		case C_BUSINESS_CANCEL:
			ret = onCancel();
			break;

		case C_BUSINESS_CARD_INSERTED:
			ret = cardInserted();
			break;

		case C_BUSINESS_CARD_TAPED:
			ret = cardTaped();
			break;

		case C_BUSINESS_CARD_POWERON_ERROR:
			ret = cardPowerOnError();
			break;

		case C_BUSINESS_CARD_REMOVED:
			ret = cardRemoved();
			break;

		case C_BUSINESS_MORE_CARDS_TAPED:
			ret = moreCardsTaped();
			break;

		default:
			break;
		}

		return ret;
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}

	public void onPause() {
		Log.d(TAG, "onPause");
	}

	public void onFlush(Bundle dispData) {
		sendRequestToController(C_UI_FLUSH_PAGE, dispData);
	}

	public int onBack() {
		Log.d(TAG, "onBack()");
		// Returns 2 for AmountAction or any subclass of it, and 1 for every other action.
		return ((this instanceof AmountAction) ? 2 : 1);
	}

	public int onCancel() {
		// Closes the shared timer before reporting 1, so no timeout arrives after the cancel.
		stopTimer();
		Log.d(TAG, "onCancel()");
		return 1;
	}

	public int onKeyPressed(int key) {
		// Any key press restarts the shared timer countdown before falling through to the default
		// result 4.
		resetTimer();
		Log.d(TAG, "onKeyPressed: " + key);
		return 4;
	}

	public int dialogExit(int id) {
		Log.d(TAG, "dialogExit: " + id);
		return 4;
	}

	public void error(int errorCode) {
		// Passes the code to the owning business, which decides how the flow ends.
		business.abortWithCode(errorCode);
	}

	protected void skipAction() {
		// Moves the business on to its next step without this action producing a result.
		business.advance();
	}

	protected int skipAction(int retValue) {
		business.advance();
		return retValue;
	}

	public int onBackspace() {
		Log.d(TAG, "onBackspace()");
		return 4;
	}

	/**
	 * Example: a bundle with sValue "12" and no lValue goes to onEnter(String), which returns
	 * INVALID_RET for non-blank text. "12" is then parsed and offered to onEnter(long 12),
	 * onEnter(int 12), onEnter(byte 12) and finally onEnter(true). If nothing handles it, the
	 * result is 3. A null bundle also gives 3.
	 */
	public int onEnter(Bundle dBundle) {

		Log.d(TAG, "onEnter()");

		if (dBundle != null) {
			int ret = INVALID_RET;

			String sValue = null;

			if (dBundle.containsKey("sValue")) {
				sValue = dBundle.getString("sValue");
				// A subclass that handles the string directly returns a real code here, which
				// stops the parse below unless the bundle also carries lValue.
				ret = onEnter(sValue);
			}

			// When lValue is present, the numeric chain runs even if the string was handled, and
			// its result replaces the string result.
			boolean isParsed = dBundle.containsKey("lValue");
			if (true == isParsed
					|| (INVALID_RET == ret && sValue != null)) {
				long lValue = 0;
				if (true == isParsed) {
					lValue = dBundle.getLong("lValue");
				} else {
					try {
						// Text such as "abc" or "1.5" fails to parse, isParsed stays false and ret
						// stays INVALID_RET, which becomes 3 below.
						lValue = Long.parseLong(sValue);
						isParsed = true;
					} catch (NumberFormatException e) {
					}
				}
				if (true == isParsed) {
					// The casts truncate: an lValue of 300 reaches onEnter(int) as 300 but
					// onEnter(byte) as 44. The boolean overload is true for any nonzero value, and
					// its result is taken as is.
					if (INVALID_RET == (ret = onEnter(lValue)) // from highest to lowest
							&& INVALID_RET == (ret = onEnter((int) lValue)) //
							&& INVALID_RET == (ret = onEnter((byte) lValue))) {
						ret = onEnter(0 != lValue);
					}
				}
			}

			// Any path that no overload handled ends as 3.
			if (INVALID_RET == ret) {
				ret = 3;
			}
			return ret;
		}
		return 3;
	}

	public int onEnter(String value) {
		// The base string handler only reacts to null, empty or blank input.
		return onSkip(value);
	}

	/**
	 * 返回INVALID_RET表示继续执行onEnter(Bundle)剩余的转换尝试
	 */
	public int onEnter(long lValue) {
		return INVALID_RET;
	}

	public int onEnter(int value) {
		return INVALID_RET;
	}

	public int onEnter(byte value) {
		return INVALID_RET;
	}

	public int onEnter(boolean value) {
		return INVALID_RET;
	}

	protected int onSkip(String value) {
		// TextUtils.isEmpty is true for null or length 0, so null goes to onEmpty. Whitespace-only
		// text goes to onTrimmedEmpty. Any other text stays INVALID_RET so that onEnter(Bundle)
		// can try a numeric parse.
		int ret = INVALID_RET;
		if (TextUtils.isEmpty(value)) {
			ret = onEmpty();
		} else if (0 == TextUtils.getTrimmedLength(value)) {
			ret = onTrimmedEmpty();
		}
		return ret;
	}

	/**
	 * the entered value is empty
	 */
	protected int onEmpty() {
		return INVALID_RET;
	}

	/**
	 * the entered value contains whitespace only
	 */
	protected int onTrimmedEmpty() {
		return INVALID_RET;
	}

	public int openPinpadCompleted(int status) {
		Log.d(TAG, "openPinpadCompleted");
		return 4;
	}

	public int inputPINCompleted(int status) {
		Log.d(TAG, "inputPINCompleted");
		return 4;
	}

	public int closePinpadCompleted(int status) {
		Log.d(TAG, "closePinpadCompleted");
		return 4;
	}

	public int calculateMACCompleted(int status, Bundle dBundle) {
		Log.d(TAG, "calculateMACCompleted");
		return 4;
	}

	public int encryptDataCompleted(int status, Bundle dBundle) {
		Log.d(TAG, "encryptDataCompleted");
		return 4;
	}

	public int updateMasterKeyCompleted(int status) {
		Log.d(TAG, "updateMasterKeyCompleted");
		return 4;
	}

	public int updateWorkingKeyCompleted(int status) {
		Log.d(TAG, "updateWorkingKeyCompleted");
		return 4;
	}

	public int printCompleted(int status, int what) {
		Log.d(TAG, "printCompleted: " + status);
		return 4;
	}

	public int msrReadCompleted(int status) {
		Log.d(TAG, "msrReadCompleted");
		return 4;
	}

	/**
	 * card has been inserted
	 */
	public int cardInserted() {
		Log.d(TAG, "cardInserted");
		return 4;
	}

	/**
	 * card has been tapped
	 */
	public int cardTaped() {
		Log.d(TAG, "cardTaped");
		return 4;
	}

	/**
	 * card could not be powered on
	 */
	public int cardPowerOnError() {
		Log.d(TAG, "cardPowerOnError");
		return 4;
	}

	/**
	 * more than one card has been tapped
	 */
	public int moreCardsTaped() {
		Log.d(TAG, "moreCardsTaped");
		return 4;
	}

	/**
	 * card has been removed
	 */
	public int cardRemoved() {
		Log.d(TAG, "cardRemoved");
		return 4;
	}

	public int emvProcessCallback(byte procCode, byte onlineResult) {
		Log.d(TAG, "emvProcessCallback");
		return 4;
	}

	public int readUPCardCompleted(int status) {
		Log.d(TAG, "readUPCardCompleted");
		return 4;
	}

	public int closeContactlessCardCompleted() {
		Log.d(TAG, "closeContactlessCardCompleted");
		return 4;
	}

	public int connectHostSuccess() {
		Log.d(TAG, "connectHostSuccess");
		return 4;
	}
	
	public int hostConnecting() {
		Log.d(TAG, "hostConnecting");
		return 4;
	}
	
	public int hostReading() {
		Log.d(TAG, "hostReading");
		return 4;
	}

	public int connectHostError() {
		Log.d(TAG, "connectHostError");
		return 4;
	}

	public int readHostDataCompleted() {
		Log.d(TAG, "readHostDataCompleted");
		return 4;
	}
	
	public int readHostDataError() {
		Log.d(TAG, "readHostDataError");
		return 4;
	}

	public int pack8583Error() {
		Log.d(TAG, "pack8583Error");
		return 4;
	}

	public int unpack8583Error(int responseCode) {
		Log.d(TAG, "unpack8583Error");
		return 4;
	}
	
	public int checkMACError() {
		Log.d(TAG, "checkMACError");
		return 4;
	}

	public void clockTick() {
	}

	public int timerOccured() {
		Log.d(TAG, "timerOccured");
		// Returns 1 on timeout, the same code onCancel gives.
		return 1;
	}

	protected void showToast(String sMessage) {
		// Both argument slots are -1, and the trailing arguments are passed as key then value,
		// here "sMessage" with the text.
		sendRequestToController(C_UI_TOAST, -1, -1, "sMessage", sMessage);
	}

	protected void showDialog(String sTitle, String sMessage) {
		sendRequestToController(C_UI_DIALOG, -1, -1, "sTitle", sTitle, "sMessage", sMessage);
	}

	public void continuePrintReceipt() {
		// Bumps the shared receiptCopy counter before each further print request, so the count
		// grows with every continuation.
		appState.receiptCopy++;
		printReceipt();
	}

	public void printReceipt() {
		sendRequestToController(C_PRINTER_PRINT, P_RECEIPT);
	}

	public void beepMoveCard() {
	}

	public void beepError() {
	}

	public void stopBeep() {
	}

	protected void setDefaultTitleAndTransType() {
		setTitleAndTransType(null, null);
	}

	protected void setTitleAndTransType(String title, String transType) {
		// A null transaction type is replaced by getDefaultTransType().
		if (transType == null)
			transType = getDefaultTransType();

		// When the current transaction type is 35 and trackDone is set, the stored type is the
		// chineseName of code 1, whatever was passed. The default title below is still derived
		// from the passed or default type, not from this override.
		if (appState.currentTrans.getType() == 35
				&& appState.trackDone == true) {
			setTransType(TransactionTypes.findByCode(1).chineseName);
			
		} else {
			setTransType(transType);
		}

		if (title == null)
			title = getDefaultTitle(transType);

		setTitle(title);
	}

	protected void adjustTimer() {
		// Only a positive or zero value changes the timer; the -1 left by onCreate means the timer
		// keeps its current state.
		if (0 < timerSeconds) {
			Action.startTimer(timerSeconds);
		} else if (0 == timerSeconds) {
			Action.stopTimer();
		}
	}

	protected void setTimer(int timerSeconds) {
		this.timerSeconds = timerSeconds;
	}

	protected void setTimer(boolean on) {
		// false sets 0 (stop). true keeps an existing positive value, otherwise uses 30; for
		// example, after onCreate reset it to -1, setTimer(true) gives 30.
		setTimer(!on ? 0 : (0 < timerSeconds ? timerSeconds : 30));
	}

	public static void startTimer(int timeoutSeconds) {
		sendRequestToController(C_TIMER_OPEN, timeoutSeconds);
	}

	public static void stopTimer() {
		sendRequestToController(C_TIMER_CLOSE);
	}

	public static void resetTimer() {
		sendRequestToController(C_TIMER_RESET);
	}

	protected static void sendRequestToController(int what) {
		// Static so the card and timer helpers can send requests without an action instance.
		Controller.notifyOutboxHandlers(what);
	}

	protected static void sendRequestToController(int what, int arg1) {
		Controller.notifyOutboxHandlers(what, arg1);
	}

	protected static void sendRequestToController(int what, Bundle dBundle) {
		Controller.notifyOutboxHandlers(what, dBundle);
	}

	protected static void sendRequestToController(int what, int arg1, int arg2) {
		Controller.notifyOutboxHandlers(what, arg1, arg2);
	}

	protected static void sendRequestToController(int what, int arg1, Bundle dBundle) {
		// This overload always sends -1 as arg2.
		Controller.notifyOutboxHandlers(what, arg1, -1, dBundle);
	}

	protected static void sendRequestToController(int what, int arg1, int arg2, Object... params) {
		Controller.notifyOutboxHandlers(what, arg1, arg2, params);
	}

	protected static void sendRequestToController(int what, int arg1, int arg2, Bundle dBundle) {
		Controller.notifyOutboxHandlers(what, arg1, arg2, dBundle);
	}

	public static void openAllCards() {
		// Passing false skips the flag checks, so all three open requests are always sent.
		Action.openMSR(false);
		Action.openContactCard(false);
		Action.openContactlessCard(false);
	}

	public static void closeAllCards() {
		Action.closeMSR(false);
		Action.closeContactCard(false);
		Action.closeContactlessCard(false);
		// Also switches off every LED, including the blue one that openContactlessCard turns on.
		appState.led.turnOffAllLights();
	}

	public static void openMSR(boolean checkPresence) {
		// With checkPresence true, the request is sent only while appState flag 256 is not set;
		// with false it is always sent.
		if (!checkPresence || !appState.isFlagSet(256))
			sendRequestToController(C_MSR_READ);
	}

	public static void closeMSR(boolean checkPresence) {
		if (!checkPresence || !appState.isFlagSet(256))
			sendRequestToController(C_MSR_CANCEL);
	}

	public static void openContactCard(boolean checkPresence) {
		// Same rule as the reader above, but checks appState flag 512.
		if (!checkPresence || !appState.isFlagSet(512))
			sendRequestToController(C_EMV_OPEN_CONTACT_CARD);
	}

	public static void closeContactCard(boolean checkPresence) {
		if (!checkPresence || !appState.isFlagSet(512))
			sendRequestToController(C_EMV_CLOSE_CONTACT_CARD);
	}

	public static void openContactlessCard(boolean checkPresence) {
		if (!checkPresence || !appState.isFlagSet(1024)) {
			// Leaves only the blue LED lit before asking for the reader to open.
			appState.led.turnOnOnly(LEDControl.LIGHT_BLUE);
			sendRequestToController(C_EMV_OPEN_CONTACTLESS_CARD);
		}
	}

	public static void closeContactlessCard(boolean checkPresence) {
		// Unlike the open call, this does not change the LEDs; closeAllCards handles that.
		if (!checkPresence || !appState.isFlagSet(1024)) {
			sendRequestToController(C_EMV_CLOSE_CONTACTLESS_CARD);
		}
	}

	public int getId() {
		return actionId;
	}

	public void setId(int id) {
		this.actionId = id;
	}

	protected String getTitle() {
		return title;
	}

	protected void setTitle(String title) {
		this.title = title;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	protected String getDefaultTransType() {
		// The default type is the string appState.getNowStr() returns.
		return appState.getNowStr();
	}

	protected String getDefaultTitle(String transType) {
		return null;
	}

	protected Bundle getUIDispData() {
		// Display data lives in the business extras, so it is shared with whatever else reads that
		// business.
		return business.getExtras();
	}

	protected void setUIDispData(Bundle dBundle) {
		business.setExtras(dBundle);
	}

	protected void setUIDispData(String errDesc) {
		// Replaces the whole extras bundle with a new one that holds only the "sError" text.
		Bundle dBundle = new Bundle();
		dBundle.putString("sError", errDesc);
		setUIDispData(dBundle);
	}

	protected void setUIDispData(int errorCode) {
		// Looks up the message text for the code in EnumTransErrCode, then stores it as the error
		// display data.
		setUIDispData(EnumTransErrCode.getMessage(errorCode));
	}
}
