/*
 * Runs the host exchange of a transaction as a phase machine kept in appState's state byte: 1
 * uploads script results, 2 resends a stored reversal, 3 is the transaction itself, 4 uploads
 * offline transactions, 5 uploads signatures, 6 walks the settlement batch steps, and 0 is a
 * single exchange that never advances. onCreate picks the starting phase from config and the
 * action code. Each controller callback then lands in handleHostData, retryOrFail or failWithCode,
 * which update the stores and either step to the next record or call advanceState.
 * waitForController sends the next message with C_DC_SEND and returns 4. backupTransType saves the
 * action code before phase 1, and restoreTransType brings it back as the flow enters phase 3 or
 * fails.
 */
package com.brarovik.fuyou.action.online;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.fuyou.api.CupApi;
import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.db.TransactionDao;
import com.brarovik.fuyou.db.TransactionRecord;
import com.brarovik.fuyou.storage.ReversalStore;
import com.brarovik.fuyou.screen.fragment.FragmentArgs;
import com.brarovik.fuyou.service.EMVFunction;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.ByteCodec;
import com.brarovik.util.HexUtils;
import com.brarovik.util.NumberCodec;
import com.brarovik.fuyou.service.LEDControl;

public class ProcessOnline extends FinishAction {
	private static final String TAG = ProcessOnline.class.getSimpleName();
	/**
	 * First prompt line; showMessage replaces it and clockTick redraws it beside the countdown.
	 */
	private String message = "";
	/**
	 * Second prompt line, set to the remove-card prompt only for entry modes 7 and -106, otherwise
	 * empty.
	 */
	private String cardNo = "";
	/**
	 * Set by onCancel only in phase 4; phases 4 and 5 check it after each reply and stop uploading
	 * instead of reading the next record.
	 */
	private boolean cancelled = false;
	/**
	 * Record id and send count of each record packed into responseData in batch step 5; at most
	 * seven rows are filled per round.
	 */
	private int[][] pendingRecords = new int[8][2];
	/**
	 * Position and total shown as "index / total" in phase 4; queryOfflineTrans resets them and
	 * nextOfflineTrans increments the index.
	 */
	private int uploadIndex = 0;
	private int uploadTotal = 0;
	/**
	 * Seconds left on screen, read from config value 13 when the object is built and again on each
	 * showMessage.
	 */
	private int countdown = appState.config.getInt(13);

	@Override
	public void onCreate() {
		super.onCreate(false);
		Log.d(TAG, "ProcessOnline onCreate");
		appState.currentTrans.setOfflineFlag((byte) 0);
		cancelled = false;
		message = appState.getStringRes(connecting_host);
		appState.led.blink(LEDControl.LIGHT_GREEN);

		cardNo = "";
		if (appState.currentTrans.getPosEntryMode() == 7 || appState.currentTrans.getPosEntryMode() == -106) {
			cardNo = appState.getStringRes(please_remove_card);
		}
		// Action 11 with aidlState 2 starts without a prompt. The later status messages still
		// update it.
		if (!(appState.getTransType() == 11 && appState.aidlState == 2)) {
			sendPrompt(TAG, new String[] { message, cardNo });
		}
		// Config value 4 above zero forces phase 0 whatever the action code, so none of the side
		// uploads run.
		if (appState.config.getInt(4) > 0) {
			appState.setState((byte) 0);
		} else if (appState.getTransType() == 11 || appState.getTransType() == 45) {
			// Actions 11 and 45 go straight to the transaction phase, skipping scripts, reversal
			// and offline uploads.
			appState.setState((byte) 3);
		} else if (appState.getTransType() == 55) {
			// query offline trans
			appState.config.setSwitcher(2, false);
			appState.setState((byte) 4);
			// With no pending offline transaction advanceState moves on from phase 4 to signatures
			// or back to phase 3.
			if (!queryOfflineTrans()) {
				advanceState();
				return;
			}
		} else if (appState.getTransType() == 59 && appState.config.getInt(0) > 0) {
			// Phase 6 resumes the batch at the step stored in config value 0; a step above 17
			// means the batch was already settled, so the action is skipped.
			appState.setState((byte) 6);
			if (appState.config.getInt(0) > 17) {
				skipAction();
				return;
			}
			// If the stored step has no record, runStateMachine advances the step until one does.
			if (!runStep()) {
				runStateMachine();
			}
		} else {
			// Reset before loading from the host queue. Action code 57 must be set before
			// loadScriptResult reads the queue.
			appState.receiptCopy = 0;
			appState.backupTransType();
			appState.setState((byte) 1);
			appState.setTransType(57);
			// With no unuploaded script result phase 1 is skipped straight to reversal handling.
			if (!loadScriptResult()) {
				advanceState();
				return;
			}
			setTransType(appState.getStringRes(uploading_scripts));
		}

		// Every path reaching here has a message to send; the controller's callbacks carry the
		// flow on.
		waitForController();
	}

