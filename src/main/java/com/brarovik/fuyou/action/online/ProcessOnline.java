package com.brarovik.fuyou.action.online;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.fuyou.api.CupApi;
import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.db.TransRecord;
import com.brarovik.fuyou.storage.ReversalStore;
import com.brarovik.fuyou.screen.fragment.FragmentArgs;
import com.brarovik.fuyou.service.EMVFunction;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.ByteCodec;
import com.brarovik.util.HexUtils;
import com.brarovik.util.NumberCodec;

/**
 * Return codes used below: 4 means a controller request is outstanding and the screen waits; 5 is
 * returned together with an error code; 3 ends this action without an error code.
 */
public class ProcessOnline extends FinishAction {
	private static final String TAG = ProcessOnline.class.getSimpleName();
	private String message = "";
	private String cardNo = "";
	private boolean cancelled = false;
	/**
	 * One row per record packed by collectPendingTrans: [record id, send count]. Only the first
	 * seven rows are ever filled, because at most seven records are packed per round.
	 */
	private int[][] pendingRecords = new int[8][2];
	private int queryCount = 0;
	private int currentTrans = 0;
	/**
	 * Seconds shown on screen. The value is taken from counter 13 here and again in showMessage,
	 * so every new message restarts the count.
	 */
	private int countdown = appState.counters.getCounter(13);

	@Override
	public void onCreate() {
		super.onCreate(false);
		Log.d(TAG, "ProcessOnline onCreate");
		appState.currentTrans.setMacFlag((byte) 0);
		cancelled = false;
		message = appState.getText(39);
		appState.logStore.flush(2);

		cardNo = "";
		// The card number line is filled only for these two flags; otherwise the prompt's second
		// line stays empty.
		if (appState.currentTrans.getFlag() == 7 || appState.currentTrans.getFlag() == -106) {
			cardNo = appState.getText(189);
		}
		// Action 11 with onlineMode 2 starts without a prompt. The later status messages still
		// update it.
		if (!(appState.getActionCode() == 11 && appState.onlineMode == 2)) {
			sendPrompt(TAG, new String[] { message, cardNo });
		}
		// Checked first, so a non-zero counter 4 selects phase 0 whatever the action code is.
		if (appState.counters.getCounter(4) > 0) {
			appState.setPhase((byte) 0);
		} else if (appState.getActionCode() == 11 || appState.getActionCode() == 45) {
			appState.setPhase((byte) 3);
		} else if (appState.getActionCode() == 55) {
			// query offline trans
			appState.counters.setFlag(2, false);
			appState.setPhase((byte) 4);
			if (!queryOfflineTrans()) {
				advanceState();
				return;
			}
		} else if (appState.getActionCode() == 59 && appState.counters.getCounter(0) > 0) {
			appState.setPhase((byte) 6);
			// Past step 17 the settlement sequence has nothing left to run.
			if (appState.counters.getCounter(0) > 17) {
				skipAction();
				return;
			}
			// If the current step finds no record, the state machine moves to the next step that
			// does.
			if (!runStep()) {
				runStateMachine();
			}
		} else {
			// Reset before loading from the host queue. Action code 57 must be set before
			// loadOnlineTrans reads the queue.
			appState.transStep = 0;
			appState.resetTrans();
			appState.setPhase((byte) 1);
			appState.setActionCode(57);
			// With an empty queue, advanceState starts from phase 1 and checks for a stored
			// reversal instead.
			if (!loadOnlineTrans()) {
				advanceState();
				return;
			}
			setTransType(appState.getText(353));
		}

		// Every branch that does not return above ends up waiting for the controller.
		waitForController();
	}

	@Override
	public void clockTick() {
		// At zero the display stops refreshing, and the last value stays on screen.
		if (countdown > 0) {
			String countStr = "[%3$d s]";
			if (appState.getPhase() == 4) {
				countStr = "%d / %d " + countStr;
			}
			// Explicit index 3 always picks countdown, and plain %d takes the first two arguments.
			// In phase 4, queryCount 2, currentTrans 5 and countdown 30 give "2 / 5 [30 s]", and
			// countdown drops to 29 afterwards.
			countStr = String.format(countStr, queryCount, currentTrans, countdown--);
			onFlush(FragmentArgs.buildLinesArgs(TAG, getTitle(), getTransType(), message, countStr));
		}
	}

