/*
 * Binds CloudPosPaymentService in Robolectric and checks three things: getPOSInfo succeeds with
 * operator 01, a tip percent set with TransType 501 is read back by TransType 500, and a request
 * that is not JSON gets RespCode 101.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudPosPaymentServiceTest {
	@Test
	public void boundServiceAnswersInfoAndSettingsAndRefusesMalformedRequests() throws Exception {
		ICloudPay pay = ICloudPay$Stub.asInterface(Robolectric.buildService(CloudPosPaymentService.class).create().get().onBind(new Intent()));
		JSONObject info = new JSONObject(pay.getPOSInfo("{}"));
		assertEquals("00", info.getString("RespCode"));
		assertEquals("01", info.getString("OperatorID"));
		assertEquals("00", new JSONObject(pay.transact("{\"TransType\":501,\"tipPercent\":\"20\"}")).getString("RespCode"));
		// This check depends on the 501 call before it, so the order of these calls matters.
		assertEquals(20, new JSONObject(pay.transact("{\"TransType\":500}")).getInt("tipPercent"));
		assertEquals("101", new JSONObject(pay.payCash("not json")).getString("RespCode"));
	}
}
