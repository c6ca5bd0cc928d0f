/*
 * Shows the unpaid amount of the current transaction and asks for it to be collected separately.
 * This only happens when the amount is positive and partial amounts are allowed; otherwise the
 * action is skipped. Enter and cancel both return 3, and back returns 4.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

import com.brarovik.util.AmountFormatter;

public class UnpaidAmountAction extends PromptAction {
	private static final String className = UnpaidAmountAction.class.getSimpleName();
	
	@Override
	public void onCreate() {
		if (appState.currentTrans.getUnpaidAmount() > 0 && appState.isPartialAmountAllowed()) {
			setTransType("未付金额");
			String amt = AmountFormatter.format(appState.currentTrans.getUnpaidAmount()) + "元";
			super.showPrompt(false, className, new String[]{ amt, "请另行收取"});
		} else {
			skipAction();
		}
	}

	@Override
	public int onEnter(Bundle args) {
		return 3;
	}

	@Override
	public int onCancel() {
		return 3;		
	}

	@Override
	public int onBack() {
		return 4;
	}
}
