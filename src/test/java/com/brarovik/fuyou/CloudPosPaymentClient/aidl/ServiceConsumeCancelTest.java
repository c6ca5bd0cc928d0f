package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServiceConsumeCancelTest {
	@Test
	public void consumeCancelVoidsAnEarlierSaleByItsTrace() throws Exception {
		File cards = File.createTempFile("cards", ".txt");
		Files.write(cards.toPath(), "swipe 6212340000000000029 3012 101\nswipe 6212340000000000029 3012 101\n".getBytes());
		System.setProperty("pos.cards", cards.getPath());
		ServiceCall c = new ServiceCall();
		c.call(() -> c.pay.login("{\"OptCode\":\"01\",\"OptPass\":\"0000\"}"));
		JSONObject sale = c.start(() -> c.pay.payCash("{\"TransAmount\":1234}")).confirm().answer();
		assertEquals(sale.toString(), "00", sale.getString("RespCode"));
		String trace = sale.getString("CertNum");
		JSONObject cancel = c.start(() -> c.pay.consumeCancel("{\"AdminPass\":\"123456\",\"OriTraceNo\":" + Integer.parseInt(trace) + "}")).confirm().confirm().answer();
		assertEquals(cancel.toString(), "00", cancel.getString("RespCode"));
		assertEquals(trace, cancel.getString("OldTrace"));
	}
}
