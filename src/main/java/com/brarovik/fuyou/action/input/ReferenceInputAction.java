/*
 * Reads exactly eight characters under the original-terminal-ID hint and stores them as the old
 * TID, returning 3 without further checks.
 */
package com.brarovik.fuyou.action.input;

public class ReferenceInputAction extends InputAction {
	private static final String tag = ReferenceInputAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_ori_tid), 8, 8, 16);
	}
	
	@Override
	public int onEnter(String value) {
		appState.currentTrans.setOldTid(value);
		return 3;
	}
}