	@Override
	public int onCancel() {
		// A cancel is remembered only while uploading offline records, so the upload loop can stop
		// after storing the current record's result.
		if (appState.getPhase() == 4) {
			cancelled = true;
		}
		return super.onCancel();
	}

	public int showMessage(String message) {
		countdown = appState.counters.getCounter(13);
		this.message = message;
		updatePrompt(TAG, new String[] { message, cardNo });
		return 0;
	}

	@Override
	public int connectHostSuccess() {
		return showMessage(appState.getText(234));
	}

	@Override
	public int hostConnecting() {
		return showMessage(appState.getText(39));
	}

	@Override
	public int hostReading() {
		return showMessage(appState.getText(224));
	}

	@Override
	public int readHostDataCompleted() {
		if (appState.isHostOnline() && appState.getActionCode() == 11) {
			// An online action 11 issues a further controller request (103070) instead of
			// processing the reply here.
			sendRequestToController(103070);
			return 4;
		}
		return handleHostData();
	}

	@Override
	public int connectHostError() {
		appState.waitingForController = false;
		return failWithCode(EnumTransErrCode.ConnectFailed.getCode());
	}

	private int failWithCode(int code) {
		appState.waitingForController = false;
		// Offline upload phases (4 outside step 59, and 5) finish quietly with 3 instead of
		// reporting the error.
		if ((appState.getPhase() == 4 && appState.getStepCode() != 59) || appState.getPhase() == 5) {
			appState.setPhase((byte) 3);
			appState.endTrans();
			return 3;
		}
		if (appState.getPhase() != 3) {
			appState.endTrans();
		}
		appState.setErrorCode(code);
		return 5;
	}

	private int abortTransaction() {
		appState.setPhase((byte) 3);
		appState.endTrans();
		// Settlement (action 59) returns 1, everything else returns 3.
		return appState.getActionCode() == 59 ? 1 : 3;
	}

	private int retryOrFail(int code) {
		appState.waitingForController = false;
		int opCode;
		switch (appState.getPhase()) {
		case 0: {
			appState.setErrorCode(code);
			opCode = 5;
			break;
		}
		case 1: {
			// A queued transaction is resent until its send count exceeds slot 11. After that it
			// is marked with status 2 and the next phase starts.
			if (appState.currentTrans.getQueueSendCount() <= appState.counters.getSlot(11)) {
				return waitForController();
			}
			appState.hostQueue.setQueueStatus(appState.currentTrans.getQueueId(), (byte) 2);
			opCode = advanceState();
			break;
		}
		case 2: {
			if (appState.currentTrans.getRetryCount() <= appState.counters.getSlot(11)) {
				// The retry's action code depends on whether unpacking failed or the read timed
				// out.
				appState.setActionCode(code == EnumTransErrCode.Unpack8583Error.getCode() ? (byte) 6 : (byte) 0x98);
				return waitForController();
			}
			appState.clearRecord();
			opCode = advanceState();
			break;
		}
		case 4: {
			byte retries = appState.currentTrans.getSendCount();
			// While retries remain, flag 2 makes advanceState run the offline query again, so this
			// record is picked up later.
			if (retries <= appState.counters.getSlot(11)) {
				appState.counters.setFlag(2, true);
				appState.offlineStore.updateSendCount(appState.currentTrans.getRecordId(), appState.currentTrans.getSendCount());
			} else {
				appState.offlineStore.updateStatus(appState.currentTrans.getRecordId(), (byte) 2);
				appState.db().markSettled();
			}
			// The send count or failure is stored before the cancel is honoured.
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
			appState.offlineStore.markSent(appState.currentTrans.getRecordId(), (byte) 2);
			if (cancelled) {
				appState.setPhase((byte) 3);
				appState.endTrans();
				return 3;
			}
			opCode = advanceState();
			break;
		}
		case 6: {
			if (appState.counters.getSlot(0) == 17) {
				return waitForController();
			}
			if (appState.counters.getSlot(0) == 5) {
				// Batch step: each packed record gets its own count. Stored count 2 with slot 11
				// at 3 becomes 3; stored count 3 becomes 4 and the record is marked failed.
				for (int i = 0; i < appState.currentTrans.packedSlots[0]; i++) {
					int sendCount = pendingRecords[i][1] + 1;
					if (sendCount <= appState.counters.getSlot(11)) {
						appState.offlineStore.updateSendCount(pendingRecords[i][0], (byte) sendCount);
					} else {
						appState.offlineStore.markFailed(pendingRecords[i][0], (byte) 2);
						appState.counters.addCount(1);
						appState.counters.subCount(1);
					}
				}
			} else {
				byte retries = appState.currentTrans.getSendCount();
				if (retries <= appState.counters.getSlot(11)) {
					appState.counters.setFlag(2, true);
					if (appState.counters.getSlot(0) == 15) {
						appState.reversalStore.saveReversal(appState.currentTrans.getRecordId(), appState.currentTrans.getSendCount());
					} else {
						appState.offlineStore.updateSendCount(appState.currentTrans.getRecordId(), appState.currentTrans.getSendCount());
					}
				} else {
					if (appState.counters.getSlot(0) == 15) {
						appState.reversalStore.markReversal(appState.currentTrans.getRecordId(), (byte) 2);
					} else {
						appState.offlineStore.markFailed(appState.currentTrans.getRecordId(), (byte) 2);
					}
					appState.counters.addCount(1);
					appState.counters.subCount(1);
				}
			}
			opCode = completeRound();
			break;
		}
		default:
			// Setting a retry action code here does not stop the error below from being reported.
			if (appState.getPhase() == 3 && appState.checkFlag(32)) {
				appState.currentTrans.setBatchNo(appState.currentTrans.getTerminalNo());
				appState.setActionCode(code == EnumTransErrCode.CommReadTimeout.getCode() ? (byte) 0x98 : (byte) 6);
			} else if(appState.currentTrans.getType() == 42){
				appState.currentTrans.setType(43);
				return waitForController();
			}
			appState.setErrorCode(code);
			opCode = 5;
		}
		// Phase 3 is skipped here, so endTrans does not run a second time after the closing phase.
		if (opCode == 5 && appState.getPhase() != 3) {
			appState.endTrans();
		}
		return opCode;
	}

