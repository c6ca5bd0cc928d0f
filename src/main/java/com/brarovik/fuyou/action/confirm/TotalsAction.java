package com.brarovik.fuyou.action.confirm;

import com.brarovik.fuyou.config.BatchStats;
import com.brarovik.util.AmountFormatter;

public class TotalsAction extends PromptAction {
	private static final String className = TotalsAction.class.getSimpleName();
	
	@Override
	public void onCreate() {
		BatchStats s = appState.getBatchStats();
		// With trans code 59 and an empty batch, only a toast is shown and no prompt opens.
		if (appState.getTransCode() == 59
				&& s.getTotalCount() == 0) {
			showToast(appState.getMessage(68));
		} else {
			// All four rows share this format; %03d pads counts to three digits, so 7 prints as
			// 007 while 1234 stays 1234.
			String form = "笔数(count): %03d, 金额(amount): %s";
			String tag = appState.getMessage(45);
			String msg = String.format(form, s.getCaptureCount(), AmountFormatter.format(s.getCaptureAmount()));

			String tag2 = appState.getMessage(44);
			String msg2 = String.format(form, s.getVoucherCount(), AmountFormatter.format(s.getVoucherAmount()));

            String tag3 = appState.getMessage(84);
            String msg3 = String.format(form, s.getRefundCount(), AmountFormatter.format(s.getRefundAmount()));

            String tag4 = appState.getMessage(83);
            String msg4 = String.format(form, s.getRefundVoucherCount(), AmountFormatter.format(s.getRefundVoucherAmount()));

			super.showPrompt(true, className,
                    new String[]{tag, msg, tag2, msg2, tag3, msg3, tag4, msg4});
		}
	}
}
