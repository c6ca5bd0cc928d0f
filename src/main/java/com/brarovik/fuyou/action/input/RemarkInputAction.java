/*
 * Asks for an 11-character authorizing-institution code and stores it with setAuthBankCode. The
 * prompt is skipped only for type 9 when the auth type is not 1.
 */
package com.brarovik.fuyou.action.input;

public class RemarkInputAction extends InputAction {
	private static final String tag = RemarkInputAction.class.getSimpleName();

	@Override
	public void onCreate() {
		if (appState.currentTrans.getAuthType() == 1 || appState.getTransType() != 9)
			super.showPrompt(true, tag, appState.getStringRes(input_auth_org_code), 11, 11, 16);
		else
			skipAction();
	}
	
	@Override
	public int onEnter(String value) {
		appState.currentTrans.setAuthBankCode(value);
		return 3;
	}
}
