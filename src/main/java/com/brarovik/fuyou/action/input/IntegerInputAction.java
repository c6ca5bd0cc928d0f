/*
 * Reads an integer under the old-batch hint, with bounds 1 and 6 passed to the prompt. It stores
 * the number with setOldBatch and always returns 3.
 */
package com.brarovik.fuyou.action.input;

public class IntegerInputAction extends InputAction {
	private static final String tag = IntegerInputAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_old_batch), 1, 6, 16);
	}
	
	@Override
	public int onEnter(int value) {
		appState.currentTrans.setOldBatch(value);
		return 3;
	}
}