	private int advanceState() {
		switch (appState.getPhase()) {
		case 1:
			appState.setPhase((byte) 2);
			// A stored reversal is sent before anything else. Without one, the code falls through
			// to phase 2.
			if (ReversalStore.load(appState.reversalKey, appState.currentTrans)) {
				appState.transStep = 0;
				appState.setActionCode(appState.currentTrans.getType());
				setTransType(appState.getText(235));
				break;
			}
			// falls through
		case 2:
			message = appState.getText(39);
			if (appState.getStepCode() == 59 && (appState.db().countUnuploaded() > 0 || countOfflineTrans() > 0)) {
				appState.transStep = 0;
				appState.setPhase((byte) 4);
				appState.setActionCode(55);
				// Phase is already 4, so the recursive call lands in case 4. That case queries
				// again only when flag 2 is set and clears it first, which ends the recursion.
				if (!queryOfflineTrans()) {
					return advanceState();
				}
				setTransType(appState.getText(352));
			} else {
				appState.setPhase((byte) 3);
				appState.endTrans();
				setTransType(appState.getNextTrans());
				message = appState.getText(39);
			}
			break;
		case 3:
			// Nothing left to upload ends the action. Otherwise hasPending is set, and only
			// settlement keeps waiting.
			if (appState.db().countUnuploaded() <= 0 && countOfflineTrans() <= 0) {
				return 3;
			}
			appState.hasPending = true;
			if (appState.getActionCode() != 59) {
				return 3;
			}
			break;
		case 4: {
			message = appState.getText(39);
			if (appState.counters.checkFlag(2)) {
				appState.setActionCode(55);
				appState.counters.setFlag(2, false);
				if (queryOfflineTrans()) {
					break;
				}
			}
			if (hasPendingTrans()) {
				setTransType(appState.getText(354));
				appState.setPhase((byte) 5);
				appState.setActionCode(58);
				break;
			}
		}
			// falls through
		case 5: {
			appState.setPhase((byte) 3);
			appState.endTrans();
			setTransType(appState.getNextTrans());
			message = appState.getText(39);
			if (appState.getActionCode() != 59) {
				return 3;
			}
			break;
		}
		case 6:
			// Step 17 closes settlement: the totals are saved, the shared state is cleared and the
			// action ends.
			if (appState.counters.getSlot(0) == 17) {
				appState.setActionCode(59);
				appState.setPhase((byte) 3);
				appState.counters.setValue(0, 18);
				// Any empty field is refilled from the current clock. batchNo2 gets the year,
				// terminalNo MMDD and operatorNo HHmmss; hour 9, minute 5, second 0 gives
				// "090500".
				if (HexUtils.anyEmpty(new CharSequence[] { appState.currentTrans.getBatchNo2(), appState.currentTrans.getTerminalNo(),
						appState.currentTrans.getOperatorNo() })) {
					appState.loadTransInfo();
					appState.currentTrans.setBatchNo2(Integer.toString(appState.year));
					appState.currentTrans.setTerminalNo(HexUtils.padLeft(Integer.toString(appState.month), 2)
							+ HexUtils.padLeft(Integer.toString(appState.day), 2));
					appState.currentTrans.setOperatorNo(
							HexUtils.padLeft(Integer.toString(appState.hour), 2) + HexUtils.padLeft(Integer.toString(appState.minute), 2)
									+ HexUtils.padLeft(Integer.toString(appState.second), 2));
				}
				if (TextUtils.isEmpty(appState.currentTrans.getServiceCodeValue())) {
					appState.currentTrans.setServiceCode("01");
				}
				// The settlement key is batchNo2 followed by terminalNo.
				appState.db().saveSettlement(appState.currentTrans.getBatchNo2() + appState.currentTrans.getTerminalNo(), appState.currentTrans.getOperatorNo(),
						appState.counters.getSlot(7), appState.counters.getValue(1),
						appState.counters.getValue(2), appState.currentTrans.getServiceCodeValue());
				// settleInfo is taken before the clear calls below.
				CupApi.settleInfo = appState.getSettleInfo();
				appState.clearRecord();
				appState.clearRetry();
				appState.clearHeader();
				appState.clearCounters();
				appState.clearExtra();
				return 3;
			}
			runStateMachine();
			break;
		default:
			break;
		}
		return waitForController();
	}

