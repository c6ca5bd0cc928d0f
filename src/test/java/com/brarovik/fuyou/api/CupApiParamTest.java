/*
 * Writes a few settings through setParam, reads them back through getParam, and checks that fields
 * left empty in the change keep their earlier values. It then switches to merchant 0 of a
 * multi-merchant terminal, which reads back a merchant number of its own. It switches back with -1
 * and gets the number just set.
 */
package com.brarovik.fuyou.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CupApiParamTest {
	/**
	 * getParam answers only through the listener, so read takes the next callback, checks that it
	 * is GetParam and casts its payload.
	 */
	private static ParamInfo read(ApiCall c) throws InterruptedException {
		c.api.getParam();
		Object[] result = c.next();
		assertEquals(EnumCommand.GetParam, result[0]);
		return (ParamInfo) result[2];
	}

	@Test
	public void settingsAreWrittenReadBackAndKeptPerMerchant() throws Exception {
		ApiCall c = new ApiCall();
		try {
			String tpdu = read(c).getTpdu();
			ParamInfo change = new ParamInfo();
			change.setMid("123456789012345");
			change.setTid("87654321");
			change.setServerPort(4321);
			change.setTrace(77);
			change.setPinInVoidSale(0);
			c.api.setParam(change);
			// setParam's callback is taken before reading back, so the next read gets the GetParam
			// answer and not the SetParam one.
			assertEquals(EnumCommand.SetParam, c.next()[0]);
			ParamInfo now = read(c);
			assertEquals("123456789012345", now.getMid());
			assertEquals("87654321", now.getTid());
			assertEquals(4321, now.getServerPort());
			assertEquals(77, now.getTrace());
			assertEquals(0, now.getPinInVoidSale());
			// what the change left empty stays
			assertEquals(tpdu, now.getTpdu());

			// the first merchant of a multi-merchant terminal has settings of its own
			c.api.setMultipMerchant(0);
			assertEquals("000000000000000", read(c).getMid());
			c.api.setMultipMerchant(-1);
			assertEquals("123456789012345", read(c).getMid());
		} finally {
			c.host.stop();
		}
	}
}
