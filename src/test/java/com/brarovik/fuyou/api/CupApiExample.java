/*
 * Runs four CupApi commands through one ApiCall in a fixed order, each needing the one before it:
 * initKey with the host's key, login, a 2.50 sale and settle. For each command it writes every
 * progress step with its code's message, then one result line. The payload decides that line's
 * form: a String marks a failure, a TransInfo adds response, card, amount and trace, and a
 * SettleInfo adds the batch's sale and refund totals.
 */
package com.brarovik.fuyou.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;

/**
 * An application that links the code, for "./run.sh api": with the bank host stand-in on this
 * machine, it loads the host's master key, signs on, sells 2.50 and settles through CupApi, and
 * writes each step and result that its TradeListener gets to -Danswers.
 */
@RunWith(RobolectricTestRunner.class)
public class CupApiExample {
	@Test
	public void run() throws Exception {
		ApiCall c = new ApiCall();
		TransInfo order = new TransInfo();
		order.setTransAmount(250);
		Runnable[] commands = { () -> c.api.initKey(ApiCall.TMK), c.api::login, () -> c.api.sale(order), c.api::settle };
		// The output path comes from the answers property. Try-with-resources closes the writer,
		// and finally stops the host either way.
		try (PrintWriter out = new PrintWriter(System.getProperty("answers"), "UTF-8")) {
			for (Runnable command : commands) {
				Object[] result = c.run(command);
				for (Object[] step : c.steps)
					out.println(step[0] + " step " + step[1] + ": " + EnumProgressCode.getMessage((Integer) step[1]));
				out.print(result[0] + (result[2] instanceof String ? " failed " + result[1] + ": " + result[2] : " succeeded"));
				if (result[2] instanceof TransInfo) {
					TransInfo t = (TransInfo) result[2];
					out.print(": response " + t.getRespCode() + ", card " + t.getPan() + ", amount " + t.getTransAmount() + ", trace " + t.getTrace());
				} else if (result[2] instanceof SettleInfo) {
					SettleInfo s = (SettleInfo) result[2];
					out.print(": batch " + s.getBatchNumber() + ", sales " + s.getCupSaleCount() + " of " + s.getCupSaleAmount()
							+ ", refunds " + s.getCupRefundCount() + " of " + s.getCupRefundAmount());
				}
				out.println();
			}
		} finally {
			c.host.stop();
		}
	}
}
