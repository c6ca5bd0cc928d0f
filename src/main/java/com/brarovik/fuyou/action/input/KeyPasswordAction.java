/*
 * Shows a password prompt whose text and maximum length depend on the transaction type. On entry
 * it verifies an operator password for types 135 and 136, or stores the raw value for 195 and 196.
 * Only a non-null error from checkOperatorPassword returns 0; every other path returns 3.
 */
package com.brarovik.fuyou.action.input;

public class KeyPasswordAction extends InputAction {
	private static final String tag  = KeyPasswordAction.class.getSimpleName();

	@Override
	public void onCreate() {
		String	prompt	= "";
		int		len		= 8;

		switch (appState.getTransType()) {
			case 135:
			case 136:
				// While locked, the unlock text is passed to setTransType before the prompt.
				if (appState.locked)
					setTransType(appState.getStringRes(unlock_terminal));
				prompt	= appState.getStringRes(input_operator_pass);
				// Max length follows the role type of selectedOperId: 4 for type 1, 6 for 130, otherwise
				// 8.
				switch (appState.operatorType(appState.selectedOperId)) {
					case 1:
						len	= 4;
						break;
					case 130:
						len	= 6;
						break;
					default:
						break;
				}
				// Returning here keeps the shared showPrompt below from sending a second page
				// request.
				super.showPrompt(true, tag, prompt, 4, len, 2064);
				return;
			case 195:
				prompt	= "请输入维护人员传输密钥IC卡密码:";
				break;
			// Type 196 picks one of two fixed prompts by keyCardMode. Any unlisted type falls
			// through with an empty prompt and length 8.
			case 196:
				prompt	= (appState.keyCardMode == 0)
						? "请输入密钥卡密码:"
						: "请输入维护人员传输密钥IC卡密码:";
				break;
		}
		super.showPrompt(true, tag, prompt, 4, len, 2064);
	}

	@Override
	public int onEnter(String value) {
		int nextState = 3;
		String error = null;

		switch (appState.getTransType()) {
			case 135:
			case 136:
				// A non-null result is the message to display and turns the result into 0.
				error	= appState.checkOperatorPassword(null, value);
				break;
			case 195:
			case 196:
				appState.currentTrans.setInputValue(value);
				break;
		}

		if (error != null) {
			setUIDispData(error);
			nextState	= 0;
		}
		return nextState;
	}
}