	@Override
	public void clockTick() {
		// Once the countdown reaches zero nothing is redrawn until showMessage resets it.
		if (countdown > 0) {
			String countStr = "[%3$d s]";
			if (appState.getState() == 4) {
				countStr = "%d / %d " + countStr;
			}
			// Explicit index 3 always picks countdown, and plain %d takes the first two arguments.
			// In phase 4, uploadIndex 2, uploadTotal 5 and countdown 30 give "2 / 5 [30 s]", and
			// countdown drops to 29 afterwards.
			countStr = String.format(countStr, uploadIndex, uploadTotal, countdown--);
			onFlush(FragmentArgs.buildLinesArgs(TAG, getTitle(), getTransType(), message, countStr));
		}
	}

	@Override
	public int onCancel() {
		// Only the offline upload records the cancel; super.onCancel runs in every phase.
		if (appState.getState() == 4) {
			cancelled = true;
		}
		return super.onCancel();
	}

	/**
	 * Resets the countdown so each host stage shows the full timeout; always returns 0.
	 */
	public int showMessage(String message) {
		countdown = appState.config.getInt(13);
		this.message = message;
		showMessage(TAG, new String[] { message, cardNo });
		return 0;
	}

	@Override
	public int connectHostSuccess() {
		return showMessage(appState.getStringRes(sending_data));
	}

	@Override
	public int hostConnecting() {
		return showMessage(appState.getStringRes(connecting_host));
	}

	@Override
	public int hostReading() {
		return showMessage(appState.getStringRes(receiving_data));
	}

	@Override
	public int readHostDataCompleted() {
		if (appState.isResponseAccepted() && appState.getTransType() == 11) {
			// An online action 11 issues a further controller request (C_PINPAD_UPDATE_WK) instead of
			// processing the reply here.
			sendRequestToController(C_PINPAD_UPDATE_WK);
			return 4;
		}
		return handleHostData();
	}

	@Override
	public int connectHostError() {
		appState.pendingAck = false;
		return failWithCode(EnumTransErrCode.ConnectFailed.getCode());
	}

	/**
	 * Ends the exchange after an error that is not retried. During the offline upload (unless
	 * settlement, 59, is the saved action) or the signature upload the failure is not an error:
	 * the flow returns to phase 3 and returns 3. Otherwise the error code is stored and 5
	 * returned, with the action code restored except in phase 3.
	 */
	private int failWithCode(int code) {
		appState.pendingAck = false;
		if ((appState.getState() == 4 && appState.getSavedTransType() != 59) || appState.getState() == 5) {
			appState.setState((byte) 3);
			appState.restoreTransType();
			return 3;
		}
		if (appState.getState() != 3) {
			appState.restoreTransType();
		}
		appState.setErrorCode(code);
		return 5;
	}

	/**
	 * Stops a cancelled upload: back to phase 3 with the saved action code, returning 1 if that is
	 * settlement (59), otherwise 3.
	 */
	private int abortTransaction() {
		appState.setState((byte) 3);
		appState.restoreTransType();
		return appState.getTransType() == 59 ? 1 : 3;
	}

