package com.brarovik.fuyou;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brarovik.fuyou.CloudPosPaymentClient.aidl.CloudPosPaymentService;
import com.brarovik.fuyou.CloudPosPaymentClient.aidl.ICloudPay;
import com.brarovik.fuyou.CloudPosPaymentClient.aidl.ICloudPay$Stub;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.host.HostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The cashier application's part, for run.sh: binds CloudPosPaymentService with the bank host
 * stand-in on this machine, sends the calls listed in the file named by -Dcalls (a method name,
 * then its JSON request, one per line) from a worker thread, as Binder threads do, and writes each
 * JSON answer to -Danswers.
 */
@RunWith(RobolectricTestRunner.class)
public class CashierExample {
	@Test
	public void run() throws Exception {
		HostServer host = new HostServer(System.getProperties());
		host.start(0);
		PosApplication app = PosApplication.getInstance();
		app.config.setString(3, InetAddress.getLoopbackAddress().getHostAddress());
		app.config.setInt(18, host.getPort());
		ICloudPay pay = ICloudPay$Stub.asInterface(Robolectric.buildService(CloudPosPaymentService.class).create().get().onBind(new Intent()));
		List<String> calls = Files.readAllLines(Paths.get(System.getProperty("calls")));
		ExecutorService binderThread = Executors.newSingleThreadExecutor();
		try (PrintWriter out = new PrintWriter(System.getProperty("answers"), "UTF-8")) {
			for (int i = 0; i + 1 < calls.size(); i += 2) {
				Method method = ICloudPay.class.getMethod(calls.get(i), String.class);
				String request = calls.get(i + 1);
				Future<Object> answer = binderThread.submit(() -> method.invoke(pay, request));
				while (!answer.isDone()) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(20);
				}
				out.println(calls.get(i) + " " + request + " -> " + answer.get());
			}
		} finally {
			binderThread.shutdownNow();
			host.stop();
		}
	}
}
