/*
 * Asks the controller for a card read when the fallback condition holds and otherwise skips three
 * steps; a successful read turns types 1 and 35 into 46 with the error cleared, and a failed one
 * ends with ReadIcError and 5.
 */
package com.brarovik.fuyou.action.online;

import com.brarovik.fuyou.api.EnumTransErrCode;

public class ReadCardAction extends FinishAction {
	private static final String TAG = ReadCardAction.class.getSimpleName();

	@Override
	public void onCreate() {
		// || binds looser than &&: types other than 1 and 35 always read, while 1 and 35 read only
		// after NoApp or ReadIcError on entry mode -104 or 7.
		boolean fallback = (appState.currentTrans.getType() != 1 && appState.currentTrans.getType() != 35)
				|| (appState.getErrorCode() == EnumTransErrCode.NoApp.getCode() || appState.getErrorCode() == EnumTransErrCode.ReadIcError.getCode())
				&& (appState.currentTrans.getPosEntryMode() == -104 || appState.currentTrans.getPosEntryMode() == 7);
		if (fallback) {
			String text = appState.getStringRes(forbidden_remove_card);
			super.showPrompt(false, TAG, new String[] { text });
			sendRequestToController(C_EMV_READ_UPCARD);
		} else {
			// No fallback: this read and the fallback's own PIN and online steps after it are skipped.
			business.stepBy(3);
		}
	}

	@Override
	public int readUPCardCompleted(int code) {
		if (code == 0) {
			appState.readingCard = false;
			beepMoveCard();
			if (appState.currentTrans.getType() == 1 || appState.currentTrans.getType() == 35) {
				appState.setTransType(46);
				appState.currentTrans.setType(46);
				appState.setErrorCode(0);
			}
		} else {
			appState.setErrorCode(EnumTransErrCode.ReadIcError.getCode());
			return 5;
		}
		return 3;
	}
}
