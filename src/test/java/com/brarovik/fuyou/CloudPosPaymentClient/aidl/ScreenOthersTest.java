/*
 * Works in two phases. First, switchOn logs in once per group as operator 99 and switches on that
 * group's transactions. Only then does operator 01 log in and run each sale from the others menu.
 * slip(n) cuts the printer file down to the n-th merchant copy, so the slip numbers follow the
 * order in which the transactions print, and the installment void uses the trace read from slip 1.
 * The transaction store is also checked directly: the installment record is found after the sale
 * and is gone after its void.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.brarovik.fuyou.R;
import com.brarovik.fuyou.db.TransactionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "others" menu: the administrator switches its transactions on, then the operator makes an
 * installment sale and voids it, a points sale, a reservation sale, a mail/telephone order sale and a
 * cash load to a swiped card.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenOthersTest {
	private File printed;
	private ServiceCall c;

	/** The merchant's copy of the n-th slip, once its cardholder's copy is out too. */
	private String slip(int n) throws Exception {
		String out = ServiceCall.slip(printed, n);
		// The text is cut at the first MERCHANT COPY of this section, so anything printed before
		// it in the section is dropped.
		return out.substring(out.indexOf("MERCHANT COPY"));
	}

	/** The administrator switches on the first two transactions of a group, each change under the parameter password. */
	private void switchOn(int group) throws Exception {
		c.start(() -> c.pay.login("{\"OptCode\":\"99\",\"OptPass\":\"20080808\"}"));
		// press(group) clicks the group button whose id the test loop passes in.
		c.press(R.id.bParam_Trans).press(R.id.bTransParam_TransOnOff).press(group);
		// Two rounds of the same three inputs, one round per transaction; answer() then ends this
		// login's call.
		for (int i = 0; i < 2; i++)
			c.enter("1").enter("482946").enter("1");
		c.answer();
	}

	@Test
	public void othersMenuSalesAndVoid() throws Exception {
		printed = ServiceCall.cardsAndPrinter(ServiceCall.SWIPE + ServiceCall.SWIPE + ServiceCall.SWIPE + ServiceCall.SWIPE);
		c = new ServiceCall();
		// Every group is switched on before operator 01 logs in, because each switchOn is a
		// separate login call.
		for (int group : new int[] { R.id.bTransSwitch_Installment, R.id.bTransSwitch_Bonus, R.id.bTransSwitch_Reservation, R.id.bTransSwitch_Moto, R.id.bTransSwitch_Others })
			switchOn(group);
		c.operatorLogin();

		// installments: 6 terms, goods code, fee paid by term; the host splits 50.00
		c.screens().press(R.id.bMain_Others).press(R.id.bOthers_PartialPay).press(R.id.bPartial_Sale)
				.enter("5000").confirm().enter("6").enter("P001").choose(2);
		String slip = slip(1);
		Matcher trace = Pattern.compile("trace number:(\\d{6})").matcher(slip);
		assertTrue(slip, trace.find() && slip.contains("/ INSTALLMENT\n") && slip.contains("RMB 50.00")
				&& slip.contains("installments count:6") && slip.contains("first stage amount:8.35"));
		int sale = Integer.parseInt(trace.group(1));
		// The lookup by trace, type 17 and -1 finds the sale here, and after the void below the
		// same lookup must fail.
		assertTrue(c.app.transDao.findTrans(sale, (byte) 17, (byte) -1, new TransactionRecord()));

		// its void: supervisor password, the trace, the original confirmed, the card again
		c.confirm().back().press(R.id.bPartial_Void).enter("123456").enter(trace.group(1)).confirm().confirm();
		slip = slip(2);
		assertTrue(slip, slip.contains("/ VOID\n") && slip.contains("RMB 50.00"));
		assertFalse(c.app.transDao.findTrans(sale, (byte) 17, (byte) -1, new TransactionRecord()));

		// points from the issuer: the host takes 30.00 in points and tells the balance
		c.confirm().back().back().press(R.id.bOthers_Bonus).press(R.id.bBonus_Sale).choose(1).confirm().enter("3000").enter("P002");
		slip = slip(3);
		// 99970.00 is 30.00 below 100000.00, the points taken.
		assertTrue(slip, slip.contains("/ BONUS\n") && slip.contains("exchange bonus:30.00") && slip.contains("bonus balance:99970.00"));

		// reservation: no card, the mobile number and the reservation code
		c.confirm().back().back().press(R.id.bOthers_Reservation).press(R.id.bReservation_Sale).enter("2000").enter("13800138000").enter("123456");
		slip = slip(4);
		// The slip masks the mobile number down to its first three and last three digits.
		assertTrue(slip, slip.contains("/ RESERVATION SALE\n") && slip.contains("RMB 20.00") && slip.contains("moile number:138*****000"));

		// mail/telephone order: the card number, expiry and CVN2 typed, no note, mobile and ID number
		c.confirm().back().back().press(R.id.bOthers_Moto).press(R.id.bMoto_Sale).enter("1000").enter("6212340000000000029")
				.enter("3012").enter("123").enter("").enter("13800138000").enter("110101");
		slip = slip(5);
		assertTrue(slip, slip.contains("/ MOTO SALE\n") && slip.contains("RMB 10.00"));

		// cash load: the host lets the card take its balance, 99960.00, so 99960.01 is refused and Cancel
		// goes back to the amount; 100.00 is loaded
		c.confirm().back().back().press(R.id.bOthers_Load).press(R.id.bMagLoad_Cash).confirm().enter("9996001").choose(1)
				.enter("110101").shows(R.id.Line1, "可充金额:99960.00元").shows(R.id.Line3, "请按取消键调整金额").press(R.id.bCancel)
				.enter("10000").choose(1).enter("110101").shows(R.id.Line3, "按确认键继续").confirm();
		slip = slip(6);
		assertTrue(slip, slip.contains("/ CASH LOAD\n") && slip.contains("RMB 100.00"));
	}
}
