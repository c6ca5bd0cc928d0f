/*
 * Drives one session through the terminal's manage and others menus with ServiceCall, and each
 * step relies on the ones before it. The cash sale made after the sign-off and new sign-on is the
 * record that the version, query, detail and trace pages are checked against. The electronic-cash
 * sale of 5.00 is what the balance and card-log pages then reflect. Last, the terminal is locked
 * by operator 01 and unlocked again: a wrong password is refused first, and then the same
 * operator's password is accepted.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarovik.fuyou.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The manage and others menus' transactions, which the operator starts from the terminal. */
@RunWith(RobolectricTestRunner.class)
public class ScreenManageOthersTest {
	/**
	 * The card line that is repeated after the first swipe line, so every chip read in the session
	 * finds a line of its own.
	 */
	private static final String EC = "insert 6212340000000000011 3012 220 100000\n";

	@Test
	public void manageAndOthersMenus() throws Exception {
		// The swipe line comes first in the list, so the first card read takes it and the inserted
		// lines are left for the electronic-cash steps.
		ServiceCall.cardsAndPrinter(ServiceCall.SWIPE + EC + EC + EC + EC);
		ServiceCall c = new ServiceCall();
		// The operator logs in on the screens and the chip data is loaded before any inserted card
		// is read.
		c.operatorLogin().chipParameters();
		// sign-off: the terminal is no longer signed on, and the cashier application signs on again
		c.screens().press(R.id.bMain_Manage).press(R.id.bManage_Logout).confirm();
		assertFalse(c.app.config.isSwitcherSet(0));
		// the sign-off ends on the controller's thread; a call made before that would be answered by its end
		for (int i = 0; i < 100 && c.app.getTransType() != -1; i++)
			Thread.sleep(20);
		c.login();
		assertTrue(c.app.config.isSwitcherSet(0));
		// The answer is kept because its AuthCode and CertNum identify this sale on the query
		// pages below.
		JSONObject sale = c.start(() -> c.pay.payCash("{\"TransAmount\":1234}")).confirm().answer();
		assertEquals(sale.toString(), "00", sale.getString("RespCode"));

		// the version page names the terminal
		c.screens().press(R.id.bMain_Manage).press(R.id.bManage_Version);
		// Line2 of the version page must end with a space followed by config string 2, whatever
		// that string holds.
		assertTrue(c.read(R.id.Line2).endsWith(" " + c.app.config.getString(2)));
		// the query menu: totals, the detail and the one trace number show the sale
		c.confirm().back().press(R.id.bManage_Query).press(R.id.bEnquire_Total);
		// 001 is the count of the one sale, and 12.34 is the 1234 that was sent, divided by 100.
		assertTrue(c.read(R.id.Line2).contains("001, 金额(amount): 12.34"));
		c.confirm().back().press(R.id.bEnquire_TransDetail);
		assertTrue(c.read(R.id.Line3).endsWith("12.34"));
		assertTrue(c.read(R.id.Line5).endsWith(sale.getString("AuthCode")));
		// CertNum goes through parseInt and back to drop leading zeros before it is typed as the
		// trace, so "000012" is entered as "12".
		c.back().back().press(R.id.bEnquire_SpecifiedTrans).enter(Integer.toString(Integer.parseInt(sale.getString("CertNum"))));
		assertTrue(c.read(R.id.Line5).endsWith(sale.getString("AuthCode")));

		// electronic cash: an EC sale of 5.00 (the cashier's), then the balance and the card's log on the screens
		assertEquals("00", c.start(() -> c.pay.transact("{\"TransType\":35,\"TransAmount\":500}")).confirm().answer().getString("RespCode"));
		c.app.builtinPinpad = true;
		// 995.00 is 5.00 below the 100000 (1000.00 in hundredths) that the inserted card's line
		// carries.
		c.screens().press(R.id.bMain_Others).press(R.id.bOthers_UPCash).press(R.id.bUpcash_Balance).confirm().shows(R.id.Line3, "RMB 995.00");
		c.back().back().press(R.id.bUpcash_Detail).confirm().shows(R.id.Line2, "auth amount:5.00").shows(R.id.Line7, "goods/service");

		// the operator locks the terminal: the lock keeps who may unlock it
		c.back().back().back().back().press(R.id.bMain_Manage).press(R.id.bManage_Lock).choose(1);
		// The lock is set off the test thread, so locked is polled for up to 2 seconds before
		// lockedBy is read.
		for (int i = 0; i < 100 && !c.app.locked; i++)
			Thread.sleep(20);
		assertEquals("01", c.app.lockedBy);
		// the next screen unlocks: a wrong password is refused, back keeps it locked, the locking
		// operator's password brings back the main menu
		assertEquals(c.app.getStringRes(350), c.read(R.id.TransType));
		c.enter("01").enter("1111");
		// Idles until the latest toast is string 358, so the refusal of 1111 has shown before back
		// is pressed.
		for (int i = 0; i < 100 && !c.app.getStringRes(358).equals(ShadowToast.getTextOfLatestToast()); i++)
			ServiceCall.idle(1);
		assertEquals(c.app.getStringRes(358), ShadowToast.getTextOfLatestToast());
		// Operator 01 with 0000, the password that login() also uses, unlocks the terminal; being
		// able to press the manage button shows that the main menu is back.
		c.back().enter("01").enter("0000").press(R.id.bMain_Manage);
		assertFalse(c.app.locked);
	}
}
