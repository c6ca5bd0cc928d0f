package com.brarovik.fuyou.action.input;

import com.brarovik.util.AmountFormatter;

public class MerchantCodeAction extends InputAction {
	private static final String tag = MerchantCodeAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(125), 4, 4, 16);
	}
	
	@Override
	public int onEnter(String value) {
		int nextState = 3;
		// An invalid code is not stored; text 65 is shown and 0 returned.
		if(AmountFormatter.isValidNumber(value))
			appState.currentTrans.setBatchNo(value);
		else {
			nextState = 0;
			setUIDispData(appState.getStringRes(65));
		}
		return nextState;
	}

}
