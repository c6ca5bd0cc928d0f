package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertTrue;


import com.brarovik.fuyou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A pre-authorisation and its completion, which the operator starts from the terminal's menus. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPreAuthTest {
	private File printed;

	/** The n-th slip, once its cardholder's copy is out and the result page has taken that in. */
	private String slip(int n) throws Exception {
		return ServiceCall.slip(printed, n);
	}

	@Test
	public void preAuthorisationAndItsCompletionFromTheMenus() throws Exception {
		printed = ServiceCall.cardsAndPrinter(ServiceCall.SWIPE + ServiceCall.SWIPE);
		ServiceCall c = new ServiceCall();
		// the operator logs in on the terminal; after the cashier application's sign-on the terminal shows the main menu
		c.screens().enter("01").enter("0000");
		for (int i = 0; i < 100 && !"01".equals(c.app.getRespCode()); i++)
			Thread.sleep(20);
		c.login();
		c.screens().press(R.id.bMain_Auth).press(R.id.bAuth_PreAuth).enter("5000").confirm();
		String slip = slip(1);
		Matcher auth = Pattern.compile("auth code:(\\d{6})").matcher(slip);
		assertTrue(slip, auth.find() && slip.contains("/ AUTH\n") && slip.contains("RMB 50.00"));

		// back from the result to the same menu: the completion takes the card again, the date and code from the slip
		c.confirm().back().press(R.id.bAuth_AuthComp).confirm()
				.enter(String.format("%02d%02d", c.app.month, c.app.day)).enter(auth.group(1)).enter("4000");
		slip = slip(2);
		assertTrue(slip, slip.contains("AUTH COMPLETE") && slip.contains("RMB 40.00"));
	}
}
