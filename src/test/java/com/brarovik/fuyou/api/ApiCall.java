/*
 * Lets a test run CupApi commands the way a linking application would. Every TradeListener
 * callback is queued as an Object[] of command, code, payload and a flag that is true only for
 * onProgress. next polls that queue while idling the Robolectric main looper. run re-invokes the
 * same command for each progress step until a success or failure arrives. The constructor must run
 * first: it starts the host and points config entries 3 and 18 at its loopback address and port.
 */
package com.brarovik.fuyou.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.host.HostServer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The linking application's side for the CupApi tests: the host stand-in on this machine and a
 * TradeListener that queues what it is told. A step that a command reports is answered as a caller
 * does, by calling the same command again.
 */
class ApiCall implements TradeListener {
	static final String TMK = "0123456789ABCDEFFEDCBA9876543210";
	final HostServer host;
	final PosApplication app = PosApplication.getInstance();
	final CupApi api = CupApi.getInstance();
	/** The steps (onProgress) the last run reported, in order. */
	final List<Object[]> steps = new ArrayList<>();
	private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

	ApiCall() throws Exception {
		System.setProperty("host.tmk", TMK);
		System.setProperty("pos.pin", "123456");
		// The PIN and host.tmk properties are set before the host is built from the system
		// properties.
		host = new HostServer(System.getProperties());
		host.start(0);
		app.config.setString(3, InetAddress.getLoopbackAddress().getHostAddress());
		// Config 18 takes the port the host reports after start(0).
		app.config.setInt(18, host.getPort());
		api.setTradeListener(this);
	}

	public void onProgress(EnumCommand command, int code, String message, Object response) {
		results.add(new Object[] { command, code, response, true });
	}

	public void onTransFailed(EnumCommand command, int errorCode, String message) {
		// On failure the payload slot holds the message String, which CupApiExample uses to tell
		// failures apart.
		results.add(new Object[] { command, errorCode, message, false });
	}

	public void onTransSucceed(EnumCommand command, Object response) {
		// Success reports code 0, so a caller can compare result[1] with 0 whether the command
		// failed or succeeded.
		results.add(new Object[] { command, 0, response, false });
	}

	/** The next callback: command, code (0 for success, the error code on failure), object. */
	Object[] next() throws InterruptedException {
		// Waits for at most 1500 polls of 20 ms, about 30 seconds. The main looper is idled
		// between polls so callbacks posted to it get to run.
		for (int i = 0; i < 1500; i++) {
			Object[] result = results.poll();
			if (result != null)
				return result;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		throw new AssertionError("no callback");
	}

	/** Runs the command, answering each step it reports, and returns its result. */
	Object[] run(Runnable command) throws InterruptedException {
		// steps is cleared first so that it holds only this run's steps.
		steps.clear();
		command.run();
		Object[] result;
		// Index 3 is the progress flag. A step is recorded and answered by running the command
		// again; a success or failure ends the loop and is returned.
		while ((Boolean) (result = next())[3]) {
			steps.add(result);
			command.run();
		}
		return result;
	}

	/** The step codes the last run reported. */
	List<Integer> stepCodes() {
		List<Integer> codes = new ArrayList<>();
		for (Object[] step : steps)
			codes.add((Integer) step[1]);
		return codes;
	}
}
