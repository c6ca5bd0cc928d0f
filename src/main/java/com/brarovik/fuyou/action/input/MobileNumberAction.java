/*
 * Asks for an 11-digit mobile number, which is optional for types 26, 29 and 34. Only an
 * 11-character entry is stored, with result 3. A shorter one returns 4 and leaves the stored
 * number unchanged.
 */
package com.brarovik.fuyou.action.input;

public class MobileNumberAction extends EmptyInputAction {
	private static final String tag = MobileNumberAction.class.getSimpleName();

	@Override
	public void onCreate() {
		int minLength = 11;
		if (appState.getTransType() == 26 || appState.getTransType() == 29 || appState.getTransType() == 34)
			minLength = 0;
		super.showPrompt(true, tag, appState.getStringRes(input_mobile_number), minLength, 11, 16);
	}
	
	@Override
	public int onEnter(String value) {
		int nextState;
		if(value.length() == 11){
			appState.currentTrans.setMobileNumber(value);
			nextState = 3;	
		}
		else
			nextState = 4;
		return nextState;
	}
}
