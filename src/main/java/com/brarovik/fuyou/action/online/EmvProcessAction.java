/*
 * Drives the EMV card flow of a transaction. onCreate starts or resumes the kernel. Each kernel
 * callback stores its flow and step bytes in the current transaction, and startEmvStep then routes
 * them to the kernel-step, failed-read or decline handler. The handlers set error codes,
 * reversals, failure records and the business step index, and return a state number. When an
 * offline PIN is needed the PIN pad is closed, later callbacks are held until it reopens, and the
 * stored flow and step are then replayed.
 */
package com.brarovik.fuyou.action.online;

import android.text.TextUtils;
import android.util.Log;

import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.service.EMVFunction;
import com.brarovik.jni.EMVKernelInterface;
import com.brarovik.util.HexUtils;
import com.brarovik.fuyou.service.LEDControl;

public class EmvProcessAction extends FinishAction {
	private static final String className = EmvProcessAction.class.getSimpleName();
	
	/** Set once the PIN pad has been closed, cleared when it is opened again. */
	private boolean pinpadClosed;

	@Override
	public void onCreate() {
		pinpadClosed = false;
		// pinpadClosed is cleared before this check, so a close left over from an earlier run does
		// not hold callbacks. Entries for which isIccEntry(false) is true skip the action before
		// any kernel call.
		if (appState.currentTrans.isIccEntry(false)) {
			skipAction();
			return;
		}

		super.onCreate(false);
		
		// retry data offline
		if (appState.currentTrans.isOfflineRetry()) {
			appState.currentTrans.setOfflineRetry(false);
			appState.led.turnOn(LEDControl.LIGHT_ORANGE);
			
			business.setStepIndex(1);
			business.handleShortcut(startEmvStep());
			
			return;
		} else if (business.getStepIndex() == 2) {
			resumeOrSkip();
			return;
		}

		
		// Step index 1 marks the kernel as running. Step index 2, handled above, means the
		// sequence should be resumed instead.
		business.setStepIndex(1);
		
		// start emv flow, skip if card info is already read
		if (appState.currentTrans.isCardInfoRead()) {
			appState.currentTrans.setCardInfoRead(false);
			EMVFunction.getEMVCardInfo();
			
			business.runDirectAction(13, false);
			business.setStepIndex(0);

			return;
		} else if (!appState.currentTrans.isPinDone()) {
			EMVFunction.initEMVTrans();
		}

		if (appState.currentTrans.getPosEntryMode() == 7 
				|| appState.currentTrans.getPosEntryMode() == -104) {
			appState.led.turnOn(LEDControl.LIGHT_ORANGE);
		}

        sendPrompt(className, new String[]{appState.getStringRes(trans_processing)});
        processNext();
	}

	@Override
	public void onResume() {
		// Resumes only when aidlState and IC state are both 2.
		if (appState.aidlState == 2 && appState.currentTrans.getCardControl() == 2) {
			resumeOrSkip();
		}
	}
	
	/**
	 * Start to handle different emv flows: kernel, read failed and declined
	 */
	private int startEmvStep() {
		// The response code holds the flow byte of the last callback. Flow 1 goes to the kernel
		// handler with default state 4, flow 2 to the failed-read handler with 3, and any other
		// flow to the decline handler with 5. Each handler returns that default unless a branch
		// returns another value.
		switch (appState.currentTrans.getResponseCode()) {
			case 1:
				return handleKernelStep(4);
			case 2:
				return handleFailedRead(3);
			default:
				return handleDeclineCode(5);
		}
	}
	
