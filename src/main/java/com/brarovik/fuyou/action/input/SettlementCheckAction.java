/*
 * Guards two changes with the eight-character password held in config string 8. One is a type 162
 * request that carries a new merchant or terminal ID; the other is a pending parameter write. A
 * new ID without a pending write is refused before any prompt, with a toast, cleared IDs and an
 * abort. After entry, a match applies the change, and onEnter ends with an abort of -1 and result
 * 4 whether or not it matched.
 */
package com.brarovik.fuyou.action.input;

public class SettlementCheckAction extends InputAction {
	private static final String tag = SettlementCheckAction.class.getSimpleName();

	@Override
	public void onCreate() {
		// A MID counts as new only at 15 characters, and a TID only at 8; IDs of other lengths
		// never trigger the check. Example: a 15-character MID equal to config string 1 with an
		// empty TID is skipped.
		if ((appState.getTransType() == 162 &&
				((appState.currentTrans.getMid().length() == 15 &&
						!appState.currentTrans.getMid().equals(appState.config.getString(1)))
						|| (appState.currentTrans.getTid().length() == 8 &&
								!appState.currentTrans.getTid().equals(appState.config.getString(2)))))
				|| appState.pendingParamSet)
		{
			// With pendingParamSet on, even a changed ID leads to the prompt. Because type 162 is
			// tested first in onEnter, a matching password then saves the IDs instead of the
			// pending parameter.
			if(appState.pendingParamSet){
				super.showPrompt(true, tag, appState.getStringRes(input_security_pass), 8, 8, 2064);
			}
			else{
				showToast("请先结算");
				appState.currentTrans.setMid("");
				appState.currentTrans.setTid("");
				business.abortWithCode(-1);
			}
		} else
			skipAction();
	}
	
	@Override
	public int onEnter(String value) {
		int nextState = 3;
		String securityCode = appState.config.getString(8);
		if(!securityCode.equals(value)){
			setUIDispData(appState.getStringRes(wrong_passwd));
			nextState = 0;
		} else {
			if (appState.getTransType() == 162) {
				appState.config.setString(1, appState.currentTrans.getMid());
				appState.config.setString(2, appState.currentTrans.getTid());
				appState.paramsChanged = true;
			} else if (appState.pendingParamSet) {
				// pendingParamType picks the setter: 0 boolean, 1 flag, 2 int, 3 string. For 0 and 1,
				// only "1" means true. For 2, parseInt throws on a non-numeric value. Any other
				// type writes nothing.
				if (appState.pendingParamType == 1)
					appState.config.setSwitcher(appState.pendingParamKey, appState.pendingParamValue.equals("1"));
				else if (appState.pendingParamType == 0)
					appState.config.setFlag(appState.pendingParamKey, appState.pendingParamValue.equals("1"));
				else if (appState.pendingParamType == 2)
					appState.config.setInt(appState.pendingParamKey, Integer.parseInt(appState.pendingParamValue));
				else if (appState.pendingParamType == 3)
					appState.config.setString(appState.pendingParamKey, appState.pendingParamValue);
			}
		}
		// nextState is 3 or 0 here, never 4, so this block always runs: both a match and a
		// mismatch abort with -1 and return 4.
		if(nextState != 4){
			business.abortWithCode(-1);
			nextState = 4;
		}
		return nextState;
	}
}
