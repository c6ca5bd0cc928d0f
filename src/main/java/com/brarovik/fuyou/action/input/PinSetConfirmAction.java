/*
 * Takes a second entry of a six-character value. When it equals selectedPassword from
 * NewPinEntryAction, it becomes config string 7, which PinRecheckAction checks. Otherwise 0 is
 * returned with the mismatch text.
 */
package com.brarovik.fuyou.action.input;

public class PinSetConfirmAction extends InputAction {
	private static final String tag = PinSetConfirmAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_new_admin_pass_again), 6, 6, 2064);
	}
	
	@Override
	public int onEnter(String value) {
		int nextState = 3;
		if (!value.equals(appState.selectedPassword)) {
			nextState = 0;	//show warning message
			setUIDispData(appState.getStringRes(twice_input_dismatch));
		}
		else
			appState.config.setString(7, value);
		return nextState;
	}
}
