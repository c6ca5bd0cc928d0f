/*
 * Covers payCash twice. First, ServiceCall.sold leaves an approved 12.34 sale, one pending batch
 * entry and a receipt in the print file. Then a sale starts with no card in the file, so the
 * waiting page can be checked. The card file is written afterwards with two swipes; the page then
 * shows the masked card number, and the cashier's confirmation ends the sale.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarovik.fuyou.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ServicePayCashTest {
	@Test
	public void payCashSellsOnceWithTheSwipedCardAndPrintsTheReceipt() throws Exception {
		ServiceCall c = ServiceCall.sold(ServiceCall.SWIPE);
		assertEquals("000000001234", c.sale.getString("TransAmount"));
		assertEquals("6212340000000000029", c.sale.getString("CardNum"));
		assertEquals(1, c.app.getCurrentBatch().getPendingCount());
		// The receipt prints the amount in yuan: 1234 minor units becomes RMB 12.34.
		assertTrue(new String(Files.readAllBytes(c.printed.toPath()), "UTF-8").contains("RMB 12.34"));

		// no card yet: the page tells the amount and how to present the card, then the card is swiped
		c.start(() -> c.pay.payCash("{\"TransAmount\":500}")).shows(R.id.Line1, "Amount:  RMB 5.00")
				.shows(R.id.Line2, "please tap card or insert card or swip card");
		Files.write(Paths.get(System.getProperty("pos.cards")), (ServiceCall.SWIPE + ServiceCall.SWIPE).getBytes());
		// The mask keeps the first six and the last four digits and stars the nine between them.
		JSONObject sale = c.shows(R.id.Line2, "621234*********0029").confirm().answer();
		assertEquals(sale.toString(), "00", sale.getString("RespCode"));
	}
}
