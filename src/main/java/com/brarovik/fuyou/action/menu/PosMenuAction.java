/*
 * Chooses the authorisation type, with a third entry added when switcher 90 is set. The list shown
 * is kept in currentItems, so onEnter checks the range against that same list.
 */
package com.brarovik.fuyou.action.menu;

public class PosMenuAction extends MenuAction {
	private static final String TAG = PosMenuAction.class.getSimpleName();

	private String[] posItems = new String[] { "1.POS", " "+appState.getStringRes(select_auth_type_2) };

	private String[] posItemsExtended = new String[] { "1.POS",
			" "+appState.getStringRes(select_auth_type_2), " "+appState.getStringRes(select_auth_type_3) };

	private String[] currentItems;

	@Override
	public void onCreate() {
		final boolean needInput = appState.config
				.isSwitcherSet(90);
		super.showMenu(TAG, appState.getStringRes(select_auth_type), "",
				currentItems = (needInput ? posItemsExtended : posItems));
	}

	@Override
	public int onEnter(int selection) {
		if (1 <= selection && selection <= currentItems.length) {
			// Zero-based: "1.POS" stores 0, the second entry 1 and the third 2. onCreate must run
			// first, since it sets currentItems.
			appState.currentTrans.setAuthType((byte) (selection - 1));
			return 3;
		}
		return 4;
	}
}
