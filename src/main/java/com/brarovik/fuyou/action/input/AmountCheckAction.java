/*
 * Collects the transaction amount unless it is preset, records it, then branches by transaction
 * type. Types 42 and 44 are checked against the balance limit. Other types pass the amount to the
 * EMV kernel when needed and can be refused against a configured ceiling. Results 3, 0 and 5 pick
 * how the flow goes on.
 */
package com.brarovik.fuyou.action.input;

import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.service.EMVFunction;
import com.brarovik.jni.EMVKernelInterface;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.HexUtils;

public class AmountCheckAction extends InputAction {
	private static final String tag = AmountCheckAction.class.getSimpleName();

	@Override
	public void onCreate() {
		if (appState.currentTrans.isAmountPreset())
			skipAction();
		else
			super.showPrompt(true, tag, appState.getStringRes(input_trans_amount), 1, 999999999, 784);
	}
	
	@Override
	public int onEnter(int amount) {
		int nextState	= 3;
		int transType	= appState.getTransType();
		long limit		= appState.currentTrans.getBalanceAmount();
		// The amount is stored before any check, so a rejected amount stays on currentTrans until
		// the next entry overwrites it.
		appState.currentTrans.setTransAmount(amount);

		// The limit applies only when the balance is positive. With limit 500, an entry of 600 is
		// rejected and the formatted limit is shown, while 500 passes. With a balance of 0 or
		// less, types 42 and 44 fall into the else branch like any other type.
		if ((transType == 42 || transType == 44) && limit > 0) {
			if(amount > limit) {
				nextState	= 0;
				setUIDispData(appState.getStringRes(recharge_amount_overload) + "\n" + AmountFormatter.format(limit));
			}
		} else {
			boolean forceOnline = transType == 1 || transType == 35;
			// Types 1 and 35 pass the amount to the EMV kernel even when isIccEntry is false.
			if (forceOnline || appState.currentTrans.isIccEntry(true)) {
				EMVFunction.setEMVTransAmount(amount);
				if (forceOnline) {
					EMVKernelInterface.emv_set_force_online(0);	// 清除强制联机标记
					// Tag 9A takes the last two year digits followed by getTransDate(): 6 digits packed
					// into 3 bytes.
					EMVKernelInterface.emv_set_tag_data(0x9a, HexUtils.hexToBytes(
							appState.currentTrans.getTransYear().substring(2, 4)+appState.currentTrans.getTransDate()), 3);
					// Tag 9F21 gets getTransTime packed into 3 bytes, beside the date written to
					// 9A.
					EMVKernelInterface.emv_set_tag_data(0x9f21, HexUtils.hexToBytes(appState.currentTrans.getTransTime()), 3);
				}
			}
			// Types 3, 19, 23, 28 and 36 are refused with RefundOverLimit and result 5 when the
			// amount exceeds config int 15; an equal amount passes.
			if ((transType == 3 || transType == 23 || transType == 19 || transType == 28
					|| transType == 36)
					&& amount > appState.config.getInt(15)) {
				appState.setErrorCode(EnumTransErrCode.RefundOverLimit.getCode());
				nextState = 5;
			} else if (transType == 9)
				appState.completeOnlineTrans();
		}
		return nextState;
	}
}
