/*
 * Reads 1 to 30 characters under the ID hint and stores them as the ID number, without the
 * six-character check that ExpirationInputAction applies.
 */
package com.brarovik.fuyou.action.input;

public class TraceNumberAction extends InputAction {
	private static final String tag = TraceNumberAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_ID), 1, 30, 112);
	}
	
	@Override
	public int onEnter(String value) {
		appState.currentTrans.setIdNumber(value);
		return 3;
	}
}
