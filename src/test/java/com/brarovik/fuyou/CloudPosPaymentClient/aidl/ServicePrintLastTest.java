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
public class ServicePrintLastTest {
	@Test
	public void printLastReprintsTheLastSale() throws Exception {
		File cards = File.createTempFile("cards", ".txt"), printed = File.createTempFile("printer", ".out");
		Files.write(cards.toPath(), "swipe 6212340000000000029 3012 101\n".getBytes());
		System.setProperty("pos.cards", cards.getPath());
		System.setProperty("pos.printer.out", printed.getPath());
		ServiceCall c = new ServiceCall();
		c.call(() -> c.pay.login("{\"OptCode\":\"01\",\"OptPass\":\"0000\"}"));
		String trace = c.start(() -> c.pay.payCash("{\"TransAmount\":1234}")).confirm().answer().getString("CertNum");
		Files.write(printed.toPath(), new byte[0]);
		JSONObject last = c.call(() -> c.pay.printLast("{}"));
		assertEquals(last.toString(), "00", last.getString("RespCode"));
		assertEquals(trace, last.getString("CertNum"));
		String receipt = new String(Files.readAllBytes(printed.toPath()), "UTF-8");
		assertTrue(receipt, receipt.contains("DUPLICATED") && receipt.contains("RMB 12.34"));
	}
}
