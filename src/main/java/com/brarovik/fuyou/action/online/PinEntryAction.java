package com.brarovik.fuyou.action.online;

import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.service.EMVFunction;

public class PinEntryAction extends FinishAction {
	private static final String className = PinEntryAction.class.getSimpleName();
	
	@Override
	public void onCreate() {
		// skip when PIN entry is disabled for this transaction type
		if ((!appState.config.isSwitcherSet(34) 
							&& appState.getTransType() == 5) 
				|| (!appState.config.isSwitcherSet(36)
							&& appState.getTransType() == 7)
				|| (!appState.config.isSwitcherSet(38)
						&& appState.getTransType() == 8)
				|| (!appState.config.isSwitcherSet(32) 
							&& (appState.getTransType() == 13 
										|| appState.getTransType() == 18 
										|| appState.getTransType() == 21))) {
			skipAction();
			return;
		}
		
		String msg = "请在密码键盘上输入密码";
		if (appState.currentTrans.getPinRetryCount() > 0) {
			setTransType("密码错");
			msg = "请重新在密码键盘上输入密码";
		} else if (appState.getTransType() == 44 
				|| appState.getTransType() == 40) {
			msg = "请在密码键盘上输入转出卡密码";	
		}

		sendPrompt(className, new String[]{msg});
		sendRequestToController(C_PINPAD_PIN);
	}

    /**
     * Maps the PIN pad result to the next flow state.
     *
     * @param result
     */
	@Override
	public int inputPINCompleted(int result) {
		// Results 0 and -3 continue with 3, and -65792 returns 1. -65646 is a timeout, every other
		// code is a pin pad error, and both error paths return 5.
		switch (result) {
			case RET_DEVICE_OK:
				// The kernel's online-PIN flag is touched only when isIccEntry(true) holds;
				// otherwise 3 is returned and the kernel is not told.
				if (appState.currentTrans.isIccEntry(true)) {
					EMVFunction.emv_set_online_pin_entered(1);
				}
				return 3;
			case RET_PINPAD_CANCEL:
				return 1;
			case RET_PINPAD_TIMEOUT:
				appState.setErrorCode(EnumTransErrCode.PinTimeout.getCode());
				return 5;
			case RET_PINPAD_NO_PIN:
				// For -3 the flag is 1 only for trans code 40, and 0 for every other code.
				if (appState.currentTrans.isIccEntry(true)) {
					if (appState.getTransType() == 40) {
						EMVFunction.emv_set_online_pin_entered(1);
					} else {
						EMVFunction.emv_set_online_pin_entered(0);
					}
				}
				return 3;
			default:
				appState.setErrorCode(EnumTransErrCode.PinpadError.getCode());
				return 5;
		}
	}
}