	/**
	 * Dispatches on the card read mode, which holds the callback's step byte. Branches that break
	 * return the state passed in, which is 4 from startEmvStep.
	 */
	protected int handleKernelStep(int state) {
		switch (appState.currentTrans.getCardReadMode()) {
		case 1:
			appState.candidateCount = EMVKernelInterface.emv_get_candidate_list(
					appState.buffer, appState.buffer.length);
			
			business.runDirectAction(3550, false);
			break;
		case 3:
			appState.currentTrans.setKernelType((byte ) EMVFunction.emv_get_kernel_type());

			// The transaction type is aligned with the kernel type: 35 becomes 1 on kernel 1, and
			// 1 becomes 35 on kernel 3. Both appState and the current transaction are written so
			// that they stay equal.
			if (appState.getTransType() == 35
					&& appState.currentTrans.getKernelType() == 1){
				appState.setTransType(1);
				appState.currentTrans.setType(1);
			}else if (appState.getTransType() == 1
					&& appState.currentTrans.getKernelType() == 3){
				appState.setTransType(35);
				appState.currentTrans.setType(35);
			}

			EMVFunction.getEMVAppData();
			
			// Kernel 2 with type 1 or 35, and types 40 or 44 with no required PIN, advance the
			// kernel at once. Every other combination calls finishWithResult(false). The kernel 2
			// branch also shows the remove-card message and returns 0.
			boolean omitDataAuth = false;
			if (appState.currentTrans.getKernelType() == 2) {
				if (appState.getTransType() == 1 
						|| appState.getTransType() == 35) {
					omitDataAuth = true;
				
					showMessage(className, appState.getStringRes(please_remove_card));
					state = 0;
				}
			} else if (appState.getTransType() == 40
					|| appState.getTransType() == 44) {
				if (!appState.currentTrans.isPinRequired()) {
					omitDataAuth = true;
				}
			}
			
			if (omitDataAuth) {
				processNext();
			} else {
				business.finishWithResult(false);
			}
				
			break;
			
		case 4:
			if (appState.getTransType() == 40
					|| appState.getTransType() == 44) {
				if (appState.currentTrans.isPinRequired()) {
					processNext();
				} else {
					byte[] tvr = new byte[5];
					EMVFunction.emv_get_tag_data(149, tvr, tvr.length);
					if ((tvr[0] & 0x4C) == 0x00) {	
						// finishWithResult gets true only for trans code 40.
						business.finishWithResult(
								appState.getTransType() == 40);
					} else {
						// A nonzero masked byte ends with IcAuthError and state 5 instead of
						// finishing.
						appState.setErrorCode(EnumTransErrCode.IcAuthError.getCode());
						return 5;
					}
				}
			} else {
				processNext();
			}
			
			break;
			
		case 5:
			// Types other than 37, 39 and 40 need the offline PIN. The prompt is shown, the PIN
			// pad is closed and 0 is returned; closePinpadCompleted then advances the kernel
			// because the read mode is still 5.
			if (appState.currentTrans.getType() != 37
					&& appState.currentTrans.getType() != 39
					&& appState.currentTrans.getType() != 40) {
				showMessage(className, appState.getStringRes(please_input_offline_pin));
				sendRequestToController(C_PINPAD_CLOSE);
				return 0;
			}
			processNext();
			return 4;
		case 6:
			EMVFunction.getEMVAppData();
			
			// This AID is rejected unless the type is 36 to 40. Types 1 and 35 get
			// InsufficientBalance and all others get NotSupport, with step index 0 and state 5.
			if (appState.currentTrans.getAid().equals("A000000333010106")
					&& appState.currentTrans.getType() != 39 
					&& appState.currentTrans.getType() != 40 
					&& appState.currentTrans.getType() != 37
					&& appState.currentTrans.getType() != 38
					&& appState.currentTrans.getType() != 36
					) {				
				if (appState.currentTrans.getType() == 1
						|| appState.currentTrans.getType() == 35) {
					appState.setErrorCode(EnumTransErrCode.InsufficientBalance.getCode());
				} else {
					appState.setErrorCode(EnumTransErrCode.NotSupport.getCode());
				}
				business.setStepIndex(0);
				return 5;
			}
			
            if (appState.getTransType() == 35) {
				appState.setTransType(1);
				appState.currentTrans.setType(1);
			}
			
			// Without flag 64 the flow stops with state 3. With it, the PIN is marked done. Types
			// 37 to 40 then tell the kernel an online PIN was entered and return 4, while other
			// types run action 7.
			if (!appState.isFlagSet(64)) {
				business.setStepIndex(0);
				return 3;
			} else {
				appState.currentTrans.setPinDone(true);
				
				if (appState.getTransType() == 37
						|| appState.getTransType() == 38
						|| appState.getTransType() == 39
						|| appState.getTransType() == 40) {
					EMVFunction.emv_set_online_pin_entered(1);
					processNext();
					
					return 4;
				} else {
					business.runDirectAction(7, false);
				}
			}
			
			break;
		case 7:
			business.runDirectAction(1440, false);
			break;
		case 8:
			if (appState.getTransType() == 35) {
				appState.setTransType(1);
				appState.currentTrans.setType(1);
			}
			
			EMVFunction.getEMVAppData();
			
			// Types 13 and 8 need the card PAN to equal the original card number; a mismatch
			// returns 5 with OirCardNumMismatch.
			if ((appState.getTransType() == 13
					|| appState.getTransType() == 8)
					&& !appState.currentTrans.getOriginalCardNo().equals(appState.currentTrans.getPan())) {
				appState.setErrorCode(EnumTransErrCode.OirCardNumMismatch.getCode());
				return 5;
			}

			if (appState.currentTrans.getAid().equals("A000000333010106")
					&& appState.currentTrans.getType() != 39 
					&& appState.currentTrans.getType() != 40
                    && appState.currentTrans.getType() != 37
                    && appState.currentTrans.getType() != 38
                    && appState.currentTrans.getType() != 36) {
				if (appState.currentTrans.getType() == 1
						|| appState.currentTrans.getType() == 35) {
					appState.setErrorCode(EnumTransErrCode.InsufficientBalance.getCode());
				} else {
					appState.setErrorCode(EnumTransErrCode.NotSupport.getCode());
				}
				business.setStepIndex(0);
				return 5;
			}	
			
			if (!appState.isFlagSet(64)) {
				business.setStepIndex(0);
				return 3;
			}
			
			// On kernel 2 the flow goes to card info and action 13 only when forced online, or for
			// type 1 when the amount is below config value 26. For example, 500 against a limit of
			// 1000 takes that path, while 1500 marks card info read and runs action 7. Other
			// kernels mark the transaction online-ready, which the reversal checks require.
			if (appState.currentTrans.getKernelType() == 2) {
				if ((appState.forceOnline)
					|| (appState.currentTrans.getType() == 1
							&& appState.currentTrans.getTransAmount() < appState.config
								.getInt(26))) {
					business.setStepIndex(0);
				} else {
					appState.currentTrans.setCardInfoRead(true);
					business.runDirectAction(7, false);
					break;
				}
			} else {
				appState.currentTrans.setOnlineReady(true);
			}
				
			EMVFunction.getEMVCardInfo();
			business.runDirectAction(13, false);
			
			break;
		case 9:
			byte[] idType = new byte[1];
			byte[] idNumber = new byte[40];
			// Both tags are read into fixed-size buffers of 1 and 40 bytes, and the whole number
			// buffer is converted.
			EMVFunction.emv_get_tag_data(40802, idType, idType.length);
			EMVFunction.emv_get_tag_data(40801, idNumber, idNumber.length);
			appState.currentTrans.setIdType(idType[0]);
			appState.currentTrans.setIdNumber(HexUtils.bytesToString(idNumber));
			business.runDirectAction(1460, false);
			break;
		default:
			// Unhandled steps call the kernel directly, not through processNext.
			EMVFunction.emv_process_next();
		}
		
		return state;
	}

