/*
 * Asks for a six-character password unless the transaction is already marked PIN-checked. The
 * entry is accepted only when it equals config string 7, as saved by PinSetConfirmAction.
 */
package com.brarovik.fuyou.action.input;

public class PinRecheckAction extends InputAction {
	private static final String tag = PinRecheckAction.class.getSimpleName();

	@Override
	public void onCreate() {
		if (appState.currentTrans.isPinChecked())
			skipAction();
		else
			super.showPrompt(true, tag, appState.getStringRes(input_admin_pass), 6, 6, 2064);
	}
	
	@Override
	public int onEnter(String value) {
		int nextState = 3;
		if(!value.equals(appState.config.getString(7))){
			nextState = 0;
			setUIDispData(appState.getStringRes(wrong_passwd));
		}
		return nextState;
	}
}