	/**
	 * Selects the query for the current step and sets its action code. Step 17 performs no query
	 * and always reports true; any other value reports false.
	 */
	private boolean runStep() {
		boolean newState = false;
		switch (appState.counters.getSlot(0)) {
		case 1:
			appState.setActionCode(60);
			newState = queryByMode(1);
			break;
		case 2:
			appState.setActionCode(60);
			newState = queryByMode(0);
			break;
		case 3:
			appState.setActionCode(61);
			newState = queryByKind(1);
			break;
		case 4:
			appState.setActionCode(61);
			newState = queryByKind(0);
			break;
		case 5:
			appState.setActionCode(62);
			newState = collectPendingTrans(true);
			break;
		case 6:
			appState.setActionCode(63);
			newState = queryTransD(1);
			break;
		case 7:
			appState.setActionCode(63);
			newState = queryTransD(0);
			break;
		case 8:
			appState.setActionCode(63);
			newState = queryTransE(1);
			break;
		case 9:
			appState.setActionCode(63);
			newState = queryTransE(0);
			break;
		case 10:
			appState.setActionCode(64);
			newState = queryTransF(1);
			break;
		case 11:
			appState.setActionCode(64);
			newState = queryTransF(0);
			break;
		case 12:
			appState.setActionCode(64);
			newState = queryTransG(1);
			break;
		case 13:
			appState.setActionCode(64);
			newState = queryTransG(0);
			break;
		case 14:
			appState.setActionCode(65);
			newState = queryTransH();
			break;
		case 15:
			appState.setActionCode(66);
			newState = queryTransI();
			break;
		case 16:
			appState.setActionCode(67);
			newState = queryTransJ();
			break;
		case 17:
			appState.setActionCode(68);
			appState.currentTrans.setType(68);
			newState = true;
			break;
		}
		return newState;
	}

