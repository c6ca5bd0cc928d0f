/*
 * Asks for the eight-character value a second time and compares it with appState.selectedPassword,
 * which AltPinSetAction fills. Only a match writes the value to config string 9; a mismatch
 * returns 0 with the mismatch text.
 */
package com.brarovik.fuyou.action.input;

public class AltPinConfirmAction extends InputAction {
	private static final String tag = AltPinConfirmAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_new_sys_pass_again), 8, 8, 2064);
	}
	
	@Override
	public int onEnter(String value) {
		int nextState = 3;
		boolean equals = value.equals(appState.selectedPassword);
		if (!equals) {
			nextState = 0;	//show warning message
			setUIDispData(appState.getStringRes(twice_input_dismatch));
		}
		else{
			appState.config.setString(9, value);
		}
		return nextState;
	}
}
