/*
 * Runs the terminal's downloads from the host in order: master key, parameters, AID and CAPK
 * tables, and blacklist. It then checks a failed blacklist download, the clearing of both tables
 * and a final sign-on. The master key must come first: the pad starts with a different key, and
 * the final login succeeds only with the host's. The host is stopped in finally so its port is
 * freed even when an assertion fails.
 */
package com.brarovik.fuyou.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarovik.fuyou.app.PosApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CupApiDownloadTest {
	@Test
	public void masterKeyParametersChipTablesAndBlacklistComeFromTheHost() throws Exception {
		// the PIN pad starts with a master key other than the host's
		System.setProperty("pos.pinpad.tmk", "11111111111111111111111111111111");
		System.setProperty("host.blacklist", "6212340000000000099");
		ApiCall c = new ApiCall();
		PosApplication app = c.app;
		try {
			assertEquals(0, c.run(c.api::downLoadTMK)[1]);
			// The key download reported two steps, codes 3 then 13, and each was answered by
			// running the command again.
			assertEquals(Arrays.asList(3, 13), c.stepCodes());

			assertEquals(0, c.run(c.api::downLoadParam)[1]);
			assertEquals("10000001", app.config.getString(2));
			assertEquals("100000000000001", app.config.getString(1));

			// both of the host's AIDs, and the host took the end of the download
			Object[] aids = c.run(() -> c.api.downloadAID(false));
			// The AID download's payload is a TransInfo carrying the host's response code for the
			// download's end.
			assertEquals("00", ((TransInfo) aids[2]).getRespCode());
			assertEquals(2, app.aidDao.count());
			assertEquals(0, c.run(() -> c.api.downloadCAPK(false))[1]);
			assertEquals(1, app.capkDao.count());
			assertEquals(0, c.run(c.api::downloadBlackList)[1]);
			assertTrue(app.blacklistDao.containsBin("6212340000000000099"));
			// a download that cannot reach the host keeps the list held
			app.config.setInt(18, 1);
			assertEquals(EnumTransErrCode.ConnectFailed.getCode(), c.run(c.api::downloadBlackList)[1]);
			app.config.setInt(18, c.host.getPort());
			assertTrue(app.blacklistDao.containsBin("6212340000000000099"));
			// with all three a chip card may be read
			assertTrue(app.config.isSwitcherSet(99) && app.config.isSwitcherSet(100) && app.config.isSwitcherSet(101));

			// clearing asks the host nothing
			assertEquals(0, c.run(() -> c.api.downloadAID(true))[1]);
			assertEquals(0, c.run(() -> c.api.downloadCAPK(true))[1]);
			assertEquals(Collections.emptyList(), c.stepCodes());
			assertEquals(0, app.aidDao.count() + app.capkDao.count());

			// the downloaded master key is in the PIN pad: the sign-on's working keys check out
			assertEquals(0, c.run(c.api::login)[1]);
		} finally {
			c.host.stop();
		}
	}
}
