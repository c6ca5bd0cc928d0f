/*
 * Checks that a card-number-only read which the person abandons on the card's page does not hold
 * up the sale started after it. Two swipes are queued: the read takes the first and returns the
 * card number, and the 300 sale takes the second and must be approved with its own amount.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceCardReadTest {
	@Test
	public void aCardReadThatThePersonLeavesLetsTheNextSaleWaitForItsOwnEnd() throws Exception {
		ServiceCall.cardsAndPrinter(ServiceCall.SWIPE + ServiceCall.SWIPE);
		ServiceCall c = new ServiceCall();
		c.login();
		// the cashier asks for the card number only (CardControl 1); the person goes back on the card's page
		JSONObject read = c.start(() -> c.pay.payCash("{\"TransAmount\":250,\"CardControl\":1}")).confirm().back().awaitPage().answer();
		assertEquals("6212340000000000029", read.getString("CardNum"));
		JSONObject sale = c.start(() -> c.pay.payCash("{\"TransAmount\":300}")).confirm().answer();
		assertEquals(sale.toString(), "00", sale.getString("RespCode"));
		// TransAmount comes back as a twelve-digit, zero-padded string of minor units, so 300
		// reads as 000000000300.
		assertEquals("000000000300", sale.getString("TransAmount"));
	}
}
