/*
 * Takes an eight-character value and only holds it in selectedPassword. AltPinConfirmAction then
 * compares it with a second entry and saves it.
 */
package com.brarovik.fuyou.action.input;

public class AltPinSetAction extends InputAction{
	private static final String tag = AltPinSetAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_new_sys_pass), 8, 8, 2064);
	}
	
	@Override
	public int onEnter(String value) {
		appState.selectedPassword = value;
		return 3;
	}
}
