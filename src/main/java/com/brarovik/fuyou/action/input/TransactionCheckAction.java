package com.brarovik.fuyou.action.input;

public class TransactionCheckAction extends InputAction {
	private static final String tag = TransactionCheckAction.class.getSimpleName();

	@Override
	public void onCreate() {
		String hint = appState.getStringRes(113);
		boolean enabled = true;

		// Types 135 and 136 show the prompt disabled. Outside config mode, type 136 also turns on
		// auto-next.
		if (appState.getTransType() == 135 || appState.getTransType() == 136) {
			enabled = false;
			if (appState.locked)
				setTransType(appState.getStringRes(350));
			else if (appState.getTransType() == 136) {
				business.setSkipCheck(true);
				appState.setOperatorId("");
			}
		}
		super.showPrompt(enabled, tag, hint, 2, 2, 16);
	}
	
	@Override
	public int onEnter(String scannedData) {
		int nextState = 3;

		// valid is true for any bank type other than 1. can also admits a registered id of type 1.
		boolean			valid	= 1 != appState.operatorType(scannedData);
		boolean			can		= valid || appState.selectOperator(scannedData);
		String			hint	= null;

		switch (appState.getTransType()) {
		case 135:
		case 136:
			if (valid)
				appState.selectedOperId	= scannedData;
			else if (can) {
				if (appState.locked && !scannedData.equals(appState.lockedBy))
					hint	= appState.getStringRes(150);
				else
					appState.selectedOperId = scannedData;
			} else
				hint	= appState.getStringRes(167);
			break;
		// Type 214 accepts only an unregistered type-1 id, and only while fewer than 20 operators
		// exist.
		case 214:
			if (valid)
				hint	= appState.getStringRes(168);
			else if (can)
				hint	= appState.getStringRes(163);
			else if (appState.operators.size() >= 20)
				hint	= appState.getStringRes(164);
			else
				appState.selectedOperId	= scannedData;
			break;

		// Type 216 deletes a registered type-1 id and reloads the operator list.
		case 216:
			if (valid)
				hint	= appState.getStringRes(168);
			else if (can) {
				appState.operatorDao.deleteOperator(scannedData);
				appState.operators	= appState.operatorDao.queryOperators(false);
			} else
				hint	= appState.getStringRes(167);
			break;

		// Other types accept only a bank type 1 id that is registered.
		default:
			if (valid)
				hint	= appState.getStringRes(168);
			else if (!can)
				hint	= appState.getStringRes(167);
			break;
		}

		// Any hint means rejection: it is shown and 0 returned.
		if (hint != null) {
			setUIDispData(hint);
			nextState = 0;
		}
		return nextState;
	}
}
