package com.brarovik.fuyou.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.HandlerThread;

import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.host.HostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One transaction as the program runs it: Controller.startBusiness picks the flow and its action
 * codes from ActionRouter, the actions come from ActionRegistry and talk to the device services
 * and the bank host stand-in through the Controller's message groups. A screen handler (group
 * 2000) stands where FragmentHostActivity registers, and answers the card number check with OK.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessFlowTest {
	private static final String TMK = "0123456789ABCDEFFEDCBA9876543210";

	private static void awaitEnd() throws InterruptedException {
		for (int i = 0; i < 500 && Controller.business.getTransCode() >= 0; i++)
			Thread.sleep(20);
		assertEquals(-1, Controller.business.getTransCode());
	}

	@Test
	public void signOnThenBalanceQueryRunThroughRouterActionsAndHost() throws Exception {
		System.setProperty("host.tmk", TMK);
		System.setProperty("pos.pinpad.tmk", TMK);
		System.setProperty("host.pin", "123456");
		System.setProperty("pos.pin", "123456");
		System.setProperty("host.balance", "4321");
		File cards = File.createTempFile("cards", ".txt");
		Files.write(cards.toPath(), "swipe 6212340000000000029 3012 101\n".getBytes());
		System.setProperty("pos.cards", cards.getPath());
		HostServer host = new HostServer(System.getProperties());
		host.start(0);
		HandlerThread ui = new HandlerThread("screens");
		try {
			PosApplication app = PosApplication.getInstance();
			app.config.setString(3, InetAddress.getLoopbackAddress().getHostAddress());
			app.config.setInt(18, host.getPort());

			// sign-on: the host's working keys reach the PIN pad, and the terminal is signed on
			assertFalse(app.config.isSwitcherSet(0));
			Controller.startBusiness(11);
			awaitEnd();
			assertEquals(0, app.getErrorCode());
			assertTrue(app.config.isSwitcherSet(0));

			// balance query: swiped card, its number confirmed on screen, PIN, host answer
			BlockingQueue<String> screens = new LinkedBlockingQueue<>();
			ui.start();
			Controller.addOutboxHandler(ui.getLooper(), msg -> {
				if (msg.what == 102010)
					screens.add(((Bundle) msg.obj).getString("sTag"));
				return true;
			}, 2000);
			Controller.startBusiness(0);
			String screen;
			while (!"CardMismatchAction".equals(screen = screens.poll(10, TimeUnit.SECONDS)))
				assertNotNull(screen);
			Controller.notifyOutboxHandlers(201020, new Bundle());
			awaitEnd();
			assertEquals(0, app.getErrorCode());
			assertEquals(4321, app.buildTransInfo().getBalance());
		} finally {
			ui.quit();
			host.stop();
			cards.delete();
		}
	}
}
