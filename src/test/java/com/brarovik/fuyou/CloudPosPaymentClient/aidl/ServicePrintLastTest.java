/*
 * After one 12.34 sale, empties the print file so that what printLast writes can be read alone.
 * The reprint must carry the sale's trace in CertNum, the DUPLICATED mark and the same 12.34
 * amount, tying it to the stored sale.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServicePrintLastTest {
	@Test
	public void printLastReprintsTheLastSale() throws Exception {
		ServiceCall c = ServiceCall.sold(ServiceCall.SWIPE);
		String trace = c.sale.getString("CertNum");
		Files.write(c.printed.toPath(), new byte[0]);
		JSONObject last = c.call(() -> c.pay.printLast("{}"));
		assertEquals(last.toString(), "00", last.getString("RespCode"));
		assertEquals(trace, last.getString("CertNum"));
		String receipt = new String(Files.readAllBytes(c.printed.toPath()), "UTF-8");
		assertTrue(receipt, receipt.contains("DUPLICATED") && receipt.contains("RMB 12.34"));
	}
}