	/**
	 * Handles a read timeout or unpack failure by phase. Side uploads retry while their send count
	 * is at most config byte 11, so with a limit of 3 a count of 3 still resends and 4 gives up;
	 * giving up marks the record 2 and moves on. Phases 0 and 3 fail with the given code.
	 */
	private int retryOrFail(int code) {
		appState.pendingAck = false;
		int opCode;
		switch (appState.getState()) {
		case 0: {
			appState.setErrorCode(code);
			opCode = 5;
			break;
		}
		case 1: {
			if (appState.currentTrans.getScriptUploadTimes() <= appState.config.getByte(11)) {
				return waitForController();
			}
			appState.scriptResultDao.updateUploadFlag(appState.currentTrans.getOldTrace(), (byte) 2);
			opCode = advanceState();
			break;
		}
		case 2: {
			if (appState.currentTrans.getReversalTimes() <= appState.config.getByte(11)) {
				// The reversal is saved again with one of two reason bytes, chosen by whether the
				// reply failed to unpack.
				appState.saveReversal(code == EnumTransErrCode.Unpack8583Error.getCode() ? (byte) 6 : (byte) 0x98);
				return waitForController();
			}
			// Past the limit the reversal is dropped and the flow moves on without it.
			appState.deleteReversal();
			opCode = advanceState();
			break;
		}
		case 4: {
			byte retries = appState.currentTrans.getUploadSignTimes();
			if (retries <= appState.config.getByte(11)) {
				// Switcher 2 makes advanceState rescan the offline store after this pass, so the
				// record is offered again.
				appState.config.setSwitcher(2, true);
				appState.transDao.updateUploadTransTimes(appState.currentTrans.getRecordId(), appState.currentTrans.getUploadSignTimes());
			} else {
				// Past the limit the record is marked 2 and no longer counted as pending offline.
				appState.transDao.updateUploadTransFlag(appState.currentTrans.getRecordId(), (byte) 2);
				appState.getCurrentBatch().decrementOfflineCount();
			}
			// The record is updated before the cancel check, so the update is kept when a cancel
			// stops the upload.
			if (cancelled) {
				return abortTransaction();
			}
			if (nextOfflineTrans()) {
				return waitForController();
			}
			opCode = advanceState();
			break;
		}
		case 5: {
			appState.transDao.updateUploadSignFlag(appState.currentTrans.getRecordId(), (byte) 2);
			if (cancelled) {
				appState.setState((byte) 3);
				appState.restoreTransType();
				return 3;
			}
			opCode = advanceState();
			break;
		}
		case 6: {
			// Step 17 carries the settlement message itself, so it is simply sent again.
			if (appState.config.getByte(0) == 17) {
				return waitForController();
			}
			if (appState.config.getByte(0) == 5) {
				// Step 5 sent several packed records at once; each gets its own send count from
				// pendingRecords, and the sequence and retry counters grow by one for each record
				// dropped.
				for (int i = 0; i < appState.currentTrans.responseData[0]; i++) {
					int sendCount = pendingRecords[i][1] + 1;
					if (sendCount <= appState.config.getByte(11)) {
						appState.transDao.updateUploadTransTimes(pendingRecords[i][0], (byte) sendCount);
					} else {
						appState.transDao.updateUploadBatchFlag(pendingRecords[i][0], (byte) 2);
						appState.config.addSequence(1);
						appState.config.addRetryCount(1);
					}
				}
			} else {
				byte retries = appState.currentTrans.getUploadSignTimes();
				// Step 15 reads from the failed-transaction store, every other step from the main
				// store.
				if (retries <= appState.config.getByte(11)) {
					appState.config.setSwitcher(2, true);
					if (appState.config.getByte(0) == 15) {
						appState.failTransDao.updateUploadTimes(appState.currentTrans.getRecordId(), appState.currentTrans.getUploadSignTimes());
					} else {
						appState.transDao.updateUploadTransTimes(appState.currentTrans.getRecordId(), appState.currentTrans.getUploadSignTimes());
					}
				} else {
					if (appState.config.getByte(0) == 15) {
						appState.failTransDao.updateUploadBatchFlag(appState.currentTrans.getRecordId(), (byte) 2);
					} else {
						appState.transDao.updateUploadBatchFlag(appState.currentTrans.getRecordId(), (byte) 2);
					}
					appState.config.addSequence(1);
					appState.config.addRetryCount(1);
				}
			}
			// Moves to the next record of the current step, or to the next step.
			opCode = completeRound();
			break;
		}
		default:
			// In phase 3 with flag 32 a failed read leaves a reversal, with a different reason
			// byte for a timeout. Type 42 instead resends as type 43; a further failure then ends
			// in an error.
			if (appState.getState() == 3 && appState.isFlagSet(32)) {
				appState.currentTrans.setOldTransDate(appState.currentTrans.getTransDate());
				appState.saveReversal(code == EnumTransErrCode.CommReadTimeout.getCode() ? (byte) 0x98 : (byte) 6);
			} else if(appState.currentTrans.getType() == 42){
				appState.currentTrans.setType(43);
				return waitForController();
			}
			appState.setErrorCode(code);
			opCode = 5;
		}
		// An error exit outside phase 3 still holds a side-upload action code, so the saved one is
		// put back.
		if (opCode == 5 && appState.getState() != 3) {
			appState.restoreTransType();
		}
		return opCode;
	}

