/*
 * Expects PinpadService.open(true) to return 1 while the shared appState's packagePath is null.
 */
package com.brarovik.fuyou.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinpadServiceTest {
	@Test
	public void opensWhenTheApplicationHasNoPackagePath() {
		// a linking application's CupApi.setContext(context, null)
		String path = BasicService.appState.packagePath;
		BasicService.appState.packagePath = null;
		PinpadService pinpad = new PinpadService();
		try {
			assertEquals(1, pinpad.open(true));
			pinpad.close();
		} finally {
			// appState is static, so the saved path is put back even when the assertion fails.
			BasicService.appState.packagePath = path;
		}
	}
}
