package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceSettleTest {
	@Test
	public void settleBalancesTheBatchWithTheHostAndPrintsIt() throws Exception {
		File cards = File.createTempFile("cards", ".txt"), printed = File.createTempFile("printer", ".out");
		Files.write(cards.toPath(), "swipe 6212340000000000029 3012 101\n".getBytes());
		System.setProperty("pos.cards", cards.getPath());
		System.setProperty("pos.printer.out", printed.getPath());
		ServiceCall c = new ServiceCall();
		c.call(() -> c.pay.login("{\"OptCode\":\"01\",\"OptPass\":\"0000\"}"));
		JSONObject sale = c.start(() -> c.pay.payCash("{\"TransAmount\":1234}")).confirm().answer();
		assertEquals(sale.toString(), "00", sale.getString("RespCode"));
		Files.write(printed.toPath(), new byte[0]);
		// the cashier confirms the batch's totals, the host finds them equal to its own
		JSONObject settle = c.start(() -> c.pay.settle("{}")).confirm().answer();
		assertEquals(settle.toString(), "00", settle.getString("RespCode"));
		List<String> slip = Files.readAllLines(printed.toPath());
		assertTrue(String.join("\n", slip), slip.contains(c.app.getStringRes(46)) && slip.contains(c.app.getStringRes(85)));
		assertTrue(String.join("\n", slip), slip.stream().anyMatch(l -> l.startsWith(sale.optString("CertNum")) && l.endsWith("12.34")));
		assertEquals(0, c.app.getCurrentBatch().getPendingCount());
	}
}