	/**
	 * Moves from the current phase to the next one that has work, returning waitForController's 4
	 * when a message must go out or 3 when the action is finished. Cases 1 and 4 fall through when
	 * they find nothing, and case 2 recurses when phase 4 has nothing, so one call can pass
	 * several empty phases.
	 */
	private int advanceState() {
		switch (appState.getState()) {
		case 1:
			appState.setState((byte) 2);
			// A stored reversal is sent under its own transaction type before the transaction.
			if (ReversalStore.load(appState.filesPath, appState.currentTrans)) {
				appState.receiptCopy = 0;
				appState.setTransType(appState.currentTrans.getType());
				setTransType(appState.getStringRes(sending_reverse));
				break;
			}
			// falls through
		case 2:
			message = appState.getStringRes(connecting_host);
			// Offline transactions and signatures are uploaded here only ahead of settlement (59);
			// for other actions case 3 only sets needUpload.
			if (appState.getSavedTransType() == 59 && (appState.getCurrentBatch().getOfflineCount() > 0 || countSignaturesToUpload() > 0)) {
				appState.receiptCopy = 0;
				appState.setState((byte) 4);
				appState.setTransType(55);
				if (!queryOfflineTrans()) {
					return advanceState();
				}
				setTransType(appState.getStringRes(upload_offling_trans));
			} else {
				appState.setState((byte) 3);
				appState.restoreTransType();
				setTransType(appState.getTransTypeName());
				message = appState.getStringRes(connecting_host);
			}
			break;
		case 3:
			// Nothing left to upload ends the action. Otherwise needUpload is set, and only
			// settlement keeps waiting.
			if (appState.getCurrentBatch().getOfflineCount() <= 0 && countSignaturesToUpload() <= 0) {
				return 3;
			}
			appState.needUpload = true;
			if (appState.getTransType() != 59) {
				return 3;
			}
			break;
		case 4: {
			message = appState.getStringRes(connecting_host);
			// A retry flagged by retryOrFail rescans the offline store before signatures; clearing
			// the switch first means each retry causes one rescan.
			if (appState.config.isSwitcherSet(2)) {
				appState.setTransType(55);
				appState.config.setSwitcher(2, false);
				if (queryOfflineTrans()) {
					break;
				}
			}
			if (findSignatureToUpload()) {
				setTransType(appState.getStringRes(uploading_signatures));
				appState.setState((byte) 5);
				appState.setTransType(58);
				break;
			}
		}
			// falls through
		case 5: {
			appState.setState((byte) 3);
			appState.restoreTransType();
			setTransType(appState.getTransTypeName());
			message = appState.getStringRes(connecting_host);
			// Unless the restored action is settlement (59), the action ends here with 3;
			// settlement still has its own message to send.
			if (appState.getTransType() != 59) {
				return 3;
			}
			break;
		}
		case 6:
			// Step 17 is the last batch step: its reply records settlement, and config value 0
			// becomes 18 so a later start skips the batch.
			if (appState.config.getByte(0) == 17) {
				appState.setTransType(59);
				appState.setState((byte) 3);
				appState.config.setInt(0, 18);
				// Any empty field is refilled from the current clock. currentYear gets the year,
				// transDate MMDD and transTime HHmmss; hour 9, minute 5, second 0 gives
				// "090500".
				if (HexUtils.anyEmpty(new CharSequence[] { appState.currentTrans.getCurrentYear(), appState.currentTrans.getTransDate(),
						appState.currentTrans.getTransTime() })) {
					appState.refreshCalendar();
					appState.currentTrans.setCurrentYear(Integer.toString(appState.year));
					appState.currentTrans.setTransDate(HexUtils.padLeft(Integer.toString(appState.month), 2)
							+ HexUtils.padLeft(Integer.toString(appState.day), 2));
					appState.currentTrans.setTransTime(
							HexUtils.padLeft(Integer.toString(appState.hour), 2) + HexUtils.padLeft(Integer.toString(appState.minute), 2)
									+ HexUtils.padLeft(Integer.toString(appState.second), 2));
				}
				if (TextUtils.isEmpty(appState.currentTrans.getOperatorNo())) {
					appState.currentTrans.setOperatorNo("01");
				}
				// The settlement key is currentYear followed by transDate.
				appState.getCurrentBatch().saveSettlementInfo(appState.currentTrans.getCurrentYear() + appState.currentTrans.getTransDate(), appState.currentTrans.getTransTime(),
						appState.config.getByte(7), appState.config.getString(1),
						appState.config.getString(2), appState.currentTrans.getOperatorNo());
				CupApi.settleInfo = appState.buildSettleInfo();
				// Without an API caller the result screen prints the batch and then clears it.
				if (!CupApi.hasTradeListener())
					return 3;
				// With an API caller the reversal, failed transactions, details, batch and script
				// results are cleared here.
				appState.deleteReversal();
				appState.clearFailTrans();
				appState.clearTransDetail();
				appState.clearBatch();
				appState.clearScriptResult();
				return 3;
			}
			// Any other step advances to the next step that has a record.
			runStateMachine();
			break;
		default:
			break;
		}
		return waitForController();
	}

	/**
	 * Maps the batch step in config value 0 to an action code and opens its query, passing config
	 * value 23 as the extra argument; steps 1–4 and 6–13 come in CUP_ONLY and NON_CUP pairs.
	 * Returns whether a record was found; step 17 needs no record and always returns true, and any
	 * value outside 1–17 returns false.
	 */
	private boolean runStep() {
		boolean newState = false;
		switch (appState.config.getByte(0)) {
		case 1:
			appState.setTransType(60);
			newState = queryOfflinePosBatch(TransactionDao.CUP_ONLY);
			break;
		case 2:
			appState.setTransType(60);
			newState = queryOfflinePosBatch(TransactionDao.NON_CUP);
			break;
		case 3:
			appState.setTransType(61);
			newState = queryOfflineContactlessBatch(TransactionDao.CUP_ONLY);
			break;
		case 4:
			appState.setTransType(61);
			newState = queryOfflineContactlessBatch(TransactionDao.NON_CUP);
			break;
		case 5:
			appState.setTransType(62);
			newState = collectPendingTrans(true);
			break;
		case 6:
			appState.setTransType(63);
			newState = queryPosSaleBatch(TransactionDao.CUP_ONLY);
			break;
		case 7:
			appState.setTransType(63);
			newState = queryPosSaleBatch(TransactionDao.NON_CUP);
			break;
		case 8:
			appState.setTransType(63);
			newState = queryPosVoidBatch(TransactionDao.CUP_ONLY);
			break;
		case 9:
			appState.setTransType(63);
			newState = queryPosVoidBatch(TransactionDao.NON_CUP);
			break;
		case 10:
			appState.setTransType(64);
			newState = queryNfcSaleBatch(TransactionDao.CUP_ONLY);
			break;
		case 11:
			appState.setTransType(64);
			newState = queryNfcSaleBatch(TransactionDao.NON_CUP);
			break;
		case 12:
			appState.setTransType(64);
			newState = queryNfcVoidBatch(TransactionDao.CUP_ONLY);
			break;
		case 13:
			appState.setTransType(64);
			newState = queryNfcVoidBatch(TransactionDao.NON_CUP);
			break;
		case 14:
			appState.setTransType(65);
			newState = queryRiskFlagged();
			break;
		case 15:
			appState.setTransType(66);
			newState = queryFailedUnuploaded();
			break;
		case 16:
			appState.setTransType(67);
			newState = queryRiskRetry();
			break;
		case 17:
			appState.setTransType(68);
			appState.currentTrans.setType(68);
			newState = true;
			break;
		}
		return newState;
	}

