/*
 * Prompts for an authorization code of 1 to 6 characters, and skips the prompt for type 9 with
 * auth type 2. The code is padded on the right to six with HexUtils.padRight and stored as the
 * input value.
 */
package com.brarovik.fuyou.action.input;

import com.brarovik.util.HexUtils;

public class ExpiryDateAction extends InputAction{
	private static final String tag = ExpiryDateAction.class.getSimpleName();

	@Override
	public void onCreate() {
		if (appState.currentTrans.getAuthType() == 2 && appState.getTransType() == 9)
			skipAction();
		else
			super.showPrompt(true, tag, appState.getStringRes(input_atuh_code), 1, 6, 112);
	}
	
	@Override
	public int onEnter(String value) {
		appState.currentTrans.setInputValue(HexUtils.padRight(value, 6));
		return 3;
	}
}