	/**
	 * Handles flow 2 with step index 0. Type 35 with a blacklisted BIN returns 5 with BlackCard
	 * before the read-mode switch runs.
	 */
	protected int handleFailedRead(int state) {
		business.setStepIndex(0);
		
		EMVFunction.getEMVCardInfo();
		
		// blacklisted card
		if (appState.getTransType() == 35 
				&& appState.blacklistDao.containsBin(appState.currentTrans.getPan())) {
			appState.setErrorCode(EnumTransErrCode.BlackCard.getCode());
			return 5;
		} else if (appState.currentTrans.getEcBalance() >= 0
				&& appState.currentTrans.getOfflineBalance() < 0) {
			if (appState.currentTrans.getCardReadMode() == 1) {
				appState.currentTrans.setOfflineBalance(appState.currentTrans.getEcBalance() 
					- appState.currentTrans.getTransAmount());
			} else {
				appState.currentTrans.setOfflineBalance(appState.currentTrans.getEcBalance());
			}
		}
		
		switch (appState.currentTrans.getCardReadMode()) {
		case 1:
			if (appState.getTransType() != 139) {
				EMVFunction.getEMVCardInfo();
			}
			
			if (appState.currentTrans.getPosEntryMode() == 7) {
				appState.led.turnOnGBY(1500);
			}
			
			appState.startOnlineFlow();
		break;
		case 2:
		    // For types 37 to 40 the script result must decode to data whose first byte is 0x20.
		    // Otherwise the read mode becomes 4 and online completion is not run; the case 4
		    // branch is not reached in this call.
		    if (appState.getTransType() == 39
		    		|| appState.getTransType() == 40
		    		|| appState.getTransType() == 37
		    		|| appState.getTransType() == 38) {
                byte[] data = HexUtils.hexToBytes( appState.currentTrans.getScriptResult());

                if(data == null || data[0] != 0x20){
                    appState.currentTrans.setCardReadMode((byte) 4);
                    break;
                }
            }
		    appState.completeOnlineTrans();
		break;
		case 3:
			// Entry modes -104 or 7 with types 13 or 3 reset the response code and read mode to -1
			// and set step index 0, without storing a failure record.
			if ((appState.currentTrans.getPosEntryMode() == -104 
					|| appState.currentTrans.getPosEntryMode() == 7)
					&& (appState.currentTrans.getType() == 13 
							|| appState.currentTrans.getType() == 3)) {
				if (TextUtils.isEmpty(appState.currentTrans.getPan())) {
					EMVFunction.getEMVAppData();
				}
				
				business.setStepIndex(0);
				appState.currentTrans.setResponseCode((byte ) -1);
				appState.currentTrans.setCardReadMode((byte ) -1);
				break;
			}
			
			// Other read-mode-3 cases record host code "05" and fetch card data. Types 1 and 35
			// with a PAN are then stored in the failure log after the next trace number is taken.
			appState.currentTrans.setHostResponseCode(new byte[] { '0', '5' });
			if (TextUtils.isEmpty(appState.currentTrans.getPan())) {
				EMVFunction.getEMVAppData();
			}
			
			EMVFunction.getEMVCardInfo();
			
			// store the transaction record
			if (!TextUtils.isEmpty(appState.currentTrans.getPan())
					&& (appState.currentTrans.getType() == 1 
							|| appState.currentTrans.getType() == 35)) {
				appState.config.nextTraceNumber();
				appState.failTransDao.insertTrans(appState.currentTrans);
			}

			break;
		case 4:
			// A reversal needs flag 32, an online-ready transaction and a nonzero sequence number.
			// Sequence 1 saves decline data with status 6; any other sequence saves reversal data
			// with status -104.
			if (appState.isFlagSet(32)
					&& appState.currentTrans.isOnlineReady()
					&& appState.currentTrans.getSequenceNo() != 0) {
				appState.currentTrans.setHostResponseCode(new byte[] { '0', '5' });
				int status = -104;
				if (appState.currentTrans.getSequenceNo() == 1) {
					status = 6;
					EMVFunction.setIccRevDeclineData();
				} else {
					EMVFunction.setIccRevData();
				}

				appState.saveReversal((byte ) status);
			}
			
			break;
		}
		
		return state;
	}
	
