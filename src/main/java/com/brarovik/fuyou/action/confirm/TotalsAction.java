/*
 * Shows the current batch totals as four label and value pairs: CUP debit, CUP credit, and the two
 * foreign (Abr) debit and credit groups. The count and amount for each pair come from BatchStats.
 */
package com.brarovik.fuyou.action.confirm;

import com.brarovik.fuyou.config.BatchStats;
import com.brarovik.util.AmountFormatter;

public class TotalsAction extends PromptAction {
	private static final String className = TotalsAction.class.getSimpleName();
	
	@Override
	public void onCreate() {
		BatchStats batch = appState.getCurrentBatch();
		// Only transaction type 59 with no pending transactions shows the no-transactions toast.
		// Any other type always shows the totals, even when every count is zero.
		if (appState.getTransType() == 59
				&& batch.getPendingCount() == 0) {
			showToast(appState.getStringRes(error_no_trans));
		} else {
			// The %03d pads counts to three digits, so 7 prints as "007". Counts of 1000 or more
			// print in full. Amounts are formatted with AmountFormatter before they are inserted.
			String format = "笔数(count): %03d, 金额(amount): %s";
			String label1 = appState.getStringRes(cup_debit);
			String totals1 = String.format(format, batch.getCupDebitCount(), AmountFormatter.format(batch.getCupDebitAmount()));

			String label2 = appState.getStringRes(cup_credit);
			String totals2 = String.format(format, batch.getCupCreditCount(), AmountFormatter.format(batch.getCupCreditAmount()));

            String label3 = appState.getStringRes(foreign_debit);
            String totals3 = String.format(format, batch.getAbrDebitCount(), AmountFormatter.format(batch.getAbrDebitAmount()));

            String label4 = appState.getStringRes(foreign_credit);
            String totals4 = String.format(format, batch.getAbrCreditCount(), AmountFormatter.format(batch.getAbrCreditAmount()));

			super.showPrompt(true, className,
                    new String[]{label1, totals1, label2, totals2, label3, totals3, label4, totals4});
		}
	}
}
