/*
 * Refunds 10.00 of an earlier 12.34 sale: the pad is given the sale's reference number and date as
 * typed entries. The sale uses the first swipe and the refund the second. OldRRN in the refund's
 * answer must echo the reference typed in.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceRefundTest {
	@Test
	public void refundReturnsPartOfAnEarlierSaleByItsReferenceAndDate() throws Exception {
		ServiceCall c = ServiceCall.sold(ServiceCall.SWIPE + ServiceCall.SWIPE);
		JSONObject sale = c.sale;
		// the card, the sale's reference number and date as its answer gave them, the amount
		JSONObject refund = c.start(() -> c.pay.refund("{\"AdminPass\":\"123456\",\"TransAmount\":1000}")).confirm()
				.enter(sale.getString("ReferCode")).enter(sale.getString("TransDate")).confirm().answer();
		assertEquals(refund.toString(), "00", refund.getString("RespCode"));
		assertEquals(sale.getString("ReferCode"), refund.getString("OldRRN"));
	}
}
