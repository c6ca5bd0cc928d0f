package com.brarovik.fuyou.action.input;

public class SecurityCodeAction extends InputAction {
	private static final String tag = SecurityCodeAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, "请输入8位安全密码", 8, 8, 2064);
	}
	
	@Override
	public int onEnter(String value) {
		int nextState = 3;
		String securityCode = appState.config.getString(8);
		// Called on value, so a null key 8 value fails the match instead of throwing.
		if(!value.equals(securityCode)){
			nextState = 0;
			setUIDispData(appState.getStringRes(wrong_passwd));
		}
		return nextState;
	}
}
