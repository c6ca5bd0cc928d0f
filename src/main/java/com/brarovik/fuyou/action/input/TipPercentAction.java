/*
 * Reads an integer from 1 to 99 under the installment hint and stores it with setInstallment,
 * always returning 3.
 */
package com.brarovik.fuyou.action.input;

public class TipPercentAction extends InputAction {
	private static final String tag = TipPercentAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_installment), 1, 99, 272);
	}
	
	@Override
	public int onEnter(int value) {
		appState.currentTrans.setInstallment(value);
		return 3;
	}
}
