/*
 * Asks for the original trace number unless one is preset. Only a value above zero is stored with
 * setOldTrace; zero returns 0 with the trace-format error.
 */
package com.brarovik.fuyou.action.input;

public class TipInputAction extends InputAction {
	private static final String tag = TipInputAction.class.getSimpleName();

	@Override
	public void onCreate() {
		if (appState.currentTrans.isOriTracePreset()){
			skipAction();
		} else {
			super.showPrompt(true, tag, appState.getStringRes(input_ori_trace), 1, 6, 16);
		}
	}

	@Override
	public int onEnter(int value) {
		int nextState = 3;
		if(value > 0)
			appState.currentTrans.setOldTrace(value);
		else {
			nextState = 0;
			setUIDispData(appState.getStringRes(error_trace_num_format));
		}
		return nextState;
	}
}
