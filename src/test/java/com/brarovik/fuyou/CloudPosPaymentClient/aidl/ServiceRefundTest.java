package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServiceRefundTest {
	@Test
	public void refundReturnsPartOfAnEarlierSaleByItsReferenceAndDate() throws Exception {
		File cards = File.createTempFile("cards", ".txt");
		Files.write(cards.toPath(), "swipe 6212340000000000029 3012 101\nswipe 6212340000000000029 3012 101\n".getBytes());
		System.setProperty("pos.cards", cards.getPath());
		ServiceCall c = new ServiceCall();
		c.call(() -> c.pay.login("{\"OptCode\":\"01\",\"OptPass\":\"0000\"}"));
		JSONObject sale = c.start(() -> c.pay.payCash("{\"TransAmount\":1234}")).confirm().answer();
		assertEquals(sale.toString(), "00", sale.getString("RespCode"));
		// the card, the sale's reference number and date as its answer gave them, the amount
		JSONObject refund = c.start(() -> c.pay.refund("{\"AdminPass\":\"123456\",\"TransAmount\":1000}")).confirm()
				.enter(sale.getString("ReferCode")).enter(sale.getString("TransDate")).confirm().answer();
		assertEquals(refund.toString(), "00", refund.getString("RespCode"));
		assertEquals(sale.getString("ReferCode"), refund.getString("OldRRN"));
	}
}
