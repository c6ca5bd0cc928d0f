/*
 * Reads a tip and accepts it only up to config int 21 percent of the original amount, computed in
 * floating point. Original 999 at 15 gives 149.85, so 149 passes and 150 is refused with
 * TipOverLimit and 0.
 */
package com.brarovik.fuyou.action.input;

import com.brarovik.fuyou.api.EnumTransErrCode;

public class TipAmountAction extends InputAction {
	private static final String tag = TipAmountAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_tip), 1, 999999999, 784);
	}

	@Override
	public int onEnter(int amount) {
		int nextState = 3;
		double maxPercent = appState.config.getInt(21)/100.0;
		if(appState.currentTrans.getOriginalAmount() * maxPercent < amount){
			nextState = 0;
			setUIDispData(EnumTransErrCode.TipOverLimit.getMessage());
		} else {
			appState.currentTrans.setTipAmount(amount);
		}
		return nextState;
	}
}
