/*
 * Checks that a balance query made after login answers RespCode "00" and the BalanceAmount set
 * beforehand through the host.balance system property.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceBalanceQueryTest {
	@Test
	public void balanceQueryAnswersTheHostsBalance() throws Exception {
		ServiceCall.cardsAndPrinter(ServiceCall.SWIPE);
		// The 4321 set here must equal the BalanceAmount asserted at the end.
		System.setProperty("host.balance", "4321");
		ServiceCall c = new ServiceCall();
		c.login();
		JSONObject balance = c.start(() -> c.pay.balanceQuery("{}")).confirm().answer();
		assertEquals(balance.toString(), "00", balance.getString("RespCode"));
		assertEquals(4321, balance.getLong("BalanceAmount"));
	}
}
