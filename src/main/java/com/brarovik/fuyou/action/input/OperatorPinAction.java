/*
 * Takes a four-character operator password and holds it in selectedPassword for
 * ConfirmEntryAction, which compares it with a second entry before saving.
 */
package com.brarovik.fuyou.action.input;

public class OperatorPinAction extends InputAction {
	private static final String tag = OperatorPinAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_new_operator_pass), 4, 4, 2064);
	}
	
	@Override
	public int onEnter(String value) {
		appState.selectedPassword = value;
		return 3;
	}
}