	private int completeRound() {
		boolean newState;
		int stateCode = appState.getTransType();
		// Action 62 continues the packed batch, action 66 the failed transactions, and any other
		// action continues scanning the offline store.
		switch (stateCode) {
		case 62:
			newState = collectPendingTrans(false);
			break;
		case 66:
			newState = collectFailedTrans();
			break;
		default:
			newState = collectOfflineTrans();
			break;
		}
		// When the round's query has no further record, runStateMachine picks the next step;
		// either way the next message is sent.
		if (!newState) {
			runStateMachine();
		}
		return waitForController();
	}

	/**
	 * Advances the batch step in config value 0 until runStep finds something to send, resetting
	 * config value 23 first. Steps 1–12, and step 0 on a non-approved reply, call selectByMask
	 * with mask 16 or 1 and two candidate next steps. Steps 4, 13, 14 and 15 move on by one fixed
	 * step. Step 17 always satisfies runStep, so the walk ends there.
	 */
	private void runStateMachine() {
		appState.config.setInt(23, 0);
		do {
			switch (appState.config.getInt(0)) {
			case 0: {
				byte[] respCode = appState.currentTrans.getHostResponseCode();
				appState.setState((byte) 6);
				appState.config.setInt(24, 0);
				appState.config.setInt(23, 0);
				appState.config.setSwitcher(2, false);
				// A "00" host response code skips the detail steps and goes to 14.
				if (respCode[0] == '0' && respCode[1] == '0') {
					appState.config.setInt(0, 14);
					break;
				}
				appState.config.selectByMask(16, (byte) 1, (byte) 2);
				break;
			}
			case 1:
				appState.config.selectByMask(1, (byte) 2, (byte) 3);
				break;
			case 2:
				appState.config.selectByMask(16, (byte) 3, (byte) 4);
				break;
			case 3:
				appState.config.selectByMask(1, (byte) 4, (byte) 5);
				break;
			case 4:
				appState.config.setInt(0, 5);
				break;
			case 5:
				appState.config.selectByMask(16, (byte) 6, (byte) 7);
				break;
			case 6:
				appState.config.selectByMask(1, (byte) 7, (byte) 8);
				break;
			case 7:
				appState.config.selectByMask(16, (byte) 8, (byte) 9);
				break;
			case 8:
				appState.config.selectByMask(1, (byte) 9, (byte) 10);
				break;
			case 9:
				appState.config.selectByMask(16, (byte) 10, (byte) 11);
				break;
			case 10:
				appState.config.selectByMask(1, (byte) 11, (byte) 12);
				break;
			case 11:
				appState.config.selectByMask(16, (byte) 12, (byte) 13);
				break;
			case 12:
				appState.config.selectByMask(1, (byte) 13, (byte) 14);
				break;
			case 13:
				appState.config.setInt(0, 14);
				break;
			case 14:
				appState.config.setInt(0, 15);
				break;
			case 15:
				appState.config.setInt(0, 16);
				break;
			case 16:
				if (appState.config.isSwitcherSet(2)) {
					// clear flag
					appState.config.setSwitcher(2, false);
					// A flagged retry runs the detail steps again from 1.
					appState.config.setInt(0, 1);
					break;
				}
				appState.config.setInt(0, 17);
				break;
			}
		} while (!runStep());
	}

	/**
	 * Marks a reply as expected and asks the controller to send the next message; returns 4, the
	 * code every path uses after a controller request.
	 */
	private int waitForController() {
		appState.pendingAck = true;
		sendRequestToController(C_DC_SEND);
		return 4;
	}

	/**
	 * Reports an accepted online reply to the EMV module with result 1, the fixed response bytes
	 * and the returned ICC data; missing ICC data is passed as an empty array of length 0.
	 */
	private void setEmvOnlineResult() {
		final TransactionRecord trans = appState.currentTrans;
		trans.setSequenceNo(1);
		byte[] field55 = null == trans.getResponseIccData() ? new byte[0] : trans.getResponseIccData();
		EMVFunction.emv_set_online_result(1, new byte[] { 0x30, 0x30 }, field55, field55.length);
	}

	/**
	 * Ends the master key load started by loadTmk: success applies the transaction flags and
	 * returns 3, failure stores UpdateTMKError and returns 5.
	 */
	@Override
	public int updateMasterKeyCompleted(int code) {
		int newState;
		if (code == 0) {
			appState.processTransFlags();
			newState = 3;
		} else {
			appState.setErrorCode(EnumTransErrCode.UpdateTMKError.getCode());
			newState = 5;
		}
		return newState;
	}

	/**
	 * Sends the encrypted master key to the pinpad with C_PINPAD_UPDATE_MK and returns 4; an empty
	 * key is thrown and caught, so it ends with LoadTMKError and 5 like any other failure.
	 */
	private int loadTmk() {
		int functionCode;
		Bundle bundle = new Bundle();
		try {
			if (TextUtils.isEmpty(appState.encryptedMasterKey))
				throw new NullPointerException("tmkEnc is null");
			bundle.putString("sValue", appState.encryptedMasterKey);
			sendRequestToController(C_PINPAD_UPDATE_MK, bundle);
			functionCode = 4;
		} catch (Exception e) {
			Log.e(TAG, "load tmk error!");
			e.printStackTrace();
			appState.setErrorCode(EnumTransErrCode.LoadTMKError.getCode());
			functionCode = 5;
		}
		return functionCode;
	}