	/**
	 * Handles any flow other than 1 and 2. When the same three reversal checks pass, reversal data
	 * is saved with status 6 and GenAcError. State 5 is then returned before the read mode is
	 * examined.
	 */
	protected int handleDeclineCode(int state) {
		business.setStepIndex(0);
		
		if (appState.isFlagSet(32)
				&& appState.currentTrans.isOnlineReady()
				&& appState.currentTrans.getSequenceNo() != 0) {
			EMVFunction.setIccRevData();
			appState.saveReversal((byte ) 6);
			appState.setErrorCode(EnumTransErrCode.GenAcError.getCode());
			return state;
		}

		switch (appState.currentTrans.getCardReadMode()) {
		case 1:
		case 3:
		case 4:
		case 18:
			// Modes 1, 3, 4 and 18 map to NoApp, TryOtherCard or ReadIcError. If the entry mode is
			// not 7, the transaction is prepared for another read and 16 is returned. With entry
			// mode 7, TryOtherCard or a disallowed retry returns 5; otherwise both codes reset to
			// -1 and 3 is returned.
			if (appState.currentTrans.getCardReadMode() == 1) {
				appState.setErrorCode(EnumTransErrCode.NoApp.getCode());
			} else if (appState.currentTrans.getCardReadMode() == 18) {
				appState.setErrorCode(EnumTransErrCode.TryOtherCard.getCode());
			} else {
				appState.setErrorCode(EnumTransErrCode.ReadIcError.getCode());
			}
			
			if (appState.currentTrans.getPosEntryMode() != 7) {
				// reset for another read attempt
				appState.currentTrans.setRetryAllowed(true);
				appState.currentTrans.setPinDone(false);
				appState.needRemoval = true;
				appState.currentTrans.setResponseCode((byte ) -1);
				return 16;
			}
			
			if ((appState.getErrorCode() != EnumTransErrCode.NoApp.getCode()
					&& appState.getErrorCode() != EnumTransErrCode.ReadIcError.getCode())
					|| !appState.currentTrans.isRetryAllowed()) {
				return state;
			}
			
			business.setStepIndex(0);
			appState.currentTrans.setResponseCode((byte ) -1);
			appState.currentTrans.setCardReadMode((byte ) -1);
			return 3;
		case 2:
			appState.setErrorCode(EnumTransErrCode.CardBlocked.getCode());
			break;
		case 5:
			appState.setErrorCode(EnumTransErrCode.ExpiryCard.getCode());
			break;
		case 9:
			appState.setErrorCode(EnumTransErrCode.GenAcError.getCode());
			break;
		case 11:
			appState.setErrorCode(EnumTransErrCode.NotAccepted.getCode());
			break;
		case 12:
			appState.setErrorCode(EnumTransErrCode.PinTimeout.getCode());
			break;
		case 15:
			appState.setErrorCode(EnumTransErrCode.UserCancelled.getCode());
			break;
		case 19:
			appState.setErrorCode(EnumTransErrCode.DataMissing.getCode());
			break;
		case 20:
			appState.setErrorCode(EnumTransErrCode.AppBlocked.getCode());
			break;

		default:

			// Unlisted modes become TransDeclined and are stored in the failure log when a PAN is
			// available, without taking a trace number.
			appState.setErrorCode(EnumTransErrCode.TransDeclined.getCode());
			
			if (TextUtils.isEmpty(appState.currentTrans.getPan())) {
				EMVFunction.getEMVAppData();
			}
			EMVFunction.getEMVCardInfo();

			// store the transaction record
			if (!TextUtils.isEmpty(appState.currentTrans.getPan())) {
				appState.failTransDao.insertTrans(appState.currentTrans);
			}
			
			break;
		}
		
		return state;
	}
	
