package com.brarovik.fuyou.action.input;

public class OperatorPinAction extends InputAction {
	private static final String tag = OperatorPinAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(106), 4, 4, 2064);
	}
	
	@Override
	public int onEnter(String scannedData) {
		// Held until ConfirmEntryAction checks the repeated entry against it.
		appState.selectedPassword = scannedData;
		return 3;
	}
}
