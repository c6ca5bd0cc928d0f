/*
 * Reads up to 30 characters under the cardholder hint, with empty allowed, and stores the text
 * unchanged as the cardholder name, returning 3.
 */
package com.brarovik.fuyou.action.input;

public class NoteInputAction extends InputAction {
	private static final String tag = NoteInputAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_card_holder), 0, 30, 240);
	}
	
	@Override
	public int onEnter(String value) {
		appState.currentTrans.setCardHolderName(value);
		return 3;
	}
}
