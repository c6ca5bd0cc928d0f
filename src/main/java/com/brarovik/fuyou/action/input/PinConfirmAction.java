/*
 * Takes a second entry of an eight-character value and compares it with selectedPassword as filled
 * by PinSetAction. A match saves it as config string 8, which SettlementCheckAction compares
 * against.
 */
package com.brarovik.fuyou.action.input;

public class PinConfirmAction extends InputAction {
	private static final String tag = PinConfirmAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_new_security_pass_again), 8, 8, 2064);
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
			appState.config.setString(8, value);
		}
		return nextState;
	}
}
