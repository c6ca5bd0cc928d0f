/*
 * Checks that login answers RespCode "00" and turns the SignOn flag reported by getPOSInfo from
 * "0" to "1".
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceLoginTest {
	@Test
	public void loginSignsOnWithTheHost() throws Exception {
		ServiceCall c = new ServiceCall();
		// The flag is read before login, so the later "1" shows that login itself set it.
		assertEquals("0", new JSONObject(c.pay.getPOSInfo("{}")).getString("SignOn"));
		JSONObject login = c.login();
		assertEquals(login.toString(), "00", login.getString("RespCode"));
		assertEquals("1", new JSONObject(c.pay.getPOSInfo("{}")).getString("SignOn"));
	}
}
