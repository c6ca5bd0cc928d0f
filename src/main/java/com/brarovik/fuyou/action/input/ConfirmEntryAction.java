/*
 * Takes a second entry of a four-character operator password and compares it with
 * selectedPassword. A match builds an Operator from selectedOperId and the password, inserts it
 * for type 214 or updates it for type 212, then reloads appState.operators.
 */
package com.brarovik.fuyou.action.input;

import com.brarovik.fuyou.db.Operator;

public class ConfirmEntryAction extends InputAction {
	private static final String tag = ConfirmEntryAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_new_operator_pass_again), 4, 4, 2064);
	}
	
	@Override
	public int onEnter(String value) {
		int ret = 3;
		// A mismatch returns 2, where the other confirm steps in this package return 0.
		if (!value.equals(appState.selectedPassword)) {
			ret = 2;	//show warning message
			setUIDispData(appState.getStringRes(twice_input_dismatch));
		} else {
			Operator operator = new Operator(appState.selectedOperId, appState.selectedPassword);
			if (appState.currentTrans.getType() == 214)
				appState.operatorDao.insertOperator(operator);
			else if (appState.currentTrans.getType() == 212)
				appState.operatorDao.updatePassword(operator);
			// The list is reloaded even when the type is neither 214 nor 212 and nothing was
			// written.
			appState.operators = appState.operatorDao.queryOperators(false);
		}
		return ret;
	}
}
