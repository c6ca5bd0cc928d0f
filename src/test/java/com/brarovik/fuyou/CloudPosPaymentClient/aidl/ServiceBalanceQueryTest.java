package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServiceBalanceQueryTest {
	@Test
	public void balanceQueryAnswersTheHostsBalance() throws Exception {
		File cards = File.createTempFile("cards", ".txt");
		Files.write(cards.toPath(), "swipe 6212340000000000029 3012 101\n".getBytes());
		System.setProperty("pos.cards", cards.getPath());
		System.setProperty("host.balance", "4321");
		ServiceCall c = new ServiceCall();
		c.call(() -> c.pay.login("{\"OptCode\":\"01\",\"OptPass\":\"0000\"}"));
		JSONObject balance = c.start(() -> c.pay.balanceQuery("{}")).confirm().answer();
		assertEquals(balance.toString(), "00", balance.getString("RespCode"));
		assertEquals(4321, balance.getLong("BalanceAmount"));
	}
}
