/*
 * Collects an optional mobile number for a signed transaction and saves it on currentTrans and
 * through transDao.updateSignMobile. The prompt appears only when switchers 52 and 54 are both
 * set, a signature is needed, no sign mobile is stored yet and the amount is not negative.
 */
package com.brarovik.fuyou.action.input;

import android.text.TextUtils;

public class PhoneNumberAction extends EmptyInputAction {
	private static final String tag = PhoneNumberAction.class.getSimpleName();

	@Override
	public void onCreate() {
		if (appState.config.isSwitcherSet(52)){
			boolean	needReward = appState.config.isSwitcherSet(54)
					&& appState.needsSignature()
					&& TextUtils.isEmpty(appState.currentTrans.getSignMobile())
					&& appState.currentTrans.getTransAmount() >= 0;
			if (needReward)
				super.showPrompt(true, tag, appState.getStringRes(input_mobile_number), 0, 11, 16);
			else
				skipAction();
		} else
			skipAction();
	}
	
	@Override
	public int onEnter(String value) {
		int nextState;
		// An empty or short entry returns 4 and writes nothing to the database.
		if(value.length() == 11){
			appState.currentTrans.setSignMobile(value);
			appState.transDao.updateSignMobile(appState.currentTrans);
			nextState = 3;
		}
		else
			nextState = 4;
		return nextState;
	}

	/**
	 * Cancel and back both return 3, the same result as a successful entry.
	 */
	@Override
	public int onCancel() {
		return 3;
	}

	@Override
	public int onBack() {
		return 3;
	}
}
