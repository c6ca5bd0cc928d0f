/*
 * Checks an eight-character entry against config string 9, as written by AltPinConfirmAction. It
 * returns 3 on a match and 0 with the wrong-password text otherwise.
 */
package com.brarovik.fuyou.action.input;

public class PinVerifyAction extends InputAction {
	private static final String tag = PinVerifyAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_sys_pass), 8, 8, 2064);
	}
	
	@Override
	public int onEnter(String value) {
		int nextState = 3;
		String altPassword = appState.config.getString(9);
		if(!value.equals(altPassword)){
			nextState = 0;
			setUIDispData(appState.getStringRes(wrong_passwd));
		}
		return nextState;
	}
}
