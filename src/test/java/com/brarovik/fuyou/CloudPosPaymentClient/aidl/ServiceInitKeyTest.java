/*
 * Shows that a PIN pad starting with a master key other than the host's can only sign on after
 * initKey. The pad's key is set before initKey runs, so the login succeeds only if initKey
 * replaced that key with the host's, letting the sign-on's working keys decrypt.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceInitKeyTest {
	@Test
	public void initKeyLoadsTheHostsMasterKeySoTheSignOnKeysDecrypt() throws Exception {
		ServiceCall c = new ServiceCall();
		System.setProperty("pos.pinpad.tmk", "11111111111111111111111111111111");
		// the supervisor's password, then the host's master key goes into the PIN pad
		JSONObject init = c.start(() -> c.pay.initKey("{}")).enter("123456").answer();
		assertEquals(init.toString(), "00", init.getString("RespCode"));
		JSONObject login = c.login();
		assertEquals(login.toString(), "00", login.getString("RespCode"));
	}
}