	private int completeRound() {
		boolean newState;
		int stateCode = appState.getActionCode();
		// Action 62 continues the packed batch, action 66 continues the reversals, and any other
		// action continues scanning the offline store.
		switch (stateCode) {
		case 62:
			newState = collectPendingTrans(false);
			break;
		case 66:
			newState = collectPendingTransK();
			break;
		default:
			newState = collectOfflineTrans();
			break;
		}
		if (!newState) {
			runStateMachine();
		}
		return waitForController();
	}

	private void runStateMachine() {
		// Counter 23 is reset before the step queries, which all receive it.
		appState.counters.setValue(23, 0);
		// Moves counter 0 along one step per pass until runStep finds a record.
		do {
			switch (appState.counters.getCounter(0)) {
			case 0: {
				byte[] respCode = appState.currentTrans.getResponseBytes();
				appState.setPhase((byte) 6);
				appState.counters.setValue(24, 0);
				appState.counters.setValue(23, 0);
				appState.counters.setFlag(2, false);
				// A "00" response jumps straight to step 14.
				if (respCode[0] == '0' && respCode[1] == '0') {
					appState.counters.setValue(0, 14);
					break;
				}
				appState.counters.setNext(16, (byte) 1, (byte) 2);
				break;
			}
			case 1:
				appState.counters.setNext(1, (byte) 2, (byte) 3);
				break;
			case 2:
				appState.counters.setNext(16, (byte) 3, (byte) 4);
				break;
			case 3:
				appState.counters.setNext(1, (byte) 4, (byte) 5);
				break;
			case 4:
				appState.counters.setValue(0, 5);
				break;
			case 5:
				appState.counters.setNext(16, (byte) 6, (byte) 7);
				break;
			case 6:
				appState.counters.setNext(1, (byte) 7, (byte) 8);
				break;
			case 7:
				appState.counters.setNext(16, (byte) 8, (byte) 9);
				break;
			case 8:
				appState.counters.setNext(1, (byte) 9, (byte) 10);
				break;
			case 9:
				appState.counters.setNext(16, (byte) 10, (byte) 11);
				break;
			case 10:
				appState.counters.setNext(1, (byte) 11, (byte) 12);
				break;
			case 11:
				appState.counters.setNext(16, (byte) 12, (byte) 13);
				break;
			case 12:
				appState.counters.setNext(1, (byte) 13, (byte) 14);
				break;
			case 13:
				appState.counters.setValue(0, 14);
				break;
			case 14:
				appState.counters.setValue(0, 15);
				break;
			case 15:
				appState.counters.setValue(0, 16);
				break;
			case 16:
				// Flag 2 means a send still has retries left, so the sequence restarts at step 1
				// once and the flag is cleared.
				if (appState.counters.checkFlag(2)) {
					// clear flag
					appState.counters.setFlag(2, false);
					appState.counters.setValue(0, 1);
					break;
				}
				appState.counters.setValue(0, 17);
				break;
			}
		} while (!runStep());
	}

	private int waitForController() {
		appState.waitingForController = true;
		sendRequestToController(107010);
		return 4;
	}

	private void setEmvOnlineResult() {
		final TransRecord trans = appState.currentTrans;
		trans.setSequenceNo(1);
		// A missing track is sent as an empty array, so the length argument is 0.
		byte[] field55 = null == trans.getTrack32() ? new byte[0] : trans.getTrack32();
		EMVFunction.emv_set_online_result(1, new byte[] { 0x30, 0x30 }, field55, field55.length);
	}

	@Override
	public int updateMasterKeyCompleted(int code) {
		int newState;
		if (code == 0) {
			appState.onKeyUpdated();
			newState = 3;
		} else {
			appState.setErrorCode(EnumTransErrCode.UpdateTMKError.getCode());
			newState = 5;
		}
		return newState;
	}

	private int loadTmk() {
		int functionCode;
		Bundle bundle = new Bundle();
		try {
			// An empty key is thrown so that it takes the same error path as any other failure.
			if (TextUtils.isEmpty(appState.tmkEnc))
				throw new NullPointerException("tmkEnc is null");
			bundle.putString("sValue", appState.tmkEnc);
			sendRequestToController(103060, bundle);
			functionCode = 4;
		} catch (Exception e) {
			Log.e(TAG, "load tmk error!");
			e.printStackTrace();
			appState.setErrorCode(EnumTransErrCode.LoadTMKError.getCode());
			functionCode = 5;
		}
		return functionCode;
	}

