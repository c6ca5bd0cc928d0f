/*
 * Checks that a chip sale whose host answer is lost is reversed before the terminal's next
 * message, so the host's balance counts only the later sale. host.drop makes the host book 12.34
 * but lose its answer, and the short commTimeout turns the wait into FF. Next, a sale whose
 * reversal record cannot be written under filesPath is never sent. Last, the settlement slip shows
 * that host and terminal agree.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServiceReversalTest {
	@Test
	public void chipSaleLeftUnansweredIsReversedBeforeTheNextSale() throws Exception {
		String card = "insert 6212340000000000011 3012 220 100000\n";
		// cardsAndPrinter returns the print file, which the final check reads; the six insert
		// lines cover every card read in the test.
		File printed = ServiceCall.cardsAndPrinter(card + card + card + card + card + card);
		System.setProperty("host.balance", "100000");
		System.setProperty("host.drop", "1234"); // the host books 12.34 but its answer is lost
		ServiceCall c = new ServiceCall();
		c.login();
		c.chipParameters();
		c.call(() -> c.pay.transact("{\"TransType\":501,\"commTimeout\":\"2\"}"));

		JSONObject lost = c.start(() -> c.pay.payCash("{\"TransAmount\":1234}")).confirm().answer();
		assertEquals(lost.toString(), "FF", lost.getString("RespCode"));
		// the next sale sends the reversal first; the approved sale itself is not reversed after
		JSONObject sale = c.start(() -> c.pay.payCash("{\"TransAmount\":500}")).confirm().answer();
		assertEquals(sale.toString(), "00", sale.getString("RespCode"));
		JSONObject balance = c.start(() -> c.pay.balanceQuery("{}")).confirm().answer();
		// Worked: the host started at 100000, the dropped 1234 sale was booked and then reversed,
		// and the 500 sale stayed, leaving 99500.
		assertEquals(100000 - 500, balance.getLong("BalanceAmount"));
		// a sale whose reversal cannot be stored (no folder for it) is not sent: the host books nothing
		String files = c.app.filesPath;
		// filesPath points at a folder that does not exist, so storing the reversal fails. The
		// real path is put back right after, so later steps can store theirs.
		c.app.filesPath = new File(files, "missing").getPath();
		JSONObject unsent = c.start(() -> c.pay.payCash("{\"TransAmount\":777}")).confirm().answer();
		assertNotEquals(unsent.toString(), "00", unsent.getString("RespCode"));
		c.app.filesPath = files;
		balance = c.start(() -> c.pay.balanceQuery("{}")).confirm().answer();
		// Still 99500: the 777 sale never reached the host.
		assertEquals(100000 - 500, balance.getLong("BalanceAmount"));
		// host and terminal count the one sale alike: the batch reconciles
		c.start(() -> c.pay.settle("{}")).confirm().answer();
		assertTrue(Files.readAllLines(printed.toPath()).contains(c.app.getStringRes(46)));
	}
}
