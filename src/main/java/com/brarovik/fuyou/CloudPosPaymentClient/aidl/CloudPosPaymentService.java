/*
 * Connects an AIDL payment interface to the terminal's shared transaction state. A bound client
 * sends a request code with JSON, and handleRequest checks the card, amount and password fields
 * and copies them into the current transaction. It then either answers directly (status query,
 * settings read or write) or calls runTransaction. runTransaction starts the business flow or the
 * host activity and blocks the binder thread on a semaphore until exitTrans, called when the
 * transaction ends, fills in the result through appendRespInfo and releases it. The static
 * respJson holds one request's response from handleRequest until finishResponse serializes it and
 * sets it back to null.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.business.ActionRouter;
import com.brarovik.fuyou.controller.Controller;
import com.brarovik.fuyou.iso8583.ResponseCode;
import com.brarovik.fuyou.iso8583.ResponseCodes;
import com.brarovik.fuyou.screen.FragmentHostActivity;
import com.brarovik.fuyou.service.EMVFunction;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.HexUtils;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import com.brarovik.fuyou.api.EnumTransErrCode;

public class CloudPosPaymentService extends Service implements ByteConstants {
	private final static String logTag = CloudPosPaymentService.class
			.getSimpleName();

	@Override
	public IBinder onBind(Intent arg0) {
		// Every bind gets the same binder instance, built around this service.
		return binder;
	}

	private final ICloudPay$Stub binder = new CloudPayBinder(this);
	/**
	 * Application singleton that holds the current transaction, the config store and the operator
	 * id that every method here reads and writes.
	 */
	protected final static PosApplication terminal = PosApplication
			.getInstance();
	/**
	 * Starts with zero permits, so acquire in runTransaction always blocks until exitTrans
	 * releases one.
	 */
	private static Semaphore transSemaphore = new Semaphore(0);
	// set while a call waits in runTransaction, so that only its transaction's end releases it
	private static final AtomicBoolean inTransaction = new AtomicBoolean();

	/**
	 * Starts as the parsed request itself, so the request's own keys go back to the client unless
	 * they are removed or overwritten by result keys.
	 */
	static JSONObject respJson;

	/**
	 * Operator id used while a request runs. It starts as "01" and becomes the signed-in code
	 * after a case 11 request by an operator of type 1.
	 */
	private static String operatorCode = "01";
	/**
	 * Keeps appendRespInfo to one write of result fields per request; handleRequest clears it.
	 */
	private static boolean responseAppended;

	// triples of: json key, value kind ("0" string, "1" int, "2"/"3" flag), config index
	private static String[] settingKeys = { "mid", "0", Integer.toString(1),
			"tid", "0", Integer.toString(2), "merchantName", "0",
			Integer.toString(0), "maxRefundAmount", "1",
			Integer.toString(15), "priIP", "0", Integer.toString(3), "priPort",
			"1", Integer.toString(18), "secIP", "0", Integer.toString(4),
			"secPort", "1", Integer.toString(19), "tpdu", "0",
			Integer.toString(5), "commTimeout", "1", Integer.toString(13),
			"commRetry", "1", Integer.toString(12), "autoLogoff", "2",
			Integer.toString(42), "tip", "2", Integer.toString(95),
			"tipPercent", "1", Integer.toString(21), "transRetry", "1",
			Integer.toString(11), "traceNo", "1", Integer.toString(22),
			"receipt", "1", Integer.toString(6), "batchPrintDetail", "2",
			Integer.toString(44), "elecSign", "2", Integer.toString(52),
			"manualCard", "2", Integer.toString(22), "cardOnVoidSale", "2",
			Integer.toString(24), "cardOnVoidComp", "2",
			Integer.toString(26), "pinOnVoidSale", "2", Integer.toString(32),
			"pinOnCancel", "2", Integer.toString(34), "pinOnVoidComp", "2",
			Integer.toString(38), "pinOnComp", "2", Integer.toString(36),
			"maxTrans", "1", Integer.toString(16), "keyIndex", "1",
			Integer.toString(14), "aidlMode", "1", Integer.toString(27),
			"voidSale", "3", Integer.toString(13), "balance", "3",
			Integer.toString(0), "auth", "3", Integer.toString(4), "offline",
			"3", Integer.toString(9), "refund", "3", Integer.toString(3),
			"cancel", "3", Integer.toString(5), "authComp", "3",
			Integer.toString(7), "authSettle", "3", Integer.toString(6),
			"voidComp", "3", Integer.toString(8), "load", "3",
			Integer.toString(37), "upCash", "3", Integer.toString(35),

	};

	/**
	 * Returns "00" when the outcome is in respJson; any other value is an error code or error text
	 * that finishResponse turns into RespCode/RespDesc. A request that isn't valid JSON returns
	 * "101" before the operator id is touched.
	 */
	String handleRequest(int reqCode, String jsonReq) {
		try {
			respJson = new JSONObject(jsonReq);
		} catch (org.json.JSONException e) {
			return "101";
		}
		responseAppended = false;
		String operator = terminal.getOperatorId();
		// The terminal operator is swapped for this request only; the finally block puts the
		// previous one back on every return path.
		terminal.setOperatorId(operatorCode);
		try {
			// -1 means the transaction type is taken from the request
			if (reqCode == -1) {
				// With no TransType in the request, type 1 is used.
				reqCode = respJson.optInt("TransType", 1);
			}

			int cardControl = respJson.optInt("CardControl", 0);
			// CardControl 2 continues a transaction whose card was read by an earlier call with
			// CardControl 1, so that stored state must still be 1. Any value other than 1 or 2 is
			// treated as 0.
			if (cardControl == 2) {
				if (terminal.currentTrans.getCardControl() != 1) {
					return "卡状态异常";
				}
			} else if (cardControl == 1) {
			} else {
				cardControl = 0;
			}

			// Only a valid continuation keeps the previous state, so the card data read earlier
			// survives into this call.
			if (cardControl != 2 || terminal.currentTrans.getCardControl() != 1) {
				terminal.resetState();
			}

			String track2 = respJson.optString("cardInfo2").trim();
			String track3 = respJson.optString("cardInfo3").trim();
			String cardNum = respJson.optString("CardNum").trim();
			// When track 2 is given, a card number must be extractable from it, else "101". An
			// explicit CardNum takes priority over the number taken from the track.
			if (!TextUtils.isEmpty(track2)) {
				String trackCardNum = AmountFormatter.getCardNumFromTrack2(track2);
				if (TextUtils.isEmpty(trackCardNum)) {
					return "101";
				}
				if (TextUtils.isEmpty(cardNum) && !TextUtils.isEmpty(trackCardNum)) {
					cardNum = trackCardNum;
				}
			}

			// A continuation must name the stored card; a match by card number or by track 2 is
			// enough, and failing both returns "101".
			if (cardControl == 2
					&& !cardNum.equals(terminal.currentTrans.getPan())
					&& !track2.equals(terminal.currentTrans.getTrack2())) {
				return "101";
			}

			terminal.currentTrans.setCardControl(cardControl);
			terminal.currentTrans.setCardInserted(respJson
					.optInt("CardInserted", 0) == 1);
			// Card data is written only for new transactions; a supplied track 2 sets entry mode
			// 2.
			if (cardControl != 2) {
				terminal.currentTrans.setPan(cardNum);
				terminal.currentTrans.setTrack2(track2);
				terminal.currentTrans.setTrack3(track3);
				if (!TextUtils.isEmpty(track2)) {
					terminal.currentTrans.setPosEntryMode((byte) 2);
				}
			}

			// parse amount info
			if (respJson.has("TransAmount")) {
				int amount = respJson.getInt("TransAmount");
				Log.d(logTag, "amount:" + amount);
				// Accepted range is 1 to 999999999, so 0 and 1000000000 both return the error
				// text.
				if (amount > 999999999 || amount <= 0) {
					return "金额格式错误";
				}
				terminal.currentTrans.setAmountPreset(true);
				terminal.currentTrans.setTransAmount(amount);
				// On a continued chip-card transaction (entry mode 5), the card has already been
				// read, so the amount is also passed to the EMV layer.
				if (cardControl == 2
						&& terminal.currentTrans.getPosEntryMode() == 5) {
					EMVFunction.setEMVTransAmount(amount);
				}
			}

			// Cleared on each request so a flag from an earlier request doesn't carry over.
			terminal.noPrintReceipt = false;
			if(respJson.has("NoPrintReceipt")){
				Log.e("NoPrintReceipt", respJson.getString("NoPrintReceipt"));
				
				terminal.noPrintReceipt = respJson.getInt("NoPrintReceipt")==1;
			}
			switch (reqCode) {
			case 0:
				runTransaction(0);
				return "00";
			case 1:
				runTransaction(1);
				return "00";
			case 3:
				// AdminPass, if present, must equal config string 7, else "108"; a match marks the
				// PIN as checked on the current transaction.
				if (respJson.has("AdminPass")) {
					if (!respJson.getString("AdminPass").equals(
							terminal.config.getString(7))) {
						return "108";
					}
					terminal.currentTrans.setPinChecked(true);
				}
				runTransaction(3);
				return "00";
			case 11: {
				String opCode = respJson.optString("OptCode");
				String pass = respJson.optString("OptPass");
				// The credentials are removed so the response built from respJson doesn't echo
				// them back.
				respJson.remove("OptCode");
				respJson.remove("OptPass");
				String err = terminal.checkOperatorPassword(opCode,
						pass);
				if (err != null) {
					return err;
				}
				// Only operator type 1 becomes the request operator and runs transaction 11; any
				// other type calls runTransaction with -1.
				int operatorType = terminal.currentOperatorType();
				int transType = -1;
				if (1 == operatorType) {
					operatorCode = opCode;
					transType = 11;
				}
				runTransaction(transType);
				respJson.put("OperatorType", operatorType);
				return "00";
			}
			case 13: {
				if (respJson.has("AdminPass")) {
					if (!respJson.getString("AdminPass").equals(
							terminal.config.getString(7))) {
						return "108";
					}
					terminal.currentTrans.setPinChecked(true);
				}
				if (respJson.has("OriTraceNo")) {
					int traceNo = respJson.getInt("OriTraceNo");
					// Original trace numbers must fit in six digits, 1 to 999999.
					if (traceNo <= 0 || traceNo > 999999) {
						return "凭证号格式错";
					}
					terminal.currentTrans.setOldTrace(traceNo);
					terminal.currentTrans.setOriTracePreset(true);
				}
				runTransaction(13);
				return "00";
			}
			case 59:
				// Returns "113" when the current batch has no pending records, without starting
				// anything.
				if (terminal.getCurrentBatch().getPendingCount() == 0) {
					return "113";
				}

				runTransaction(59);
				return "00";
			case 99:
				// Status query answered from config and current state without running a
				// transaction.
				respJson.put("MerchantName", terminal.config.getString(0));
				respJson.put("MerchantID", terminal.config.getString(1));
				respJson.put("TerminalID", terminal.config.getString(2));
				respJson.put("OperatorID", terminal.getOperatorId());
				respJson.put("SignOn", terminal.config.isSwitcherSet(0) ? "1"
						: "0");
				respJson.put("CardControl",
						terminal.currentTrans.getCardControl());

				respJson.put("RespCode", "00");
				respJson.put("RespDesc", "查询成功");
				return "00";
			case 147:
				runTransaction(147);
				return "00";
			case 500:
				queryAllSettings();
				return "00";
			case 501:
				// The response starts empty so the submitted settings aren't echoed. Both outcomes
				// return "00" and report success or failure in RespCode ("00" or "FF").
				respJson = new JSONObject();
				if(applySettings(jsonReq)){
					respJson.put("RespCode", "00");
					respJson.put("RespDesc", "设置成功");
					return "00";
				}else{
					respJson.put("RespCode", "FF");
					respJson.put("RespDesc", "设置失败,请检查参数格式是否正确");
					return "00";
				}
			default:
				// Any other code runs only if ActionRouter knows it; otherwise control falls
				// through to "104".
				if (ActionRouter.getCodes(reqCode) != null) {
					runTransaction(reqCode);
					return "00";
				}
			}
			return "104";
		} catch (JSONException e) {
			e.printStackTrace();
			return "101";
		} finally {
			terminal.setOperatorId(operator);
		}
	}

	/**
	 * Walks settingKeys three entries at a time: key, value kind, config index. Kind 0 reads a
	 * string, kind 1 an int, kind 2 a switcher and kind 3 a flag; kinds 2 and 3 are reported as
	 * "1"/"0". A JSON failure leaves the keys already added and sets RespCode "101".
	 */
	private void queryAllSettings() {
		try {
			for (int i = 0; i < settingKeys.length; i += 3) {
				if (settingKeys[i + 1].equals("0")) {// string
					respJson.put(
							settingKeys[i],
							terminal.config
									.getString(Integer.parseInt(settingKeys[i + 2])));
				} else if (settingKeys[i + 1].equals("1")) {// int
					respJson.put(
							settingKeys[i],
							terminal.config.getInt(Integer
									.parseInt(settingKeys[i + 2])));
				} else if (settingKeys[i + 1].equals("2")) {// bool
															// for
															// settings
					respJson.put(
							settingKeys[i],
							(terminal.config.isSwitcherSet(Integer
									.parseInt(settingKeys[i + 2])) ? "1" : "0"));
				} else if (settingKeys[i + 1].equals("3")) {// bool
															// for
															// configurations
					respJson.put(
							settingKeys[i],
							(terminal.config.isFlagSet(Integer
									.parseInt(settingKeys[i + 2])) ? "1" : "0"));
				}
			}

			respJson.put("RespCode", "00");
			respJson.put("RespDesc", "查询成功");
		} catch (JSONException e) {
			try {
				respJson.put("RespCode", "101");
				respJson.put("RespDesc", ErrorResponse
						.getResponseDesc("101"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for an absent key so applySettings skips it; for a present numeric value
	 * getString gives its text form.
	 */
	private String getJsonString(JSONObject json, String name) throws JSONException {
		if (json.has(name)) {
			return json.getString(name);
		}
		return null;
	}

	/**
	 * Writes each setting key that is present, converting by the same kinds as queryAllSettings;
	 * kinds 2 and 3 are true only for "1". Any exception, such as "priPort":"abc" failing
	 * parseInt, returns false, and settings written earlier in the loop stay written.
	 */
	private boolean applySettings(String jsonReq) {
		try {
			JSONObject json = new JSONObject(jsonReq);

			for (int i = 0; i < settingKeys.length; i += 3) {
				String val;
				if ((val = getJsonString(json, settingKeys[i])) != null) {
					if (settingKeys[i + 1].equals("0")) {// string
						terminal.config.setString(
								Integer.parseInt(settingKeys[i + 2]), val);
					} else if (settingKeys[i + 1].equals("1")) {// int
						terminal.config.setInt(
								Integer.parseInt(settingKeys[i + 2]),
								Integer.parseInt(val));
					} else if (settingKeys[i + 1].equals("2")) {// bool
																// for
																// settings
						terminal.config.setSwitcher(
								Integer.parseInt(settingKeys[i + 2]),
								val.equals("1"));
					} else if (settingKeys[i + 1].equals("3")) {// bool
																// for
																// configurations
						terminal.config.setFlag(
								Integer.parseInt(settingKeys[i + 2]),
								val.equals("1"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Marks the call as waiting before starting anything, so the exitTrans from this transaction's
	 * end can release it.
	 */
	static void runTransaction(int transType) {
		inTransaction.set(true);
		if (terminal.currentTrans.getCardControl() != 2) {
			// aidlState 1 for a fresh start; a continuation (CardControl 2) keeps its existing
			// state.
			terminal.aidlState = 1;
		}
		terminal.setTransType(transType);
		// Type 11 runs through the Controller without opening the host activity; the other types
		// open FragmentHostActivity, which needs FLAG_ACTIVITY_NEW_TASK because it is started from
		// the application context.
		if (terminal.getTransType() == 11) {
			terminal.aidlState = 2;
			Controller.startBusiness(terminal.getTransType());
		} else {
			Intent intent = new Intent(terminal, FragmentHostActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			terminal.startActivity(intent);
		}
		// block the caller until exitTrans() releases the permit
		try {
			// The binder thread stays here until the transaction ends, so respJson is complete
			// when handleRequest returns "00".
			transSemaphore.acquire(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * getAndSet makes only the first call after runTransaction release a permit; calls when
	 * nothing is waiting do nothing.
	 */
	public static void exitTrans() {
		if (inTransaction.getAndSet(false)) {// in Transaction
			// aidlState becomes 4 unless this was a card-read-only step (CardControl 1).
			if (terminal.currentTrans.getCardControl() != 1) {
				terminal.aidlState = 4;
			}
			appendRespInfo();
			Log.i("CloudPosPaymentService", "exitTrans:" + respJson.optString("RespCode"));
			transSemaphore.release();
		}
	}

	/**
	 * Chooses RespCode/RespDesc by priority. A terminal error code above 0 gives "FF". No host
	 * response gives "102", except for a card-read-only step, which returns the card number and
	 * whether it was a chip read. An accepted response gives "00" plus the detail fields. Status
	 * 0, or status 2 with read mode 3, gives "FE". Otherwise the host's code is used with its
	 * description.
	 */
	public static void appendRespInfo() {
		try {
			if (responseAppended) {
				return;
			}
			responseAppended = true;
			boolean accepted = false;

			byte[] respCode = terminal.currentTrans.getHostResponseCode();
			String _respCode = "00";
			String _respDesc = "交易成功";

			final int status = terminal.currentTrans.getResponseCode();
			int errCode = terminal.getErrorCode();
			if (errCode > 0) {// current transaction error
				_respCode = "FF";
				_respDesc = EnumTransErrCode.getMessage(errCode);
			} else if (null == respCode) {
				if (terminal.currentTrans.getCardControl() != 1) {
					_respCode = "102";
					_respDesc = ErrorResponse.getResponseDesc(_respCode);
				} else {
					respJson.put("CardNum", terminal.currentTrans.getPan());
					respJson.put("CardInserted", (terminal.currentTrans.getPosEntryMode() == 5 ? 1 : 0));
				}
			} else if (terminal.isResponseAccepted()) {
				accepted = true;
			} else
				if (status == 0
						|| (status == 2 && terminal.currentTrans
								.getCardReadMode() == 3)) {
					_respCode = "FE";
					_respDesc = "交易拒绝";
				} else {
					// A host code of "00" (or empty) that wasn't accepted is still reported as the
					// "FE" decline; an unknown code keeps the host value with the generic failure
					// text.
					_respCode = new String(respCode);
					if (TextUtils.isEmpty(_respCode) || _respCode.equals("00")) {
						_respCode = "FE";
						_respDesc = "交易拒绝";
					} else {
						ResponseCode responseCode = ResponseCodes
								.findByCode(_respCode);
						_respDesc = (responseCode == null) ? "交易失败"
								: responseCode.getDescription();
					}
				}

			respJson.put("RespCode", _respCode);
			respJson.put("RespDesc", _respDesc);
			if (accepted) {
				respJson.put("MID", terminal.currentTrans.getMid());
				respJson.put("TID", terminal.currentTrans.getTid());
				respJson.put("OptCode", terminal.getOperatorId());
				respJson.put("TransDate", terminal.currentTrans.getTransDate());
				respJson.put("TransTime", terminal.currentTrans.getTransTime());
				// Success detail depends on the terminal transaction type: 0 adds the balance, 11
				// the batch number, and all others the full record below.
				switch (terminal.getTransType()) {
				case 0:
					respJson.put("BalanceAmount", terminal.currentTrans.getBalanceAmount());
					break;
				case 11:
					respJson.put("BatchNum", terminal.getCurrentBatch().getBatchNumber());
					break;
				default:
					respJson.put("BatchNum", terminal.currentTrans.getBatchNumber());
					respJson.put("TransDate", terminal.currentTrans.getTransDate());
					respJson.put("TransTime", terminal.currentTrans.getTransTime());
					respJson.put("IssuerName", terminal.currentTrans.getIssuerName());
					respJson.put("AcquirerName", terminal.currentTrans.getAcquirerName());
					respJson.put("CardNum", terminal.currentTrans.getPan());
					respJson.put("EnterMode", terminal.currentTrans.getPosEntryMode());
					respJson.put("TransType",
							Integer.toString(terminal.currentTrans.getType()));
					respJson.put("Expiry", terminal.currentTrans.getExpiryDate());
					// Trace and amount are left-padded to fixed widths, 6 and 12 characters.
					respJson.put("CertNum",
							HexUtils.padLeft(
									Integer.toString(terminal.currentTrans.getTrace()),
									6));
					respJson.put("AuthCode", terminal.currentTrans.getAuthorizationCode());
					respJson.put("ReferCode", terminal.currentTrans.getRrn());
					if (terminal.currentTrans.getTransAmount() > 0)
						respJson.put(
								"TransAmount",
								HexUtils.padLeft(Integer.toString(terminal.currentTrans
										.getTransAmount()), 12));
					respJson.put("FeeAmount", terminal.currentTrans.getFee());
					if (terminal.currentTrans.getType() == 17) {
						respJson.put("Installment",
								terminal.currentTrans.getInstallment());
						respJson.put("FirstTermAmount",
								terminal.currentTrans.getFirstTermAmount());
						respJson.put("FeePayType",
								terminal.currentTrans.getFeePayType());
						if (terminal.currentTrans.getFeePayType() == 48) {
							respJson.put("Fee", terminal.currentTrans.getFee());
						} else {
							respJson.put("FirstTermFee",
									terminal.currentTrans.getFirstTermFee());
							respJson.put("PerTermFee",
									terminal.currentTrans.getPerTermFee());
						}
					} else if (terminal.currentTrans.getType() == 24) {
						respJson.put("MobileNumber",
								terminal.currentTrans.getMobileNumber());
					} else if (terminal.currentTrans.getType() == 20) {
						respJson.put("GoodsCode",
								terminal.currentTrans.getGoodsCode());
						respJson.put("Bonus", terminal.currentTrans.getBonus());
						respJson.put("BonusBalance",
								terminal.currentTrans.getBalanceAmount());
						respJson.put("SelfPayAmount",
								terminal.currentTrans.getSelfPayAmount());
					} else if (terminal.currentTrans.getType() == 13
							|| terminal.currentTrans.getType() == 14
							|| terminal.currentTrans.getType() == 8
							|| terminal.currentTrans.getType() == 25
							|| terminal.currentTrans.getType() == 21
							|| terminal.currentTrans.getType() == 27
							|| terminal.currentTrans.getType() == 32
							|| terminal.currentTrans.getType() == 18) {
						respJson.put("OldTrace", HexUtils.padLeft(
								Integer.toString(terminal.currentTrans.getOldTrace()),
								6));
						if (terminal.currentTrans.getType() == 8) {
							respJson.put("OldAuthCode",
									terminal.currentTrans.getOldAuthCode());
						}
					} else if (terminal.currentTrans.getType() == 3
							|| terminal.currentTrans.getType() == 23
							|| terminal.currentTrans.getType() == 28) {
						respJson.put("OldRRN", terminal.currentTrans.getOldRrn());
						respJson.put("OldTransDate",
								terminal.currentTrans.getOldTransDate());
					} else if (terminal.currentTrans.getType() == 36) {
						respJson.put("OldTransDate",
								terminal.currentTrans.getOldTransDate());
						respJson.put("OldTID", terminal.currentTrans.getOldTid());
						respJson.put("OldBatch", HexUtils.padLeft(
								Integer.toString(terminal.currentTrans.getOldBatch()),
								6));
						respJson.put("OldTrace", HexUtils.padLeft(
								Integer.toString(terminal.currentTrans.getOldTrace()),
								6));
					} else if (terminal.currentTrans.getType() == 7
							|| terminal.currentTrans.getType() == 5) {
						respJson.put("OldAuthCode",
								terminal.currentTrans.getOldAuthCode());
					}

					// Chip data is added only for entry modes 5, 7 or -104 combined with one of
					// the listed transaction types.
					if ((terminal.currentTrans.getPosEntryMode() == 5
							|| terminal.currentTrans.getPosEntryMode() == -104 || terminal.currentTrans
							.getPosEntryMode() == 7)
							&& (terminal.currentTrans.getType() == 1
									|| terminal.currentTrans.getType() == 17
									|| terminal.currentTrans.getType() == 20
									|| terminal.currentTrans.getType() == 4
									|| terminal.currentTrans.getType() == 35)) {
						
							// Added only when the balance is not negative.
							if(terminal.currentTrans.getEcBalance()>=0){
								respJson.put("ECBalanc",terminal.currentTrans.getEcBalance());
							}
						respJson.put("CSN", HexUtils.padLeft(
								Byte.toString(terminal.currentTrans.getCsn()), 2));
						respJson.put("UNPRNUM", terminal.currentTrans.getUnpredictableNumber());
						// Cryptogram type 0 reports the value as ARQC, any other type as TC.
						if (terminal.currentTrans.getCryptogramType() == 0) {
							respJson.put("ARQC", terminal.currentTrans.getArqc());
						} else {
							respJson.put("TC", terminal.currentTrans.getTc());
						}
						respJson.put("TVR", terminal.currentTrans.getTvr());
						respJson.put("AID", terminal.currentTrans.getAid());
						respJson.put("TSI", terminal.currentTrans.getTsi());
						respJson.put("ATC", terminal.currentTrans.getAtc());
						respJson.put("APPLAB", terminal.currentTrans.getAppLabel());
						respJson.put("APPNAME", terminal.currentTrans.getAppName());
						respJson.put("AIP", terminal.currentTrans.getAip());
						respJson.put("IAD", terminal.currentTrans.getIad());
						respJson.put("TermCap", terminal.config.getString(13));
						if (!TextUtils.isEmpty(terminal.currentTrans.getProductIdentity())) {
							respJson.put("ProductIdentity",
									terminal.currentTrans.getProductIdentity());
						}
					}

					if (terminal.currentTrans.getHostText1().length() > 0) {
						respJson.put("HostText1",
								terminal.currentTrans.getHostText1());
					}
					if (terminal.currentTrans.getHostText2().length() > 0) {
						respJson.put("HostText2",
								terminal.currentTrans.getHostText2());
					}
					if (terminal.currentTrans.getHostText3().length() > 0) {
						respJson.put("HostText3",
								terminal.currentTrans.getHostText3());
					}
					// Types 152 and 147 get a duplicate-receipt marker.
					if (terminal.getTransType() == 152
							|| terminal.getTransType() == 147) {
						respJson.put("ReprintReceipt", "重打印凭证/DUPLICATED");
					}

					respJson.put("Reference", "");
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Merges handleRequest's code into respJson and returns its text. RespCode is overwritten when
	 * none is set, or when the code isn't "00" and differs from the stored one. For example, "108"
	 * with no RespCode yields RespCode "108" with its table text, while "00" after appendRespInfo
	 * leaves "FE" in place. respJson is then set to null, and a null one is replaced by an empty
	 * object.
	 */
	static String finishResponse(String respCode) {
		String ret = null;
		if (null == respJson) {
			respJson = new JSONObject();
		}
		try {
			if (!respJson.has("RespCode")
					|| (!"00".equals(respCode) && !respJson.optString("RespCode")
							.equals(respCode))) {
				String desc = ErrorResponse.getResponseDesc(respCode);
				// an unknown code is returned unchanged as its own description
				if (desc == respCode) {
					respCode = "FF";
				}
				respJson.put("RespCode", respCode);
				respJson.put("RespDesc", desc);
			}
			ret = respJson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		respJson = null;
		return ret;
	}

}
