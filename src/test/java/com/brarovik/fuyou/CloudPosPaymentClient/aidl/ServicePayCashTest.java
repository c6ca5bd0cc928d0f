package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServicePayCashTest {
	@Test
	public void payCashSellsOnceWithTheSwipedCardAndPrintsTheReceipt() throws Exception {
		File cards = File.createTempFile("cards", ".txt"), printed = File.createTempFile("printer", ".out");
		Files.write(cards.toPath(), "swipe 6212340000000000029 3012 101\n".getBytes());
		System.setProperty("pos.cards", cards.getPath());
		System.setProperty("pos.printer.out", printed.getPath());
		ServiceCall c = new ServiceCall();
		c.call(() -> c.pay.login("{\"OptCode\":\"01\",\"OptPass\":\"0000\"}"));
		// the cashier confirms the card number; the PIN comes from the pad
		JSONObject sale = c.start(() -> c.pay.payCash("{\"TransAmount\":1234}")).confirm().answer();
		assertEquals(sale.toString(), "00", sale.getString("RespCode"));
		assertEquals("000000001234", sale.getString("TransAmount"));
		assertEquals("6212340000000000029", sale.getString("CardNum"));
		assertEquals(1, c.app.getCurrentBatch().getPendingCount());
		assertTrue(new String(Files.readAllBytes(printed.toPath()), "UTF-8").contains("RMB 12.34"));
	}
}
