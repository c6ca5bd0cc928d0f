/*
 * Seeds nine swiped sales approved online, with traces 1 to 9, and sets the settlement answer's
 * flags. It then calls the private collectPendingTrans by reflection until it returns false,
 * noting for each round how many sales it packed and its last trace. Nine at seven a round gives a
 * first round of 7 ending at trace 7, a second of 2 ending at trace 9, and then false ends the
 * loop.
 */
package com.brarovik.fuyou.action.online;

import static org.junit.Assert.assertEquals;

import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.db.TransactionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * The settlement's batch upload, which the host asks for when its totals differ from the
 * terminal's: the stored online sales go to the host seven to a message, round after round.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessOnlineTest {
	@Test
	public void batchUploadPacksEveryStoredSaleSevenToARound() throws Exception {
		PosApplication app = PosApplication.getInstance();
		for (int trace = 1; trace <= 9; trace++) {
			TransactionRecord sale = new TransactionRecord();
			sale.setTrace(trace);
			sale.setType(1);
			sale.setPosEntryMode((byte) 2); // swiped
			sale.setOfflineFlag((byte) 0); // approved online
			sale.setPan("6212340000000000029");
			sale.setTransAmount(100 * trace);
			sale.setCardOrganization("CUP");
			app.transDao.insert(sale);
		}
		// the host's answer to the settlement: the domestic totals differ, the foreign ones agree
		app.config.setInt(7, 32 | 1);
		app.config.setInt(23, 0); // as the settlement's steps start
		// the round that the host's answer to the previous one starts
		Method round = ProcessOnline.class.getDeclaredMethod("collectPendingTrans", boolean.class);
		round.setAccessible(true);
		ProcessOnline upload = new ProcessOnline();
		// each round: how many it packed and the trace of its last
		StringBuilder rounds = new StringBuilder();
		for (boolean first = true; (Boolean) round.invoke(upload, first); first = false)
			rounds.append(app.currentTrans.responseData[0] + ":" + app.currentTrans.getTrace() + " ");
		assertEquals("7:7 2:9 ", rounds.toString());
	}
}
