package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServicePayCashTest {
	@Test
	public void payCashSellsOnceWithTheSwipedCardAndPrintsTheReceipt() throws Exception {
		ServiceCall c = ServiceCall.sold(ServiceCall.SWIPE);
		assertEquals("000000001234", c.sale.getString("TransAmount"));
		assertEquals("6212340000000000029", c.sale.getString("CardNum"));
		assertEquals(1, c.app.getCurrentBatch().getPendingCount());
		assertTrue(new String(Files.readAllBytes(c.printed.toPath()), "UTF-8").contains("RMB 12.34"));
	}
}
