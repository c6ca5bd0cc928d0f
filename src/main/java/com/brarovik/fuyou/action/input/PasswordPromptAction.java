package com.brarovik.fuyou.action.input;

public class PasswordPromptAction extends InputAction {
	private static final String tag = PasswordPromptAction.class.getSimpleName();

	@Override
	public void onCreate() {
		// Length 4 by default, 8 for types 201 and 202, 6 for type 210.
		int maxLenth = 4;
		switch (appState.getTransType()) {
			case 201:
			case 202: maxLenth = 8;break;
			case 210: maxLenth = 6;break;
			default: break;
		}
		super.showPrompt(true, tag, appState.getStringRes(118), 4, maxLenth, 2064);
	}
	
	@Override
	public int onEnter(String scannedData) {
		int nextState = 3;
		// Compared to inputPassword, as set by whichever entry step ran earlier.
		if(!scannedData.equals(appState.selectedPassword)){
			nextState = 0;
			setUIDispData(appState.getStringRes(358));
		}
		return nextState;
	}
}