	private int handleHostData() {
		int opCode = 3;
		appState.waitingForController = false;
		int actionCode = appState.getActionCode();
		final TransRecord trans = appState.currentTrans;
		switch (appState.getPhase()) {
		case 0:
		case 3:
			if (appState.isHostOnline()) {
				// Settlement replies continue the step sequence instead of finishing the
				// transaction.
				if (actionCode == 59) {
					runStateMachine();
					return waitForController();
				}
				if (trans.isEmv() && appState.checkFlag(64)) {
					setEmvOnlineResult();
				} else if (appState.currentTrans.getType() == 76) {
					return loadTmk();
				} else
					appState.onKeyUpdated();
			} else {
				if (appState.checkFlag(32)) {
					appState.clearRecord();
				}
				final byte[] code = appState.currentTrans.getResponseBytes();
				if (code[0] == (byte) '9' && code[1] == (byte) '8' && appState.currentTrans.getType() == 42) {
					appState.currentTrans.setType(43);
					return waitForController();
				}
				if (trans.isEmv() && appState.checkFlag(64)) {
					trans.setSequenceNo(0);
					byte[] field55 = null == trans.getTrack32() ? new byte[0] : trans.getTrack32();
					EMVFunction.emv_set_online_result(0, new byte[] { 0x30, 0x35 }, field55, field55.length);
				}
			}
			// Only phase 3 moves on; phase 0 returns 3 directly.
			if (appState.getPhase() == 3) {
				opCode = advanceState();
			}
			break;
		case 1:
			// Online gives flag 1, offline gives 2. The queue keeps the flag, and further queued
			// transactions are submitted until none are left.
			trans.setOnlineFlag(appState.isHostOnline() ? (byte) 1 : (byte) 2);
			appState.hostQueue.setQueueStatus(trans.getQueueId(), trans.getOnlineFlag());
			if (submitOnlineTrans()) {
				return waitForController();
			}
			opCode = advanceState();
			break;
		case 2:
			// The reversal record is cleared once the host is online or the retries are used up.
			// Otherwise it is sent again.
			if (appState.currentTrans.getRetryCount() > appState.counters.getSlot(11) || appState.isHostOnline()) {
				appState.clearRecord();
				opCode = advanceState();
				break;
			}
			return waitForController();
		case 4:
			trans.setTransCode(appState.isHostOnline() ? (byte) 1 : (byte) 3);
			// Result code 1 means online, 3 offline. It is saved before the cancel check so the
			// reply is never lost.
			appState.offlineStore.saveRecord(appState.currentTrans);
			appState.db().markSettled();
			if (cancelled) {
				appState.setPhase((byte) 3);
				appState.endTrans();
				return 3;
			}
			if (nextOfflineTrans()) {
				return waitForController();
			}
			opCode = advanceState();
			break;
		case 5:
			appState.offlineStore.markSent(appState.currentTrans.getRecordId(), appState.isHostOnline() ? (byte) 1 : (byte) 2);
			if (cancelled) {
				appState.setPhase((byte) 3);
				appState.endTrans();
				return 3;
			}
			if (collectOfflineTrans()) {
				return waitForController();
			}
			opCode = advanceState();
			break;
		case 6:
			if (appState.counters.getCounter(0) == 17) {
				opCode = advanceState();
				break;
			}
			boolean isOnline = appState.isHostOnline();
			int statusCode = isOnline ? 1 : 3;
			int itemCount = 1;
			// A batch reply covers every packed record, so each one is marked and the counts move
			// by the batch size.
			if (appState.counters.getCounter(0) == 5) {
				itemCount = appState.currentTrans.packedSlots[0];
				for (int i = 0; i < itemCount; i++) {
					appState.offlineStore.markFailed(pendingRecords[i][0], (byte) statusCode);
				}
			} else if (appState.counters.getCounter(0) == 15) {
				appState.reversalStore.markReversal(appState.currentTrans.getRecordId(), (byte) statusCode);
			} else {
				appState.offlineStore.markFailed(appState.currentTrans.getRecordId(), (byte) statusCode);
			}
			appState.counters.addCount(itemCount);
			appState.counters.subCount(itemCount);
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

	@Override
	public int checkMACError() {
		appState.waitingForController = false;
		if (appState.getPhase() == 3 && appState.checkFlag(32)) {
			appState.currentTrans.setBatchNo(appState.currentTrans.getTerminalNo());
			appState.setActionCode((byte) 0xA0);
		}
		if (appState.getPhase() != 3) {
			appState.endTrans();
		}
		appState.setErrorCode(EnumTransErrCode.MacCheckError.getCode());
		return 5;
	}

	@Override
	public int calculateMACCompleted(int encWkLen, Bundle bundle) {
		// do not have to calculate mac
		return 4;
	}

	@Override
	public int updateWorkingKeyCompleted(int code) {
		int newState = 3;
		if (code == 0) {
			// success, go on
			appState.onKeyUpdated();
		} else {
			// -4 gives a key check error and any other failure a pinpad error. Flag 0 is cleared
			// in both cases.
			appState.setErrorCode(
					code == -4 ? EnumTransErrCode.KeyCheckError.getCode() : EnumTransErrCode.PinpadError.getCode());
			appState.counters.setFlag(0, false);
			newState = 5;
		}
		return newState;
	}

	private boolean queryOfflineTrans() {
		Log.d(TAG, "queryUnuploadOfflineTrans");
		currentTrans = appState.db().countUnuploaded();
		// Progress starts at "1 / N", where N is the unuploaded count.
		queryCount = 1;
		boolean result = findOfflineTrans();
		// When the first set is empty, action 56 switches to the other set of offline records.
		if (!result) {
			appState.setActionCode(56);
			result = findOtherOfflineTrans();
		}
		if (result) {
			Log.d(TAG, "find trans, amount = " + appState.currentTrans.getAmount());
		}
		return result;
	}

	private boolean nextOfflineTrans() {
		Log.d(TAG, "queryNextUnuploadOfflineTrans");
		queryCount++;
		boolean result = appState.offlineStore.nextTrans(appState.currentTrans);
		if (!result) {
			appState.offlineStore.rollback();
			// Only action 55 switches to the other set, so the second set is scanned at most once.
			switch (appState.getActionCode()) {
			case 55:
				appState.setActionCode(56);
				result = findOtherOfflineTrans();
				if (!result) {
					appState.offlineStore.rollback();
				}
				break;
			default:
				break;
			}
		}
		if (result) {
			Log.d(TAG, "find trans, amount = " + appState.currentTrans.getAmount());
		}
		return result;
	}

	private boolean findOfflineTrans() {
		return appState.offlineStore.findFirst(appState.currentTrans);
	}

	private boolean findOtherOfflineTrans() {
		return appState.offlineStore.findOther(appState.currentTrans);
	}

	private boolean loadOnlineTrans() {
		boolean result = appState.hostQueue.loadNext(appState.currentTrans);
		if (result) {
			appState.currentTrans.setSlot(appState.currentTrans.getResultCode());
		}
		return result;
	}

	private boolean submitOnlineTrans() {
		boolean result = appState.hostQueue.submitNext(appState.currentTrans);
		if (!result) {
			appState.hostQueue.clearQueue();
		}
		return result;
	}

	private boolean queryByMode(int mode) {
		return appState.offlineStore.queryTransA(
				appState.currentTrans, mode, appState.counters.getCounter(23));
	}

	private boolean queryByKind(int kind) {
		return appState.offlineStore.queryTransB(appState.currentTrans, kind,
				appState.counters.getCounter(23));
	}

	private boolean collectPendingTrans(boolean first) {
		if (appState.currentTrans.packedSlots == null) {
			// Allocated once with room for a count byte and fixed 20-byte entries, then reused.
			// The count byte is reset on every call.
			appState.currentTrans.packedSlots = new byte[6 * 26 + 5];
		}
		appState.currentTrans.packedSlots[0] = 0;
		boolean result = false;
		if (first) {
			int step = appState.counters.getCounter(7);
			// Bits 0 and 4 of counter 7 pick the mode. Neither bit set gives -1, only bit 0 gives
			// 1, and bit 4 gives 0; for example 1 gives 1 and 17 gives 0.
			int mode = 0 == (step & 17) ? -1 : 0 == (step & 16) ? 1 : 0;
			result = appState.offlineStore.queryTransC(
					appState.currentTrans, mode, appState.counters.getCounter(23));
		} else {
			result = appState.offlineStore.nextTrans(appState.currentTrans);
		}
		if (!result) {
			appState.offlineStore.rollback();
			return false;
		}
		// At most seven records are packed per round.
		for (int i = 0; i < 7; i++) {
			recordPendingTrans();
			if (!appState.offlineStore.nextTrans(appState.currentTrans)) {
				break;
			}
		}
		return true;
	}

	// packs the current record into the next 20-byte slot after the count byte
	private void recordPendingTrans() {
		final byte[] slots = appState.currentTrans.packedSlots;
		final int recordIndex = slots[0];
		pendingRecords[recordIndex][0] = appState.currentTrans.getRecordId();
		pendingRecords[recordIndex][1] = appState.currentTrans.getSendCount();
		slots[0]++;
		// Computed after the count is raised, so the first entry starts at 1 and the second at 21.
		// Each entry holds a 1-byte card flag, a 3-byte result code, a 10-byte BCD PAN and a
		// 6-byte BCD amount.
		int offset = 1 + 20 * (slots[0] - 1);
		slots[offset] = (byte) ("CUP".equals(appState.currentTrans.getCardOrg()) ? 0 : 1);
		System.arraycopy(NumberCodec.toBytes(appState.currentTrans.getResultCode(), 3), 0, slots, offset + 1, 3);
		ByteCodec.asciiToBcd(HexUtils.padLeft(appState.currentTrans.getPan(), 20).getBytes(), 0, slots, offset + 4, 20, 0);
		System.arraycopy(AmountFormatter.toBcd(appState.currentTrans.getAmount(), true), 0, slots, offset + 14, 6);
	}

	private boolean queryTransD(int recipient) {
		return appState.offlineStore.queryTransD(
				appState.currentTrans, recipient, appState.counters.getCounter(23));
	}

	private boolean queryTransE(int recipient) {
		return appState.offlineStore.queryTransE(
				appState.currentTrans, recipient, appState.counters.getCounter(23));
	}

	private boolean queryTransF(int state) {
		return appState.offlineStore.queryTransF(
				appState.currentTrans, state, appState.counters.getCounter(23));
	}

	private boolean queryTransG(int state) {
		return appState.offlineStore.queryTransG(
				appState.currentTrans, state, appState.counters.getCounter(23));
	}

	private boolean queryTransH() {
		return appState.offlineStore.queryTransH(appState.currentTrans, appState.counters.getCounter(23));
	}

	private boolean queryTransI() {
		return appState.reversalStore.queryTransI(appState.currentTrans, appState.counters.getCounter(23));
	}

	private boolean queryTransJ() {
		return appState.offlineStore.queryTransJ(appState.currentTrans, appState.counters.getCounter(23));
	}

	private int countOfflineTrans() {
		return (int) appState.offlineStore.countTrans(appState.getStepCode() == 59);
	}

	private boolean hasPendingTrans() {
		if (appState.getStepCode() == 59) {
			return appState.offlineStore.queryTransK(appState.currentTrans);
		}
		// Outside settlement, the search uses counter 22 minus one.
		return appState.offlineStore.findPending(
				appState.currentTrans, appState.counters.getCounter(22) - 1);
	}

	private boolean collectOfflineTrans() {
		while (appState.offlineStore.nextTrans(appState.currentTrans)) {
			// Outside phase 6 every record is skipped, so the method returns false once the store
			// is exhausted.
			if (appState.getPhase() != 6) {
				continue;
			}
			appState.counters.addCount(1);
			// Records with a non-zero pending flag are counted but not sent.
			if (appState.currentTrans.getPendingFlag() == 0) {
				return true;
			}
		}
		appState.offlineStore.rollback();
		return false;
	}

	private boolean collectPendingTransK() {
		while (appState.reversalStore.nextReversal(appState.currentTrans)) {
			appState.counters.addCount(1);
			if (appState.currentTrans.getPendingFlag() == 0) {
				return true;
			}
		}
		appState.reversalStore.clearReversal();
		return false;
	}
}
