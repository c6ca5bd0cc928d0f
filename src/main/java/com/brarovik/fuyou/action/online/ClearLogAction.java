/*
 * Wipes the transaction log: details, the reversal, batch totals, config slot 0, script results
 * and failed transactions. It then toasts, resets the timer and skips ahead.
 */
package com.brarovik.fuyou.action.online;

public class ClearLogAction extends FinishAction {

	@Override
	public void onCreate() {
		appState.clearTransDetail();
		appState.deleteReversal();
		appState.getCurrentBatch().resetCurrentBatch();

		appState.config.setInt(0, 0);

		appState.clearScriptResult();
		appState.clearFailTrans();
		
		showToast("交易流水已清除");
		resetTimer();
		
		skipAction();
	}
}
