/*
 * Sells once, then voids that sale by its trace number through consumeCancel with the supervisor
 * password, using the second queued swipe. The trace comes back as the CertNum string. parseInt
 * drops its leading zeros so it goes into the JSON as a number, and OldTrace in the answer must
 * equal the original string.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceConsumeCancelTest {
	@Test
	public void consumeCancelVoidsAnEarlierSaleByItsTrace() throws Exception {
		ServiceCall c = ServiceCall.sold(ServiceCall.SWIPE + ServiceCall.SWIPE);
		String trace = c.sale.getString("CertNum");
		JSONObject cancel = c.start(() -> c.pay.consumeCancel("{\"AdminPass\":\"123456\",\"OriTraceNo\":" + Integer.parseInt(trace) + "}")).confirm().confirm().answer();
		assertEquals(cancel.toString(), "00", cancel.getString("RespCode"));
		assertEquals(trace, cancel.getString("OldTrace"));
	}
}
