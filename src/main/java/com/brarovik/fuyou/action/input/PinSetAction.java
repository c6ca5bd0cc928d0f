package com.brarovik.fuyou.action.input;

public class PinSetAction extends InputAction{
	private static final String tag = PinSetAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(108), 8, 8, 2064);
	}
	
	@Override
	public int onEnter(String scannedData) {
		// Held only until PinConfirmAction compares the second entry against it.
		appState.selectedPassword = scannedData;
		return 3;
	}
}
