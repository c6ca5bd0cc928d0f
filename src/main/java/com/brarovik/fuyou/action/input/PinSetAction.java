/*
 * Takes an eight-character value and only stores it in selectedPassword. PinConfirmAction then
 * checks a second entry and writes config string 8.
 */
package com.brarovik.fuyou.action.input;

public class PinSetAction extends InputAction{
	private static final String tag = PinSetAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_new_security_pass), 8, 8, 2064);
	}
	
	@Override
	public int onEnter(String value) {
		appState.selectedPassword = value;
		return 3;
	}
}
