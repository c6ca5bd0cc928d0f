/*
 * Prompts for exactly four characters under the transaction-date hint. Once
 * AmountFormatter.isValidNumber passes them, it records them with setOldTransDate and returns 3.
 */
package com.brarovik.fuyou.action.input;

import com.brarovik.util.AmountFormatter;

public class MerchantCodeAction extends InputAction {
	private static final String tag = MerchantCodeAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_trans_date), 4, 4, 16);
	}
	
	@Override
	public int onEnter(String value) {
		int nextState = 3;
		// An invalid code is not stored; error_format is shown and 0 returned.
		if(AmountFormatter.isValidNumber(value))
			appState.currentTrans.setOldTransDate(value);
		else {
			nextState = 0;
			setUIDispData(appState.getStringRes(error_format));
		}
		return nextState;
	}

}
