/*
 * Logs in from the cashier application as the supervisor and then as operator 99, drives the menu
 * that each login opens, and checks the results in the operator table and the config switches.
 * Each menu action is a separate start()/answer() call with its own login, so a change made by one
 * call is already stored when the next call checks it.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarovik.fuyou.R;
import com.brarovik.fuyou.db.Operator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The supervisor's and the administrator's menus, opened by their login from the cashier application. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOperatorSettingsTest {
	/**
	 * Scans every operator from queryOperators(false) and returns the password of the one with
	 * this id. It returns null when no operator matches, which is how the deletion is checked.
	 */
	private static String password(ServiceCall c, String id) {
		for (Operator o : (List<Operator>) c.app.operatorDao.queryOperators(false))
			if (o.getOperId().equals(id))
				return o.getPassword();
		return null;
	}

	@Test
	public void supervisorManagesOperatorsAndAdministratorSetsSwitches() throws Exception {
		ServiceCall c = new ServiceCall();
		String supervisor = "{\"OptCode\":\"00\",\"OptPass\":\"123456\"}";
		// operator management: add operator 06, change its password (the result waits for OK), delete it
		c.start(() -> c.pay.login(supervisor)).press(R.id.bOperManage_AddOper).enter("06").enter("1234").enter("1234").answer();
		assertEquals("1234", password(c, "06"));
		c.start(() -> c.pay.login(supervisor)).press(R.id.bOperManage_OperPass).enter("06").enter("1234").enter("4321").enter("4321").confirm().answer();
		assertEquals("4321", password(c, "06"));
		c.start(() -> c.pay.login(supervisor)).press(R.id.bOperManage_DelOper).enter("06").answer();
		assertNull(password(c, "06"));

		// parameter settings, two menus down: a void asks for the PIN, then no longer
		assertTrue(c.app.config.isSwitcherSet(32));
		// Switcher 32 must be set before these four inputs and clear after them.
		c.start(() -> c.pay.login("{\"OptCode\":\"99\",\"OptPass\":\"20080808\"}")).press(R.id.bParam_Trans).press(R.id.bTransParam_PasswordOnOff)
				.enter("0").enter("1").enter("1").enter("1").answer();
		assertFalse(c.app.config.isSwitcherSet(32));
	}
}
