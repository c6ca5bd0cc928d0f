/*
 * Reads an amount. For type 15 it checks the amount as a tip against a percentage of the original
 * amount and adds the original. It then stores the result as the transaction amount and completes
 * the online transaction.
 */
package com.brarovik.fuyou.action.input;

import com.brarovik.fuyou.api.EnumTransErrCode;

public class AmountEntryAction extends InputAction {
	private static final String tag = AmountEntryAction.class.getSimpleName();

	@Override
	public void onCreate() {
		String hint;
		// Type 16 shows the adjusted-amount hint; every other type, including 15, shows the tip
		// hint.
		if (appState.getTransType() == 16)
			hint = appState.getStringRes(input_adjusted_amount);
		else
			hint = appState.getStringRes(input_tip);
		super.showPrompt(true, tag, hint, 1, 999999999, 784);
	}

	@Override
	public int onEnter(int amount) {
		int nextState = 3;

		if (appState.getTransType() == 15) {
			// The tip ceiling uses integer arithmetic. Original 1000 with config int 21 at 15
			// gives 1000*15/100 = 150, so a tip of 151 is rejected and nothing is stored.
			if(appState.currentTrans.getOriginalAmount() * appState.config.getInt(21) / 100 < amount){
				nextState = 0;
				setUIDispData(EnumTransErrCode.TipOverLimit.getMessage());
				return nextState;
			}

			appState.currentTrans.setTipAmount(amount);
			amount += appState.currentTrans.getOriginalAmount();	// 原消费金额、小费总金额
		}

		appState.currentTrans.setTransAmount(amount);
		appState.completeOnlineTrans();
		return nextState;
	}
}
