/*
 * Asks for an operator password and accepts it only if it equals selectedPassword. A mismatch
 * shows the wrong-password text and returns 0.
 */
package com.brarovik.fuyou.action.input;

public class PasswordPromptAction extends InputAction {
	private static final String tag = PasswordPromptAction.class.getSimpleName();

	@Override
	public void onCreate() {
		int maxLength = 4;
		// Max length is 8 for types 201 and 202, 6 for 210, and 4 otherwise. The minimum stays 4,
		// so type 210 allows 4 to 6 characters.
		switch (appState.getTransType()) {
			case 201:
			case 202: maxLength = 8;break;
			case 210: maxLength = 6;break;
			default: break;
		}
		super.showPrompt(true, tag, appState.getStringRes(input_original_operator_pass), 4, maxLength, 2064);
	}
	
	@Override
	public int onEnter(String value) {
		int nextState = 3;
		// Compared to selectedPassword, as set by whichever entry step ran earlier.
		if(!value.equals(appState.selectedPassword)){
			nextState = 0;
			setUIDispData(appState.getStringRes(wrong_passwd));
		}
		return nextState;
	}
}