	/**
	 * The flow becomes the response code and the step becomes the read mode, which startEmvStep
	 * reads. openPinpadCompleted later replays whatever was stored last.
	 */
	@Override
	public int emvProcessCallback(byte flow, byte step) {
		appState.currentTrans.setResponseCode(flow);
		appState.currentTrans.setCardReadMode(step);
		
		// Both status bytes are always stored first. After the pin pad closes, any callback other
		// than flow 1 with step 5 goes to the controller and returns 4.
		if (pinpadClosed && (flow != 1
				|| step != 5)) {
			sendRequestToController(C_PINPAD_OPEN);
			return 4;
		} else {
			return startEmvStep();
		}
	}


	/**
	 * Does nothing when nextSequenceItem() returns true. Because && binds tighter than ||, the
	 * action is skipped when flag 64 is clear, or when the type is 40 with no PIN required. Any
	 * other case prompts, sets step index 1 and advances the kernel.
	 */
	public void resumeOrSkip() {
		if (!business.nextSequenceItem()) {
			if (!appState.isFlagSet(64) 
					|| appState.getTransType() == 40 
					&& !appState.currentTrans.isPinRequired()) {
				
				business.setStepIndex(0);
				skipAction();
			} else {
				sendPrompt(className, new String[]{appState.getStringRes(trans_processing)});
				business.setStepIndex(1);
				processNext();
			}
		}
	}

	@Override
	public int closePinpadCompleted(int result) {
		Log.d(className, "closePinpadCompleted");

		pinpadClosed = true;
		// The kernel advances only if the close came from read mode 5. The pinpadClosed flag makes
		// emvProcessCallback hold later callbacks until the pad reopens.
		if (appState.currentTrans.getCardReadMode() == 5) {
			processNext();
		}
		
		return 4;
	}

	@Override
	public int openPinpadCompleted(int result) {
		Log.d(className, "openPinpadCompleted");
		
		// The flag is cleared before the replay so the stored flow and step pass through
		// startEmvStep normally.
		pinpadClosed = false;
		return startEmvStep();
	}

	/**
	 * Overridable hook for advancing the kernel.
	 */
	protected void processNext() {
		EMVFunction.emv_process_next();
	}
}
