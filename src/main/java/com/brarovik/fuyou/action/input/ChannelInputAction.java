/*
 * Prompts for exactly three characters under the CVV2 hint and stores them with setCvn, with no
 * further check, returning 3.
 */
package com.brarovik.fuyou.action.input;

public class ChannelInputAction extends InputAction {
	private static final String tag = ChannelInputAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_cvv2), 3, 3, 16);
	}
	
	@Override
	public int onEnter(String value) {
		appState.currentTrans.setCvn(value);
		return 3;
	}
}
