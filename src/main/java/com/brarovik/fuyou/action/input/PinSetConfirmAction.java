package com.brarovik.fuyou.action.input;

public class PinSetConfirmAction extends InputAction {
	private static final String tag = PinSetConfirmAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(105), 6, 6, 2064);
	}
	
	@Override
	public int onEnter(String scannedData) {
		int nextState = 3;
		if (!scannedData.equals(appState.selectedPassword)) {
			nextState = 0;	//show warning message
			setUIDispData(appState.getStringRes(348));
		}
		else
			appState.config.setString(7, scannedData);
		return nextState;
	}
}
