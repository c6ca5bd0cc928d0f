/*
 * Runs a mobile-chip sale, its void and a balance query from the others menu. There are three tap
 * lines, one for each transaction's read of the phone. The sale's trace number is taken from its
 * printed slip and typed into the void, so the three steps must run in this order.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertTrue;

import com.brarovik.fuyou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Mobile chip (others menu): a phone held to the contactless reader pays, is voided, and shows the balance. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMobileTest {
	private static final String PHONE = "tap 6212340000000000052 3012 220 0 A0000003334355502D4D4F42494C45\n";

	@Test
	public void mobileChipSaleVoidAndBalance() throws Exception {
		File printed = ServiceCall.cardsAndPrinter(PHONE + PHONE + PHONE);
		ServiceCall c = new ServiceCall();
		c.operatorLogin().chipParameters();

		c.screens().press(R.id.bMain_Others).press(R.id.bOthers_Mobile).press(R.id.bMobile_Sale).enter("1000");
		String slip = ServiceCall.slip(printed, 1);
		Matcher trace = Pattern.compile("trace number:(\\d{6})").matcher(slip);
		// The masked number keeps the first six and the last four digits of the tap line's card
		// number.
		assertTrue(slip, trace.find() && slip.contains("621234*********0052 C") && slip.contains("/ SALE\n") && slip.contains("RMB 10.00"));

		// its void: supervisor password, the trace, the original confirmed, the phone again
		c.confirm().back().press(R.id.bMobile_Void).enter("123456").enter(trace.group(1)).confirm();
		slip = ServiceCall.slip(printed, 2);
		assertTrue(slip, slip.contains("/ VOID\n") && slip.contains("RMB 10.00"));

		// the host's balance on the screen: the void gave the 10.00 back
		c.app.builtinPinpad = true;
		// The balance is checked after the void, so it shows the host's full amount with nothing
		// taken.
		c.confirm().back().press(R.id.bMobile_Balance).shows(R.id.Line3, "100000.00");
	}
}