	/**
	 * Processes a host reply that was read and unpacked, by phase. Accepted replies mark records
	 * 1; rejected ones mark them 2 or 3 depending on the phase. Each branch sends the next record,
	 * advances the phase or finishes; an unknown phase fails with UnknownError.
	 */
	private int handleHostData() {
		int opCode = 3;
		appState.pendingAck = false;
		int actionCode = appState.getTransType();
		final TransactionRecord trans = appState.currentTrans;
		switch (appState.getState()) {
		case 0:
		case 3:
			if (appState.isResponseAccepted()) {
				// A settlement reply starts the batch walk from step 0.
				if (actionCode == 59) {
					runStateMachine();
					return waitForController();
				}
				if (trans.isOnlineReady() && appState.isFlagSet(64)) {
					// answered: the card's decline after this saves its own reversal
					if (appState.isFlagSet(32))
						appState.deleteReversal();
					setEmvOnlineResult();
				} else if (appState.currentTrans.getType() == 76) {
					return loadTmk();
				} else
					appState.processTransFlags();
			} else {
				if (appState.isFlagSet(32)) {
					appState.deleteReversal();
				}
				final byte[] code = appState.currentTrans.getHostResponseCode();
				// Reply code "98" on type 42 resends the transaction as type 43.
				if (code[0] == (byte) '9' && code[1] == (byte) '8' && appState.currentTrans.getType() == 42) {
					appState.currentTrans.setType(43);
					return waitForController();
				}
				// A declined reply is also passed to the EMV module, with result 0 and sequence
				// number 0.
				if (trans.isOnlineReady() && appState.isFlagSet(64)) {
					trans.setSequenceNo(0);
					byte[] field55 = null == trans.getResponseIccData() ? new byte[0] : trans.getResponseIccData();
					EMVFunction.emv_set_online_result(0, new byte[] { 0x30, 0x35 }, field55, field55.length);
				}
			}
			// Phase 0 returns 3 without advancing, so no side uploads follow.
			if (appState.getState() == 3) {
				opCode = advanceState();
			}
			break;
		case 1:
			trans.setScriptUploadFlag(appState.isResponseAccepted() ? (byte) 1 : (byte) 2);
			appState.scriptResultDao.updateUploadFlag(trans.getOldTrace(), trans.getScriptUploadFlag());
			if (nextScriptResult()) {
				return waitForController();
			}
			opCode = advanceState();
			break;
		case 2:
			// The reversal is dropped once accepted or once its send count passes config byte 11;
			// otherwise it is sent again.
			if (appState.currentTrans.getReversalTimes() > appState.config.getByte(11) || appState.isResponseAccepted()) {
				appState.deleteReversal();
				opCode = advanceState();
				break;
			}
			return waitForController();
		case 4:
			trans.setUploadTransFlag(appState.isResponseAccepted() ? (byte) 1 : (byte) 3);
			appState.transDao.update(appState.currentTrans);
			// Each answered record lowers the offline count, whatever the reply.
			appState.getCurrentBatch().decrementOfflineCount();
			if (cancelled) {
				appState.setState((byte) 3);
				appState.restoreTransType();
				return 3;
			}
			if (nextOfflineTrans()) {
				return waitForController();
			}
			opCode = advanceState();
			break;
		case 5:
			appState.transDao.updateUploadSignFlag(appState.currentTrans.getRecordId(), appState.isResponseAccepted() ? (byte) 1 : (byte) 2);
			if (cancelled) {
				appState.setState((byte) 3);
				appState.restoreTransType();
				return 3;
			}
			// In phase 5 the action is 58, so nextOfflineTrans only steps transDao's open cursor.
			if (nextOfflineTrans()) {
				return waitForController();
			}
			opCode = advanceState();
			break;
		case 6:
			if (appState.config.getInt(0) == 17) {
				opCode = advanceState();
				break;
			}
			boolean isOnline = appState.isResponseAccepted();
			int statusCode = isOnline ? 1 : 3;
			int itemCount = 1;
			// Step 5 answers for all records packed in responseData, so each is marked and the
			// counters grow by their number; 7 packed records add 7 to both sequence and retry
			// count.
			if (appState.config.getInt(0) == 5) {
				itemCount = appState.currentTrans.responseData[0];
				for (int i = 0; i < itemCount; i++) {
					appState.transDao.updateUploadBatchFlag(pendingRecords[i][0], (byte) statusCode);
				}
			} else if (appState.config.getInt(0) == 15) {
				appState.failTransDao.updateUploadBatchFlag(appState.currentTrans.getRecordId(), (byte) statusCode);
			} else {
				appState.transDao.updateUploadBatchFlag(appState.currentTrans.getRecordId(), (byte) statusCode);
			}
			appState.config.addSequence(itemCount);
			appState.config.addRetryCount(itemCount);
			opCode = completeRound();
			break;
		default:
			appState.setErrorCode(EnumTransErrCode.UnknownError.getCode());
			opCode = 5;
			break;
		}
		return opCode;
	}

