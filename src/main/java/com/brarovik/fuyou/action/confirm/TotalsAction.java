package com.brarovik.fuyou.action.confirm;

import com.brarovik.fuyou.config.BatchStats;
import com.brarovik.util.AmountFormatter;

public class TotalsAction extends PromptAction {
	private static final String className = TotalsAction.class.getSimpleName();
	
	@Override
	public void onCreate() {
		BatchStats s = appState.getCurrentBatch();
		// With trans code 59 and an empty batch, only a toast is shown and no prompt opens.
		if (appState.getTransType() == 59
				&& s.getPendingCount() == 0) {
			showToast(appState.getStringRes(68));
		} else {
			// All four rows share this format; %03d pads counts to three digits, so 7 prints as
			// 007 while 1234 stays 1234.
			String form = "笔数(count): %03d, 金额(amount): %s";
			String tag = appState.getStringRes(45);
			String msg = String.format(form, s.getCupDebitCount(), AmountFormatter.format(s.getCupDebitAmount()));

			String tag2 = appState.getStringRes(44);
			String msg2 = String.format(form, s.getCupCreditCount(), AmountFormatter.format(s.getCupCreditAmount()));

            String tag3 = appState.getStringRes(84);
            String msg3 = String.format(form, s.getAbrDebitCount(), AmountFormatter.format(s.getAbrDebitAmount()));

            String tag4 = appState.getStringRes(83);
            String msg4 = String.format(form, s.getAbrCreditCount(), AmountFormatter.format(s.getAbrCreditAmount()));

			super.showPrompt(true, className,
                    new String[]{tag, msg, tag2, msg2, tag3, msg3, tag4, msg4});
		}
	}
}
