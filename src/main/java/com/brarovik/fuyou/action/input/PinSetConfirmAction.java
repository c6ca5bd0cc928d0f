package com.brarovik.fuyou.action.input;

public class PinSetConfirmAction extends InputAction {
	private static final String tag = PinSetConfirmAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getText(105), 6, 6, 2064);
	}
	
	@Override
	public int onEnter(String scannedData) {
		int nextState = 3;
		if (!scannedData.equals(appState.inputPassword)) {
			nextState = 0;	//show warning message
			setUIDispData(appState.getText(348));
		}
		else
			appState.params.setString(7, scannedData);
		return nextState;
	}
}