	@Override
	public int readHostDataError() {
		return retryOrFail(EnumTransErrCode.CommReadTimeout.getCode());
	}

	@Override
	public int pack8583Error() {
		return failWithCode(EnumTransErrCode.Pack8583Error.getCode());
	}

	@Override
	public int unpack8583Error(int code) {
		return retryOrFail(code);
	}

	/**
	 * A MAC failure in phase 3 with flag 32 stores a reversal, copying transDate to oldTransDate
	 * first, then fails with MacCheckError and 5.
	 */
	@Override
	public int checkMACError() {
		appState.pendingAck = false;
		if (appState.getState() == 3 && appState.isFlagSet(32)) {
			appState.currentTrans.setOldTransDate(appState.currentTrans.getTransDate());
			appState.saveReversal((byte) 0xA0);
		}
		if (appState.getState() != 3) {
			appState.restoreTransType();
		}
		appState.setErrorCode(EnumTransErrCode.MacCheckError.getCode());
		return 5;
	}

	@Override
	public int calculateMACCompleted(int encWkLen, Bundle bundle) {
		// do not have to calculate mac
		return 4;
	}

	/**
	 * Ends the working key update requested after an accepted action 11: success applies the flags
	 * and returns 3; failure stores KeyCheckError for a checksum error or PinpadError otherwise,
	 * clears switcher 0 and returns 5.
	 */
	@Override
	public int updateWorkingKeyCompleted(int code) {
		int newState = 3;
		if (code == 0) {
			// success, go on
			appState.processTransFlags();
		} else {
			appState.setErrorCode(
					code == RET_PINPAD_CHECKSUM_ERROR ? EnumTransErrCode.KeyCheckError.getCode() : EnumTransErrCode.PinpadError.getCode());
			appState.config.setSwitcher(0, false);
			newState = 5;
		}
		return newState;
	}

	/**
	 * Starts the phase 4 scan: the counter shows 1 of the batch's offline count, pending offline
	 * records come first under action 55, and if there are none the contactless ones under action
	 * 56.
	 */
	private boolean queryOfflineTrans() {
		Log.d(TAG, "queryUnuploadOfflineTrans");
		uploadTotal = appState.getCurrentBatch().getOfflineCount();
		uploadIndex = 1;
		boolean result = findOfflineTrans();
		if (!result) {
			appState.setTransType(56);
			result = findOtherOfflineTrans();
		}
		if (result) {
			Log.d(TAG, "find trans, amount = " + appState.currentTrans.getAcquirerId());
		}
		return result;
	}

	/**
	 * Steps to the next record; when the action 55 cursor runs out it is closed and the
	 * contactless query opens under action 56, which is closed in turn if empty.
	 */
	private boolean nextOfflineTrans() {
		Log.d(TAG, "queryNextUnuploadOfflineTrans");
		uploadIndex++;
		boolean result = appState.transDao.nextRecord(appState.currentTrans);
		if (!result) {
			appState.transDao.closeCursor();
			switch (appState.getTransType()) {
			case 55:
				appState.setTransType(56);
				result = findOtherOfflineTrans();
				if (!result) {
					appState.transDao.closeCursor();
				}
				break;
			default:
				break;
			}
		}
		if (result) {
			Log.d(TAG, "find trans, amount = " + appState.currentTrans.getAcquirerId());
		}
		return result;
	}

	private boolean findOfflineTrans() {
		return appState.transDao.queryPendingOffline(appState.currentTrans);
	}

	private boolean findOtherOfflineTrans() {
		return appState.transDao.queryPendingContactless(appState.currentTrans);
	}

	/**
	 * Copies the trace of the first unuploaded script result to oldTrace, the key later used to
	 * set its upload flag.
	 */
	private boolean loadScriptResult() {
		boolean result = appState.scriptResultDao.findUnuploaded(appState.currentTrans);
		if (result) {
			appState.currentTrans.setOldTrace(appState.currentTrans.getTrace());
		}
		return result;
	}

	private boolean nextScriptResult() {
		boolean result = appState.scriptResultDao.next(appState.currentTrans);
		if (!result) {
			appState.scriptResultDao.close();
		}
		return result;
	}

	private boolean queryOfflinePosBatch(int cardOrg) {
		return appState.transDao.queryOfflinePosBatch(
				appState.currentTrans, cardOrg, appState.config.getInt(23));
	}

	private boolean queryOfflineContactlessBatch(int cardOrg) {
		return appState.transDao.queryOfflineContactlessBatch(appState.currentTrans, cardOrg,
				appState.config.getInt(23));
	}

