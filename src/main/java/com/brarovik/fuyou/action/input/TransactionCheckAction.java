/*
 * Asks for a two-character operator ID and judges it by transaction type. Types 135 and 136 select
 * the operator for the password step, 214 picks a new ID to add, and 216 deletes it. Other types
 * only check that the ID exists and is permitted. Each refusal sets a hint and returns 0. The
 * selectedOperId set here is read by KeyPasswordAction and ConfirmEntryAction.
 */
package com.brarovik.fuyou.action.input;

public class TransactionCheckAction extends InputAction {
	private static final String tag = TransactionCheckAction.class.getSimpleName();

	@Override
	public void onCreate() {
		String hint = appState.getStringRes(input_operator_id);
		boolean enabled = true;

		// For 135 and 136 the prompt is requested with show false. When unlocked, type 136 also
		// sets skip-check and clears the operator ID.
		if (appState.getTransType() == 135 || appState.getTransType() == 136) {
			enabled = false;
			if (appState.locked)
				setTransType(appState.getStringRes(unlock_terminal));
			else if (appState.getTransType() == 136) {
				business.setSkipCheck(true);
				appState.setOperatorId("");
			}
		}
		super.showPrompt(enabled, tag, hint, 2, 2, 16);
	}
	
	@Override
	public int onEnter(String value) {
		int nextState = 3;

		// reserved is true for any role type other than 1. known also admits a registered id of role 1.
		boolean			reserved	= 1 != appState.operatorType(value);
		boolean			known		= reserved || appState.selectOperator(value);
		String			hint	= null;

		switch (appState.getTransType()) {
		case 135:
		case 136:
			if (reserved)
				appState.selectedOperId	= value;
			else if (known) {
				// While locked, only the operator recorded in lockedBy may go on. Role types other
				// than 1 never reach this check, because the reserved branch comes first.
				if (appState.locked && !value.equals(appState.lockedBy))
					hint	= appState.getStringRes(not_original_operator);
				else
					appState.selectedOperId = value;
			} else
				hint	= appState.getStringRes(operator_not_exist);
			break;
		// The limit counts the loaded operators list, so with 20 entries a new ID is refused as
		// full.
		case 214:
			if (reserved)
				hint	= appState.getStringRes(operator_permission_denied);
			else if (known)
				hint	= appState.getStringRes(operator_already_exist);
			else if (appState.operators.size() >= 20)
				hint	= appState.getStringRes(operator_already_full);
			else
				appState.selectedOperId	= value;
			break;

		case 216:
			if (reserved)
				hint	= appState.getStringRes(operator_permission_denied);
			else if (known) {
				// Reloading after the delete keeps the 20-entry limit for type 214 counting the
				// current list.
				appState.operatorDao.deleteOperator(value);
				appState.operators	= appState.operatorDao.queryOperators(false);
			} else
				hint	= appState.getStringRes(operator_not_exist);
			break;

		default:
			// Other types accept only a registered role-1 ID and store nothing here.
			if (reserved)
				hint	= appState.getStringRes(operator_permission_denied);
			else if (!known)
				hint	= appState.getStringRes(operator_not_exist);
			break;
		}

		if (hint != null) {
			setUIDispData(hint);
			nextState = 0;
		}
		return nextState;
	}
}
