/*
 * Walks one terminal through key load, sign-on, sale, refund, queries, void, balance, a sale ended
 * early, settlement and a refused command. It uses five queued swipes of one card and a host
 * balance of 4321. Each step builds on the last: the refund and void use the sale's reference,
 * date and trace, the balance counts all three, and settle totals what the batch holds. initKey
 * with "0123" fails with ParaError at once; the host's key then lets the sign-on succeed.
 */
package com.brarovik.fuyou.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CupApiSaleTest {
	@Test
	public void keyLoginSaleRefundQueriesVoidBalanceEndAndSettle() throws Exception {
		File cards = File.createTempFile("cards", ".txt");
		String swipe = "swipe 6212340000000000029 3012 101\n";
		Files.write(cards.toPath(), (swipe + swipe + swipe + swipe + swipe).getBytes());
		System.setProperty("pos.cards", cards.getPath());
		System.setProperty("host.pin", "123456");
		System.setProperty("host.balance", "4321");
		// the PIN pad starts with a master key other than the host's
		System.setProperty("pos.pinpad.tmk", "11111111111111111111111111111111");
		ApiCall c = new ApiCall();
		CupApi api = c.api;
		try {
			api.initKey("0123");
			assertEquals(EnumTransErrCode.ParaError.getCode(), c.next()[1]);
			assertEquals(0, c.run(() -> api.initKey(ApiCall.TMK))[1]);
			assertEquals(0, c.run(api::login)[1]);
			assertTrue(c.app.config.isSwitcherSet(0));

			TransInfo order = new TransInfo();
			order.setTransAmount(1234);
			TransInfo sale = (TransInfo) c.run(() -> api.sale(order))[2];
			// The sale reported step codes 12, 2, 7 and 13 in that order, each answered by calling
			// sale again with the same order.
			assertEquals(Arrays.asList(12, 2, 7, 13), c.stepCodes());
			assertEquals("00", sale.getRespCode());
			assertEquals("6212340000000000029", sale.getPan());
			assertEquals(1234, sale.getTransAmount());

			// with a transaction in the batch the merchant number stays
			ParamInfo param = new ParamInfo();
			param.setMid("999999999999999");
			api.setParam(param);
			assertEquals(EnumTransErrCode.CannotChangeMID.getCode(), c.next()[1]);

			TransInfo back = new TransInfo();
			back.setOldRRN(sale.getRrn());
			back.setOldTransDate(sale.getTransDate());
			back.setTransAmount(500);
			TransInfo refund = (TransInfo) c.run(() -> api.refund(back))[2];
			assertEquals("00", refund.getRespCode());
			assertEquals(500, refund.getTransAmount());

			// the last transaction, and any one by its trace
			TransInfo query = new TransInfo();
			query.setOldTrace(sale.getTrace());
			api.queryLastTrans(query);
			// queryLastTrans answers with the refund, the latest record, while queryAnyTrans finds
			// the sale through OldTrace.
			assertEquals(refund.getRrn(), ((TransInfo) c.next()[2]).getRrn());
			api.queryAnyTrans(query);
			assertEquals(sale.getRrn(), ((TransInfo) c.next()[2]).getRrn());

			TransInfo cancel = new TransInfo();
			cancel.setOldTrace(sale.getTrace());
			TransInfo voided = (TransInfo) c.run(() -> api.voidSale(cancel))[2];
			// the original is shown for confirmation
			assertEquals(1234, ((TransInfo) c.steps.get(c.stepCodes().indexOf(15))[2]).getTransAmount());
			assertEquals("00", voided.getRespCode());
			assertEquals(13, voided.getTransType());

			// the host booked all three on the card
			TransInfo balance = (TransInfo) c.run(() -> api.balance(new TransInfo()))[2];
			// Worked: 4321 - 1234 + 500 + 1234 = 4821. The sale took 1234, the refund gave back
			// 500 and the void gave back the 1234.
			assertEquals(4321 - 1234 + 500 + 1234, balance.getBalance());

			// a caller may end a transaction at one of its steps
			TransInfo small = new TransInfo();
			small.setTransAmount(99);
			api.sale(small);
			// The sale stops at step 12. endTrans then ends it, and EndTrans reports success with
			// code 0.
			assertEquals(12, c.next()[1]);
			api.endTrans();
			Object[] ended = c.next();
			assertEquals(EnumCommand.EndTrans, ended[0]);
			assertEquals(0, ended[1]);

			int batch = c.app.getCurrentBatch().getBatchNumber();
			SettleInfo totals = (SettleInfo) c.run(api::settle)[2];
			// Settle reports steps 14 then 13. The voided sale leaves no sale counted, the refund
			// counts once at 500, and the credit amount is 1734, the 1234 voided plus the 500
			// refunded.
			assertEquals(Arrays.asList(14, 13), c.stepCodes());
			assertEquals(0, totals.getCupSaleCount());
			assertEquals(1, totals.getCupRefundCount());
			assertEquals(500, totals.getCupRefundAmount());
			assertEquals(1234 + 500, totals.getCupCreditAmount());
			// the next batch starts empty
			assertEquals(batch + 1, c.app.getCurrentBatch().getBatchNumber());
			assertEquals(0, c.app.getCurrentBatch().getPendingCount());

			// a command called while a sale waits at a step is refused, and the sale goes on from there
			TransInfo more = new TransInfo();
			more.setTransAmount(77);
			api.sale(more);
			// The new sale waits at step 12. login is refused with ParaError, and rerunning the
			// sale goes on from there: it reports only steps 2, 7 and 13, not 12 again.
			assertEquals(12, c.next()[1]);
			api.login();
			assertEquals(EnumTransErrCode.ParaError.getCode(), c.next()[1]);
			TransInfo goneOn = (TransInfo) c.run(() -> api.sale(more))[2];
			assertEquals(Arrays.asList(2, 7, 13), c.stepCodes());
			assertEquals("00", goneOn.getRespCode());
			assertEquals(77, goneOn.getTransAmount());
		} finally {
			c.host.stop();
			// The temporary card file is deleted after the host stops.
			cards.delete();
		}
	}
}