	/**
	 * Fills responseData with up to seven records for step 5. The first call opens the query with
	 * a mode from config value 7: neither bit 0x01 nor 0x10 gives -1, 0x01 without 0x10 gives 1,
	 * and any value with 0x10 gives 0, so 0x11 gives 0. Later calls continue the open cursor. With
	 * no record left the cursor is closed and false returned.
	 */
	private boolean collectPendingTrans(boolean first) {
		if (appState.currentTrans.responseData == null) {
			// 161 bytes: a count byte and more than enough room for seven 20-byte slots (1 + 7 ×
			// 20 = 141).
			appState.currentTrans.responseData = new byte[6 * 26 + 5];
		}
		// The count restarts at zero each round, so slots and pendingRecords rows are reused.
		appState.currentTrans.responseData[0] = 0;
		boolean result = false;
		if (first) {
			int step = appState.config.getInt(7);
			int mode = 0 == (step & 17) ? -1 : 0 == (step & 16) ? 1 : 0;
			result = appState.transDao.queryOnlineTransBatch(
					appState.currentTrans, mode, appState.config.getInt(23));
		} else {
			result = appState.transDao.nextRecord(appState.currentTrans);
		}
		if (!result) {
			appState.transDao.closeCursor();
			return false;
		}
		// At most seven records are packed per round; the cursor stays on the seventh, so the next
		// round's nextRecord starts at the eighth.
		for (int i = 0; i < 7; i++) {
			recordPendingTrans();
			if (i == 6 || !appState.transDao.nextRecord(appState.currentTrans)) {
				break;
			}
		}
		return true;
	}

	// packs the current record into the next 20-byte slot after the count byte
	private void recordPendingTrans() {
		final byte[] slots = appState.currentTrans.responseData;
		final int recordIndex = slots[0];
		pendingRecords[recordIndex][0] = appState.currentTrans.getRecordId();
		pendingRecords[recordIndex][1] = appState.currentTrans.getUploadSignTimes();
		slots[0]++;
		// Slot n starts at 1 + 20 × (n − 1), so the second record starts at byte 21. Within a
		// slot: a flag byte (0 for CUP, else 1), a 3-byte trace, the PAN padded on the left to 20
		// characters and packed into bytes 4–13, and the amount as 6 BCD bytes at 14–19.
		int offset = 1 + 20 * (slots[0] - 1);
		slots[offset] = (byte) ("CUP".equals(appState.currentTrans.getCardOrganization()) ? 0 : 1);
		System.arraycopy(NumberCodec.encodeNumber(appState.currentTrans.getTrace(), 3), 0, slots, offset + 1, 3);
		ByteCodec.packBcd(HexUtils.padLeft(appState.currentTrans.getPan(), 20).getBytes(), 0, slots, offset + 4, 20, 0);
		System.arraycopy(AmountFormatter.toBcd(appState.currentTrans.getTransAmount(), true), 0, slots, offset + 14, 6);
	}

	private boolean queryPosSaleBatch(int cardOrg) {
		return appState.transDao.queryPosSaleBatch(
				appState.currentTrans, cardOrg, appState.config.getInt(23));
	}

	private boolean queryPosVoidBatch(int cardOrg) {
		return appState.transDao.queryPosVoidBatch(
				appState.currentTrans, cardOrg, appState.config.getInt(23));
	}

	private boolean queryNfcSaleBatch(int cardOrg) {
		return appState.transDao.queryNfcSaleBatch(
				appState.currentTrans, cardOrg, appState.config.getInt(23));
	}

	private boolean queryNfcVoidBatch(int cardOrg) {
		return appState.transDao.queryNfcVoidBatch(
				appState.currentTrans, cardOrg, appState.config.getInt(23));
	}

	private boolean queryRiskFlagged() {
		return appState.transDao.queryRiskFlagged(appState.currentTrans, appState.config.getInt(23));
	}

	private boolean queryFailedUnuploaded() {
		return appState.failTransDao.queryUnuploaded(appState.currentTrans, appState.config.getInt(23));
	}

	private boolean queryRiskRetry() {
		return appState.transDao.queryRiskRetry(appState.currentTrans, appState.config.getInt(23));
	}

	/**
	 * Counts unuploaded signatures, passing whether the saved action is settlement.
	 */
	private int countSignaturesToUpload() {
		return (int) appState.transDao.countUnuploadedSigns(appState.getSavedTransType() == 59);
	}

	/**
	 * Settlement takes every unuploaded signature; otherwise the query gets config value 22 minus
	 * one as its extra argument.
	 */
	private boolean findSignatureToUpload() {
		if (appState.getSavedTransType() == 59) {
			return appState.transDao.queryUnuploadedSigns(appState.currentTrans);
		}
		return appState.transDao.queryUnuploadedSignsExcept(
				appState.currentTrans, appState.config.getInt(22) - 1);
	}

	/**
	 * Continues the offline-store cursor for batch steps. Outside phase 6 it only drains the
	 * cursor. In phase 6 each visited record adds one to the sequence, and the first with upload
	 * batch flag 0 is returned for sending; at the end the cursor is closed.
	 */
	private boolean collectOfflineTrans() {
		while (appState.transDao.nextRecord(appState.currentTrans)) {
			if (appState.getState() != 6) {
				continue;
			}
			appState.config.addSequence(1);
			if (appState.currentTrans.getUploadBatchFlag() == 0) {
				return true;
			}
		}
		appState.transDao.closeCursor();
		return false;
	}

	/**
	 * Same walk over the failed-transaction store for step 15, counting every visited record.
	 */
	private boolean collectFailedTrans() {
		while (appState.failTransDao.moveNext(appState.currentTrans)) {
			appState.config.addSequence(1);
			if (appState.currentTrans.getUploadBatchFlag() == 0) {
				return true;
			}
		}
		appState.failTransDao.close();
		return false;
	}
}
