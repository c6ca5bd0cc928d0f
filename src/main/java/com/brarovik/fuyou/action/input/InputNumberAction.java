/*
 * Asks for an expiry date of up to four characters, but only when POS entry mode is 1. The value
 * is stored only if AmountFormatter.isValidNumber accepts it.
 */
package com.brarovik.fuyou.action.input;

import com.brarovik.util.AmountFormatter;

public class InputNumberAction extends EmptyInputAction {
	private static final String tag = InputNumberAction.class.getSimpleName();

	@Override
	public void onCreate() {
		// Minimum length 0 allows an empty entry, which the EmptyInputAction base answers with 3.
		if (1 != appState.currentTrans.getPosEntryMode())
			skipAction();
		else
			super.showPrompt(true, tag, appState.getStringRes(input_expiry_date), 0, 4, 16);
	}
	
	@Override
	public int onEnter(String value) {
		int nextState = 3;
		// Invalid numbers are not stored; expiry_format_error is shown and 0 returned.
		if(AmountFormatter.isValidNumber(value))
			appState.currentTrans.setExpiryDate(value);
		else{
			nextState = 0;
			setUIDispData(appState.getStringRes(expiry_format_error));
		}
		return nextState;
	}
}
