/*
 * After one 12.34 sale, clears the print file, confirms the settlement and expects it approved.
 * The slip is read line by line: it must contain two fixed resource strings and a line that starts
 * with the sale's trace and ends with 12.34. The batch must be left with no pending entries.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceSettleTest {
	@Test
	public void settleBalancesTheBatchWithTheHostAndPrintsIt() throws Exception {
		ServiceCall c = ServiceCall.sold(ServiceCall.SWIPE);
		Files.write(c.printed.toPath(), new byte[0]);
		// the cashier confirms the batch's totals, the host finds them equal to its own
		JSONObject settle = c.start(() -> c.pay.settle("{}")).confirm().answer();
		assertEquals(settle.toString(), "00", settle.getString("RespCode"));
		List<String> slip = Files.readAllLines(c.printed.toPath());
		assertTrue(String.join("\n", slip), slip.contains(c.app.getStringRes(46)) && slip.contains(c.app.getStringRes(85)));
		assertTrue(String.join("\n", slip), slip.stream().anyMatch(l -> l.startsWith(c.sale.optString("CertNum")) && l.endsWith("12.34")));
		assertEquals(0, c.app.getCurrentBatch().getPendingCount());
	}
}
