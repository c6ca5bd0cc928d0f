/*
 * Walks the offline and pre-auth menus, then the print menu and the batch settlement, in one
 * session in which every step feeds the next. Each transaction's trace number or auth code is read
 * from its printed slip and typed into the step that follows. slip(n) and printedAfter(text) both
 * poll the printer file that cardsAndPrinter returned, so they only work once printed is set. The
 * closing checks add everything up: the detail, the totals, the settlement and the host balance
 * all reflect the adjusted offline sale, the settle, the cancel and the voided completion.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.brarovik.fuyou.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Offline sale and adjust, pre-auth settle, cancel and completion void, and the reprints, from the menus. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOfflineAuthPrintTest {
	private File printed;

	/** The n-th slip, once its cardholder's copy is out and the result page has taken that in. */
	private String slip(int n) throws Exception {
		// the merchant's copy of this slip, without the cardholder's copy of the one before
		String out = ServiceCall.slip(printed, n);
		return out.substring(out.lastIndexOf("MERCHANT COPY") + 1);
	}

	/** What is printed after the last line with this text, once it is out. */
	private String printedAfter(String text) throws Exception {
		// Each round rereads the whole file and idles the main looper once. Once the text first
		// appears, 25 more idles let the rest of the printout arrive, and only then is the tail
		// from the text's last occurrence returned.
		for (int i = 0; i < 1000; i++, ServiceCall.idle(1)) {
			String out = new String(Files.readAllBytes(printed.toPath()), "UTF-8");
			if (out.contains(text)) {
				ServiceCall.idle(25);
				out = new String(Files.readAllBytes(printed.toPath()), "UTF-8");
				return out.substring(out.lastIndexOf(text));
			}
		}
		throw new AssertionError("not printed: " + text);
	}

	@Test
	public void offlineAuthAndPrintTransactionsFromTheMenus() throws Exception {
		// Nine swipe lines, so every card read in the session finds a line of its own.
		printed = ServiceCall.cardsAndPrinter(String.join("", Collections.nCopies(9, ServiceCall.SWIPE)));
		System.setProperty("host.balance", "1000000");
		ServiceCall c = new ServiceCall();
		c.operatorLogin();
		// the operator has switched on offline sale, adjust and pre-auth settle, which the terminal starts with off
		for (int code : new int[]{9, 10, 6})
			c.app.config.setFlag(code, true);
		// offline sale: the card number keyed in with its expiry, the authorisation by POS, its code, the card's brand and the amount
		c.screens().press(R.id.bMain_Offline).press(R.id.bOffline_Offline).enter("6212340000000000029").enter("3012")
				.choose(1).enter("123456").choose(1).enter("3000");
		// The keyed offline sale prints the first slip, and its trace number is what the adjust
		// step uses.
		String slip = slip(1);
		Matcher trace = Pattern.compile("trace number:(\\d{6})").matcher(slip);
		assertTrue(slip, trace.find() && slip.contains("/ OFFLINE\n") && slip.contains("RMB 30.00"));

		// adjust: the offline sale found by its trace number, shown for confirmation, and its new amount
		c.confirm().back().press(R.id.bOffline_Adjust).enter(trace.group(1)).confirm().enter("2500");
		slip = slip(2);
		assertTrue(slip, slip.contains("trace number:" + trace.group(1)) && slip.contains("/ OFFLINE\n") && slip.contains("RMB 25.00"));
		// The original's date is entered as MMDD from the terminal's month and day: month 3 and
		// day 7 give "0307".
		String date = String.format("%02d%02d", c.app.month, c.app.day);

		// pre-auth settle: a pre-auth first, then its card, date, code and amount, confirmed
		c.confirm().back().back().press(R.id.bMain_Auth).press(R.id.bAuth_PreAuth).enter("5000").confirm();
		// The third slip is the pre-auth's, and its auth code is typed into the settle below.
		Matcher auth = Pattern.compile("auth code:(\\d{6})").matcher(slip(3));
		assertTrue(auth.find());
		c.confirm().back().press(R.id.bAuth_AuthSettle).confirm().enter(date).enter(auth.group(1)).enter("4500").confirm();
		slip = slip(4);
		assertTrue(slip, slip.contains("/ AUTH SETTLEMENT\n") && slip.contains("RMB 45.00"));

		// pre-auth cancel: another pre-auth, then the manager's password, the card, the pre-auth's trace, date, code, amount
		c.confirm().back().press(R.id.bAuth_PreAuth).enter("6000").confirm();
		// The pattern needs the trace and the auth code on one line, two spaces apart, because the
		// cancel uses both of them.
		auth = Pattern.compile("trace number:(\\d{6})  auth code:(\\d{6})").matcher(slip(5));
		assertTrue(auth.find());
		c.confirm().back().press(R.id.bAuth_Cancel).enter("123456").confirm().enter(auth.group(1)).enter(date)
				.enter(auth.group(2)).enter("6000");
		slip = slip(6);
		assertTrue(slip, slip.contains("/ CANCEL\n") && slip.contains("RMB 60.00"));

		// void of a completion: a pre-auth and its completion, then the manager's password, the completion's trace, the card
		c.confirm().back().press(R.id.bAuth_PreAuth).enter("7000").confirm();
		auth = Pattern.compile("auth code:(\\d{6})").matcher(slip(7));
		assertTrue(auth.find());
		c.confirm().back().press(R.id.bAuth_AuthComp).confirm().enter(date).enter(auth.group(1)).enter("7000");
		Matcher comp = Pattern.compile("trace number:(\\d{6})").matcher(slip(8));
		assertTrue(comp.find());
		// The two confirms take the original page and then the card step, so the completion's
		// trace must already be known from slip 8.
		c.confirm().back().press(R.id.bAuth_VoidAuthComp).enter("123456").enter(comp.group(1)).confirm().confirm();
		slip = slip(9);
		assertTrue(slip, slip.contains("/ COMPLETE VOID\n") && slip.contains("RMB 70.00"));

		// print any: the adjusted offline sale again by its trace; then the batch's detail and its totals
		c.confirm().back().back().press(R.id.bMain_Print).press(R.id.bPrint_Any).enter(trace.group(1));
		slip = slip(10);
		// DUPLICATED marks the reprint, and its amount is the adjusted 25.00, not the 30.00 first
		// entered.
		assertTrue(slip, slip.contains("trace number:" + trace.group(1)) && slip.contains("RMB 25.00") && slip.contains("DUPLICATED"));
		c.back().press(R.id.bPrint_Detail);
		String detail = printedAfter("Transaction Detail");
		// A detail line holds the trace, L, the keyed code 123456 and the adjusted 25.00; 45.00 is
		// the pre-auth settle.
		assertTrue(detail, Pattern.compile(trace.group(1) + " +L 123456 +25.00\n").matcher(detail).find() && detail.contains(" 45.00\n"));
		c.back().press(R.id.bPrint_Total);
		String total = printedAfter(c.app.getStringRes(341));
		// The debit line's 140.00 equals 25.00 + 45.00 + 70.00 across three transactions; the
		// credit line must show one transaction of 70.00.
		assertTrue(total, total.matches("(?s).*cup debit: +3 +140.00\ncup credit: +1 +70.00\n.*"));

		// another offline sale, left as it is
		c.back().back().press(R.id.bMain_Offline).press(R.id.bOffline_Offline).enter("6212340000000000029").enter("3012")
				.choose(1).enter("654321").choose(1).enter("1000");
		// Waiting for this slip ensures the sale is stored before the settle call starts.
		slip(11);

		// the cashier settles the batch: the offline sale that was not adjusted goes up to the host before it, and the
		// host takes it from the card (with the 45.00 settled and the 70.00 pre-auth that the voided completion gave back)
		c.confirm().back().back();
		JSONObject settle = c.start(() -> c.pay.settle("{}")).confirm().answer();
		assertEquals(settle.toString(), "00", settle.getString("RespCode"));
		String settled = printedAfter(c.app.getStringRes(252));
		// offline 2 for 35.00 is the adjusted 25.00 plus the 10.00 just sold.
		assertTrue(settled, settled.matches("(?s).*pre-auth settle +1 +45.00\noffline +2 +35.00\n.*"));
		c.login();
		JSONObject balance = c.start(() -> c.pay.balanceQuery("{}")).confirm().answer();
		// The host drops by 45.00, 70.00 and 10.00, counted in hundredths: 1000000 − 4500 − 7000 −
		// 1000 = 987500.
		assertEquals(balance.toString(), 1000000 - 4500 - 7000 - 1000, balance.getLong("BalanceAmount"));
		c.screens().press(R.id.bMain_Print).press(R.id.bPrint_Settle);
		String reprint = "";
		// printedAfter returns text from the heading's last occurrence, so polling until that text
		// contains DUPLICATED waits for the reprint rather than the first printout.
		for (int i = 0; i < 500 && !reprint.contains("DUPLICATED"); i++, ServiceCall.idle(1))
			reprint = printedAfter(c.app.getStringRes(252));
		// The reprint must match the settlement printout up to its offline line.
		assertTrue(reprint, reprint.contains("DUPLICATED") && reprint.startsWith(settled.substring(0, settled.indexOf("offline"))));
	}
}
