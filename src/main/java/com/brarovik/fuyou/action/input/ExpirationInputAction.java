/*
 * Asks for the last six ID characters; types 26 and 34 allow an empty entry. Only a six-character
 * value is stored as the ID number, with result 3. Anything shorter returns 4 and stores nothing.
 */
package com.brarovik.fuyou.action.input;

public class ExpirationInputAction extends EmptyInputAction {
	private static final String tag = ExpirationInputAction.class.getSimpleName();
	
	@Override
	public void onCreate() {
		int minLength = 6;
		if (appState.getTransType() == 26 || appState.getTransType() == 34)
			minLength = 0;
		super.showPrompt(true, tag, appState.getStringRes(input_ID_last_six), minLength, 6, 112);
	}
	
	@Override
	public int onEnter(String value) {
		int nextState;
		if(value.length() == 6){
			appState.currentTrans.setIdNumber(value);
			nextState = 3;
		}
		else
			nextState = 4;
		return nextState;
	}
}
