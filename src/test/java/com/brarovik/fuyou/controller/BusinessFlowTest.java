/*
 * Drives a chip balance query end to end through CupApi with one anonymous TradeListener. The
 * listener answers every progress step by rerunning the stored command, so call sees only the
 * final result. Sign-on comes first so the working keys are in the pad. Then come the AID, CAPK
 * and blacklist downloads a chip card needs, and only then is the card presented and the balance
 * read. Host and pad are given the same master key, so no key load is needed.
 */
package com.brarovik.fuyou.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarovik.fuyou.api.CupApi;
import com.brarovik.fuyou.api.EnumCommand;
import com.brarovik.fuyou.api.TradeListener;
import com.brarovik.fuyou.api.TransInfo;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.host.HostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Transactions as CupApi starts them: Controller.startBusiness picks the flow and its action codes
 * from ActionRouter, the actions come from ActionRegistry and reach the device services and the
 * bank host stand-in through the Controller's message groups; each step the API reports goes on
 * when the caller calls the command again, and the result comes back through the TradeListener.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessFlowTest {
	private static final String TMK = "0123456789ABCDEFFEDCBA9876543210";
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
	/**
	 * Holds the command that call last started. onProgress reruns it, so call sets it before
	 * running the command.
	 */
	private Runnable command;

	// the card the customer presents next (a new card list starts at its first line)
	private static void present(String card) throws IOException {
		File cards = File.createTempFile("cards", ".txt");
		cards.deleteOnExit();
		Files.write(cards.toPath(), card.getBytes());
		System.setProperty("pos.cards", cards.getPath());
	}

	private TransInfo call(Runnable command) throws InterruptedException {
		this.command = command;
		command.run();
		// Waits up to 10 seconds. A timeout gives null, and a failure arrives as the String built
		// in onTransFailed, so either fails the instanceof check with that text in the message.
		Object result = results.poll(10, TimeUnit.SECONDS);
		assertTrue("result: " + result, result instanceof TransInfo);
		return (TransInfo) result;
	}

	@Test
	public void chipBalanceQueryRunsThroughRouterActionsEmvKernelAndHost() throws Exception {
		System.setProperty("host.tmk", TMK);
		System.setProperty("pos.pinpad.tmk", TMK);
		System.setProperty("host.pin", "123456");
		System.setProperty("pos.pin", "123456");
		System.setProperty("host.balance", "4321");
		HostServer host = new HostServer(System.getProperties());
		host.start(0);
		try {
			PosApplication app = PosApplication.getInstance();
			app.config.setString(3, InetAddress.getLoopbackAddress().getHostAddress());
			app.config.setInt(18, host.getPort());
			CupApi api = CupApi.getInstance();
			api.setTradeListener(new TradeListener() {
				@Override
				public void onProgress(EnumCommand c, int code, String message, Object response) {
					// Every step is answered by running the same command again, as the API expects
					// of a caller.
					command.run();
				}

				@Override
				public void onTransFailed(EnumCommand c, int errorCode, String message) {
					results.add(c + " failed: " + errorCode + " " + message);
				}

				@Override
				public void onTransSucceed(EnumCommand c, Object response) {
					results.add(response);
				}
			});

			// sign-on: the host's working keys reach the PIN pad
			call(api::login);
			TransInfo query = new TransInfo();
			// a chip card needs the IC parameters, public keys and blacklist from the host first
			call(() -> api.downloadAID(false));
			call(() -> api.downloadCAPK(false));
			call(api::downloadBlackList);
			present("insert 6212340000000000011 3012 220");
			// The balance read through the chip flow must be the 4321 given to the host in
			// host.balance.
			assertEquals(4321, call(() -> api.balance(query)).getBalance());
		} finally {
			// The host is stopped in finally so its port is freed even when a call or assertion
			// fails.
			host.stop();
		}
	}
}
