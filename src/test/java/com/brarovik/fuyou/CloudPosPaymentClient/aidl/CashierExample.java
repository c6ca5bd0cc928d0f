package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * "press ID-NAME", "choose N" and "back". Each page as the screens show it, each step's page, each
 * message the screens show and each JSON answer go to -Danswers; "press bSign_OK" signs a sale's
 * signature page.
 */
@RunWith(RobolectricTestRunner.class)
public class CashierExample {
	private PrintWriter out;
	private String call;
	private int toasts;

	@Test
	public void run() throws Exception {
		ServiceCall c = new ServiceCall();
		c.signs = false;
		List<String> words = Files.readAllLines(Paths.get(System.getProperty("calls")));
		out = new PrintWriter(System.getProperty("answers"), "UTF-8");
		c.pages = new FragmentManager.FragmentLifecycleCallbacks() {
			private String last;

			@Override
			public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle saved) {
				String page = on(v);
				if (!page.equals(last))
					out.println("  page" + (last = page).substring(3));
			}
		};
		try {
			for (int i = 0; i < words.size(); i++) {
				String step = words.get(i), word = step.matches("type|press|choose") ? words.get(++i) : "";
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
					Method method = ICloudPay.class.getMethod(step, String.class);
					String request = words.get(++i);
					call = step + " " + request;
					c.start(() -> (String) method.invoke(c.pay, request));
					continue;
				}
				out.println((step + " " + word).trim() + (step.matches("screens|back") ? "" : on(c.page.getView())));
				// a message on the page shown, or the page left shown, as for a wrong entry, leaves that page for the next step
				for (int wait = 0; wait < 250 && c.page != null && c.page.isAdded() && toasts == ShadowToast.shownToastCount(); wait++)
					ServiceCall.idle(1);
				if (messages() || c.page != null && c.page.isAdded())
					c.page = null;
			}
			if (call != null)
				answer(c);
			ServiceCall.idle(25);
			messages();
		} catch (Throwable e) {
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

	/** Prints the messages the screens showed since the last look; false if there were none. */
	private boolean messages() {
		boolean shown = toasts < ShadowToast.shownToastCount();
		for (; toasts < ShadowToast.shownToastCount(); toasts++)
			out.println("  message: " + ShadowToast.getTextOfLatestToast());
		return shown;
	}

	/** The texts that a page shows, in their order. */
	private static String on(View page) {
		return " on [" + text(page).replaceAll(" \\| $", "") + "]";
	}

	private static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().length() == 0 ? "" : ((TextView) v).getText() + " | ";
		StringBuilder text = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			text.append(text(((ViewGroup) v).getChildAt(i)));
		return text.toString();
	}
}
