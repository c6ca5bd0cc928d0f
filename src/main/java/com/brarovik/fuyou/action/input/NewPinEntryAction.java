package com.brarovik.fuyou.action.input;

public class NewPinEntryAction extends InputAction {
	private static final String tag = NewPinEntryAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(104), 6, 6, 2064);
	}
	
	@Override
	public int onEnter(String scannedData) {
		// Held until PinSetConfirmAction compares the repeated 6-character entry.
		appState.selectedPassword = scannedData;
		return 3;
	}
}
