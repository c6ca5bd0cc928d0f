/*
 * Takes a six-character value and only holds it in selectedPassword. PinSetConfirmAction then
 * compares it and saves it to config string 7.
 */
package com.brarovik.fuyou.action.input;

public class NewPinEntryAction extends InputAction {
	private static final String tag = NewPinEntryAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_new_admin_pass), 6, 6, 2064);
	}
	
	@Override
	public int onEnter(String value) {
		appState.selectedPassword = value;
		return 3;
	}
}
