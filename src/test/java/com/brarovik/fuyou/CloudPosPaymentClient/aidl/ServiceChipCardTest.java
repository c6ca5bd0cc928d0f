/*
 * Runs one chip card through an offline electronic-cash sale, a load and an online chip sale, then
 * runs a tapped card through a sale, all from one queued card file. The four insert lines match
 * the four chip reads: the bonus-login probe, the EC sale, the load and the online sale. The tap
 * line is read last. The probe fails with the no-application message because it runs before
 * chipParameters and the TransType 501 settings call, so those two must run before any chip
 * transaction can succeed.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.db.TransactionDetail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceChipCardTest {
	@Test
	public void ecSaleDebitsTheChipOfflineLoadCreditsItChipAndTappedSalesGoOnline() throws Exception {
		// Each insert line ends with the chip's starting balance of 100000, which the EC balance
		// check further down builds on.
		String card = "insert 6212340000000000011 3012 220 100000\n";
		ServiceCall.cardsAndPrinter(card + card + card + card + "tap 6212340000000000037 3012 220 50000\n");
		ServiceCall c = new ServiceCall();
		c.login();
		// with no IC parameters yet the terminal knows no application on the card: a bonus login
		// that reads it ends with that
		JSONObject none = c.call(() -> c.pay.transact("{\"TransType\":45}"));
		assertEquals(none.toString(), EnumTransErrCode.getMessage(EnumTransErrCode.NoApp.getCode()), none.getString("RespDesc"));
		// chip cards need the IC parameters, public keys and blacklist from the host; loads are
		// switched on in the settings
		c.chipParameters();
		c.call(() -> c.pay.transact("{\"TransType\":501,\"load\":\"1\"}"));

		// each time the cashier confirms the card number
		JSONObject ec = c.start(() -> c.pay.transact("{\"TransType\":35,\"TransAmount\":500}")).confirm().answer();
		assertEquals(ec.toString(), "00", ec.getString("RespCode"));
		// the card approved it offline: no host reference
		assertEquals("", ec.getString("ReferCode"));
		JSONObject load = c.start(() -> c.pay.transact("{\"TransType\":37,\"TransAmount\":1000}")).confirm().answer();
		assertEquals(load.toString(), "00", load.getString("RespCode"));

		JSONObject sale = c.start(() -> c.pay.payCash("{\"TransAmount\":1234}")).confirm().answer();
		assertEquals(sale.toString(), "00", sale.getString("RespCode"));
		// Worked: 100000 to start, minus the offline EC sale of 500, plus the load of 1000, gives
		// 100500. The online sale of 1234 leaves the EC balance as it was.
		assertEquals(100000 - 500 + 1000, sale.getLong("ECBalanc"));
		// the host approved the chip data of field 55; the card's certificate is kept with them
		TransactionDetail kept = new TransactionDetail();
		assertTrue(c.app.transDao.findLastTrans(kept));
		// The kept chip data must contain tag 9F26 with length 08, followed by the TC that the
		// sale's answer returned.
		assertTrue(kept.getIccData(), kept.getIccData().contains("9F2608" + sale.getString("TC")));

		// a tapped card goes online as the settings want by default; the host's answer ends it
		JSONObject tap = c.start(() -> c.pay.payCash("{\"TransAmount\":2000}")).answer();
		assertEquals(tap.toString(), "00", tap.getString("RespCode"));
		assertEquals(7, tap.getInt("EnterMode"));
		assertTrue(tap.toString(), tap.getString("ReferCode").length() > 0);
		assertTrue(c.app.transDao.findLastTrans(kept));
		// findLastTrans fills kept from the newest stored record, so the PAN shows that the tapped
		// card's sale was stored last.
		assertEquals("6212340000000000037", kept.getPan());
	}
}
