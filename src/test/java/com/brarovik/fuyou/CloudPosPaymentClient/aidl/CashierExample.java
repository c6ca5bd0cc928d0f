/*
 * Replays a scripted cashier session against the payment service under Robolectric and writes a
 * transcript of pages, toasts and JSON answers. ServiceCall starts each call on a worker thread
 * while the screen words that follow drive the pages it opens. The pending call is answered once a
 * word other than a screen step arrives, or when the script ends.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import android.view.View;

import com.brarovik.fuyou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The cashier application's part and the person at the terminal, for run.sh: binds
 * CloudPosPaymentService with the bank host stand-in on this machine and takes the words in the
 * file named by -Dcalls, one a line. A method name and its JSON request are a call, sent from a
 * worker thread as Binder threads do; the screen steps after it drive the screens it opens:
 * "screens" (open them as the launcher does), "type TEXT" (into the page's input, then OK), "ok",
 * "press ID-NAME", "choose N" and "back". Each page that waits for the person, each step's page, each
 * message the screens show and each JSON answer go to -Danswers; "press bSign_OK" signs a sale's
 * signature page. A step waits, as the person does, for the next page that waits for them.
 */
@RunWith(RobolectricTestRunner.class)
public class CashierExample {
	/**
	 * Transcript writer opened on -Danswers; it is always closed in the finally block.
	 */
	private PrintWriter out;
	/**
	 * The call still waiting for its answer, written as "method request", or null when none is
	 * outstanding.
	 */
	private String call;
	/**
	 * How many toasts messages() has already printed.
	 */
	private int toasts;
	/**
	 * Text of the page printed last by the page listener, so an unchanged page is not printed
	 * twice.
	 */
	private String last;

	@Test
	public void run() throws Exception {
		ServiceCall c = new ServiceCall();
		c.signs = false;
		List<String> words = Files.readAllLines(Paths.get(System.getProperty("calls")));
		out = new PrintWriter(System.getProperty("answers"), "UTF-8");
		// ServiceCall invokes this for each page that waits for input; substring(3) drops " on"
		// from on(), so a page prints as "  page [..]".
		c.pages = page -> {
			messages();
			String text = on(page.getView());
			if (!text.equals(last))
				out.println("  page" + (last = text).substring(3));
		};
		try {
			for (int i = 0; i < words.size(); i++) {
				// Only type, press and choose take the next line as their argument.
				String step = words.get(i), word = step.matches("type|press|choose") ? words.get(++i) : "";
				// A new call or "screens" first collects the pending answer, so calls never
				// overlap; screen steps leave it pending because its pages are still open.
				if (call != null && !step.matches("type|ok|press|choose|back"))
					answer(c);
				switch (step) {
				case "screens":
					c.screens();
					break;
				case "type":
					c.enter(word);
					break;
				case "ok":
					c.confirm();
					break;
				case "press":
					c.press(R.id.class.getField(word).getInt(null));
					break;
				case "choose":
					c.choose(Integer.parseInt(word));
					break;
				case "back":
					c.back();
					break;
				default:
					// Any other word names an ICloudPay method taking one String, whose request is
					// the next line; continue skips the page print because the listener reports
					// the call's pages.
					Method method = ICloudPay.class.getMethod(step, String.class);
					String request = words.get(++i);
					call = step + " " + request;
					c.start(() -> (String) method.invoke(c.pay, request));
					continue;
				}
				messages();
				out.println((step + " " + word).trim() + (step.equals("screens") ? "" : on(c.page.getView())));
			}
			// A pending call is answered at the end; otherwise, if a page is open, the run waits
			// for the next page that needs input.
			if (call != null)
				answer(c);
			else if (c.page != null)
				c.awaitPage();
			messages();
		} catch (Throwable e) {
			// Any failure ends the run with its message and the texts still shown in the Container
			// view.
			out.println("stopped: " + e.getMessage() + (c.activity == null ? "" : on(c.activity.findViewById(R.id.Container))));
		} finally {
			out.close();
			c.host.stop();
		}
	}

	private void answer(ServiceCall c) throws Exception {
		String answer = c.answer().toString();
		messages();
		out.println(call + " -> " + answer);
		call = null;
	}

	/** Prints the messages the screens showed since the last look. */
	private void messages() {
		// Advances toasts up to ShadowToast's count, printing one line for each new toast.
		for (; toasts < ShadowToast.shownToastCount(); toasts++)
			out.println("  message: " + ShadowToast.getTextOfLatestToast());
	}

	/** The texts that a page shows, in their order. */
	private static String on(View page) {
		// Drops a trailing " | " separator; for example "Pay | 1.00 | " prints as " on [Pay |
		// 1.00]".
		return " on [" + ServiceCall.text(page).replaceAll(" \\| $", "") + "]";
	}
}
