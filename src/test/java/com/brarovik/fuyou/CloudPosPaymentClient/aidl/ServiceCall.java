/*
 * Harness for the service tests. The constructor starts a HostServer on a free loopback port,
 * points the terminal's config at it, registers an outbox handler that tracks the timer and
 * to-back messages, and binds CloudPosPaymentService. start() runs a call on a single worker
 * thread, while the test thread steps the main looper through idle() and finds pages with next().
 * next() waits until every looper is idle and the page shown is one that waits for the person.
 * answer() keeps idling, signing once after an approved sale, until the worker's future completes.
 * The tests call cardsAndPrinter, and set host.balance, before constructing it.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brarovik.fuyou.R;
import com.brarovik.fuyou.action.confirm.CardReadAction;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.business.Business;
import com.brarovik.fuyou.controller.Controller;
import com.brarovik.fuyou.screen.FragmentHostActivity;
import com.brarovik.host.HostServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.IntStream;

/**
 * The cashier application's side for the service tests: the host stand-in on this machine, the
 * bound service, calls from a worker thread as Binder threads make them, and the cashier's keys on
 * the screens that a call starts.
 */
class ServiceCall {
	static final String TMK = "0123456789ABCDEFFEDCBA9876543210";
	/**
	 * One swipe line of the card list; the tests join one copy per card that the terminal reads.
	 */
	static final String SWIPE = "swipe 6212340000000000029 3012 101\n";
	/** The lines of the pages that the flow leaves by itself: connecting, sending, receiving, reversing, printing, uploading, waiting. */
	private static final int[] PASSING = { 39, 82, 195, 206, 224, 234, 235, 336, 354 };
	final HostServer host;
	/**
	 * The application singleton, shared with the service and the screens, so config set here is
	 * what they read.
	 */
	final PosApplication app = PosApplication.getInstance();
	final ICloudPay pay;
	/** After sold(): the file that receives what is printed, and the sale's answer. */
	File printed;
	JSONObject sale;
	/**
	 * A single thread, so a second start() queues behind an unfinished call instead of running
	 * beside it.
	 */
	private final ExecutorService binderThread = Executors.newSingleThreadExecutor();
	/**
	 * The pending result of the call started last; answer() waits on it.
	 */
	private Future<String> answer;
	FragmentHostActivity activity;
	/**
	 * The controller of the activity in front, kept so that start() and answer() can pause and
	 * stop it.
	 */
	private ActivityController<FragmentHostActivity> screens;
	/**
	 * The page last acted on; read() and shows() clear it so the same page counts as waiting
	 * again.
	 */
	Fragment page;
	/** The action that took the keys when the page was acted on: while it still does, that page has refused the step. */
	private Object acted;
	/** The terminal's timer counts down one second, as for a result that prints nothing: its page goes by itself. */
	private boolean oneSecond;
	/** The terminal has sent the screens to the back, as at the end of a call: what they show then is no page for the person. */
	private boolean behind;
	/** The cardholder signs the page that follows an approved sale while its answer is awaited. */
	boolean signs = true;
	/** Told of the page that waits for the person each time the terminal is quiet on it. */
	Consumer<Fragment> pages;

	ServiceCall() throws Exception {
		// run.sh gives its own
		System.getProperties().putIfAbsent("pos.pinpad.tmk", TMK);
		System.getProperties().putIfAbsent("host.tmk", TMK);
		System.getProperties().putIfAbsent("pos.pin", "123456");
		host = new HostServer(System.getProperties());
		// Port 0 picks a free port; getPort() then puts it into config entry 18, and the loopback
		// address goes into entry 3.
		host.start(0);
		app.config.setString(3, InetAddress.getLoopbackAddress().getHostAddress());
		app.config.setInt(18, host.getPort());
		// the timer's countdowns and its timeout, as the terminal's timer is told of them, and the screens sent to the back
		Controller.addOutboxHandler(Looper.getMainLooper(), message -> {
			if (message.what == 106010 || message.what == 106020 || message.what == 601010)
				oneSecond = message.what == 106010 && message.arg1 == 1;
			// behind stays set until front() shows new screens.
			behind |= message.what == 102060;
			return true;
		}, 1000000);
		// The service is created by Robolectric and its binder is wrapped as a client would wrap
		// it, so calls go through the AIDL interface.
		pay = ICloudPay$Stub.asInterface(Robolectric.buildService(CloudPosPaymentService.class).create().get().onBind(new Intent()));
	}

	/** The cards presented in turn (card list lines); what is printed goes to the file returned. */
	static void idle(int times) throws InterruptedException {
		// Each round runs the main looper's due messages, then sleeps 20 ms in the loop's update
		// part so other threads can progress.
		for (int i = 0; i < times; i++, Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** What is printed up to the n-th cardholder's copy, once the result page has taken that in. */
	static String slip(File printed, int n) throws Exception {
		// split with limit -1 keeps the trailing piece, so n copy markers give n + 1 pieces. For n
		// = 2 the loop waits for 3 pieces and returns piece 1, the text between the first and
		// second markers.
		for (int i = 0; i < 1000; i++, idle(1)) {
			String[] out = new String(Files.readAllBytes(printed.toPath()), "UTF-8").split("CARDHOLDER COPY", -1);
			if (out.length > n) {
				idle(25);
				return out[n - 1];
			}
		}
		throw new AssertionError("no slip " + n);
	}

	static File cardsAndPrinter(String cards) throws IOException {
		// createTempFile gives new names on every call, so an earlier test's printout is never
		// read.
		File list = File.createTempFile("cards", ".txt"), printed = File.createTempFile("printer", ".out");
		Files.write(list.toPath(), cards.getBytes());
		System.setProperty("pos.cards", list.getPath());
		System.setProperty("pos.printer.out", printed.getPath());
		return printed;
	}

	/** Operator 01 signs on with the host. */
	JSONObject login() throws Exception {
		return call(() -> pay.login("{\"OptCode\":\"01\",\"OptPass\":\"0000\"}"));
	}

	/** Operator 01 logs in on the terminal's screens, then signs on with the host from the cashier application. */
	ServiceCall operatorLogin() throws Exception {
		screens().enter("01").enter("0000");
		// Waits up to 2 seconds for the screen login to take effect before signing on with the
		// host.
		for (int i = 0; i < 100 && !"01".equals(app.getOperatorId()); i++)
			Thread.sleep(20);
		login();
		return this;
	}

	/** The chip cards' parameters, public keys and blacklist from the host. */
	ServiceCall chipParameters() throws Exception {
		// Three transact calls run in this order, and each one is a full call through answer().
		for (int type : new int[] { 73, 72, 74 })
			call(() -> pay.transact("{\"TransType\":" + type + "}"));
		return this;
	}

	/**
	 * The service with these cards and a printer file; operator 01 has signed on and sold 12.34 with
	 * the first card (the cashier confirmed its number, the PIN came from the pad).
	 */
	static ServiceCall sold(String cards) throws Exception {
		File printed = cardsAndPrinter(cards);
		ServiceCall c = new ServiceCall();
		c.printed = printed;
		c.login();
		c.sale = c.start(() -> c.pay.payCash("{\"TransAmount\":1234}")).confirm().answer();
		assertEquals(c.sale.toString(), "00", c.sale.getString("RespCode"));
		return c;
	}

	/** Brings the terminal's own screens to the front from the launcher, as the cashier does between calls. */
	ServiceCall screens() {
		front(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return this;
	}

	/** The screens that this intent opens come to the front. */
	private void front(Intent intent) {
		// setup() creates, starts and resumes the activity; behind is cleared because these
		// screens are now in front.
		activity = (screens = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup()).get();
		behind = false;
	}

	/** Starts a call; the screens it opens are driven with enter(), its answer taken with answer(). */
	ServiceCall start(Callable<String> call) {
		// the pages of an earlier call (its result) are not this call's; screens in front go to the back
		if (screens != null)
			screens.pause().stop();
		// Cleared so that idle() and next() find nothing until the call opens an activity, which
		// idle() then brings to the front.
		activity = null;
		answer = binderThread.submit(call);
		return this;
	}

	/**
	 * One step of every wait. It runs the main looper, brings forward any activity the app
	 * started, passes a quiet waiting page to pages, and sleeps 20 ms. pages can therefore be told
	 * of the same page many times.
	 */
	private void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Activities the app starts are taken from the shadow application, so a call's screens
		// reach the test as they open.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (started != null)
			front(started);
		if (pages != null && !behind && quiet() && waits(shown()))
			pages.accept(shown());
		Thread.sleep(20);
	}

	/** Types the text on the next page that asks for input and confirms it. */
	ServiceCall enter(String text) throws InterruptedException {
		((EditText) next(R.id.Input)).setText(text);
		activity.findViewById(R.id.bOK).performClick();
		return this;
	}

	/** Presses OK on the next page, as the cashier confirms the card number. */
	ServiceCall confirm() throws InterruptedException {
		next(R.id.bOK).performClick();
		return this;
	}

	/** Presses the button with this id on the next page that has it, as a menu's button. */
	ServiceCall press(int id) throws InterruptedException {
		next(id).performClick();
		return this;
	}

	/** Chooses the item with this number on the next page that lists items. */
	ServiceCall choose(int number) throws InterruptedException {
		// Items are found by tag, so the number is the tag the list page gives, not a position in
		// the list.
		next(R.id.List).findViewWithTag(number).performClick();
		return this;
	}

	/** The text of the view with this id on the next page that has it; the page still takes keys. */
	String read(int id) throws InterruptedException {
		String text = ((android.widget.TextView) next(id)).getText().toString();
		page = null;
		return text;
	}

	/** Waits until the page shown has this text in the view with this id, as a page that fills in; the page still takes keys. */
	ServiceCall shows(int id, String text) throws InterruptedException {
		String shown = null;
		// Up to 500 rounds of about 20 ms each. Unlike next(), it does not wait for the terminal
		// to be quiet, so text that is filled in while work is still pending is seen.
		for (int i = 0; i < 500; i++) {
			idle();
			View v = activity == null ? null : activity.findViewById(id);
			if (v instanceof android.widget.TextView && (shown = ((android.widget.TextView) v).getText().toString()).contains(text)) {
				page = null;
				return this;
			}
		}
		throw new AssertionError("shown: " + shown + ", not " + text);
	}

	/** The back key, on the next page. */
	ServiceCall back() throws InterruptedException {
		awaitPage();
		// onBackPressed is called on the activity itself, after awaitPage has made the current
		// page the one acted on.
		activity.onBackPressed();
		return this;
	}

	/** Waits for the next page, as a step does, which becomes the page acted on. */
	ServiceCall awaitPage() throws InterruptedException {
		next(R.id.Container);
		return this;
	}

	/** The view with this id on the next page that waits for the person and has it, as they wait for it. */
	private View next(int id) throws InterruptedException {
		// 500 rounds of idle(), so a page is awaited for at least 10 seconds before the assertion
		// fails.
		for (int i = 0; i < 500; i++) {
			idle();
			// fresh() is asked only when every looper is idle, so a page that is still being
			// filled is not acted on.
			View v = quiet() ? fresh(id) : null;
			if (v != null)
				return v;
		}
		throw new AssertionError("no page with " + id);
	}

	/** The terminal has handled each message that is due: it waits for a key, a card, the host or a timer. */
	private static boolean quiet() {
		// Checks every Robolectric looper, not only the main one, so work still queued on
		// background loopers counts as busy.
		return ShadowLooper.getAllLoopers().stream().allMatch(looper -> shadowOf(looper).isIdle());
	}

	/** The view with this id on the page shown, which becomes the page acted on, when that page waits for the person; else null. */
	private View fresh(int id) {
		Fragment shown = shown();
		if (!waits(shown) || activity.findViewById(id) == null)
			return null;
		// The page and its action are recorded here for waits() to compare on a later visit to the
		// same page.
		page = shown;
		acted = action();
		return activity.findViewById(id);
	}

	private Fragment shown() {
		return activity == null ? null : activity.getFragmentManager().findFragmentById(R.id.Container);
	}

	/**
	 * A page that waits for the person: not one that the flow leaves by itself, nor the card prompt, which waits for
	 * the card that the card list presents, and shown since the page last acted on, or that page kept by the action
	 * that refused the step or left by the transaction that has ended.
	 */
	private boolean waits(Fragment shown) {
		// While oneSecond is set, every page is hidden, so a result page on its one-second count
		// is never acted on.
		if (shown == null || shown.getView() == null || oneSecond)
			return false;
		String text = text(shown.getView());
		Object action = action();
		// After a step, if the same page is still shown and currentAction is a new object, the
		// step moved on and the old page is skipped. If it is the same action, the page refused
		// the input and is offered again. If it is null, the transaction has ended and the page
		// stays usable.
		return IntStream.of(PASSING).noneMatch(line -> text.contains(app.getStringRes(line)))
				&& !(action instanceof CardReadAction)
				&& !(shown == page && action != acted && action != null);
	}

	/** The action of the running transaction that takes the keys; null once it has ended. */
	private static Object action() {
		try {
			// currentAction is a private field of Business and is read by reflection from
			// Controller.business; a missing field fails the test.
			Field current = Business.class.getDeclaredField("currentAction");
			current.setAccessible(true);
			return Controller.business == null ? null : current.get(Controller.business);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts that a page shows, in their order. */
	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().length() == 0 ? "" : ((TextView) v).getText() + " | ";
		StringBuilder text = new StringBuilder();
		// The loop condition repeats the instanceof check, so a leaf view that is not a TextView
		// adds nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			text.append(text(((ViewGroup) v).getChildAt(i)));
		return text.toString();
	}

	JSONObject answer() throws Exception {
		// Up to 1500 rounds of idle(), at least 30 seconds, while the worker's call runs.
		for (int i = 0; i < 1500 && !answer.isDone(); i++) {
			idle();
			// the cardholder signs the page that follows an approved sale, once
			View sign = signs && quiet() ? fresh(R.id.bSign_OK) : null;
			if (sign != null)
				sign.performClick();
		}
		// answer.get() is called only once isDone is true, so it never blocks; an unfinished call
		// fails with "no answer".
		assertNotNull("no answer", answer.isDone() ? answer.get() : null);
		// the answered call sent its screens to the back: they pause, and the next call's come anew
		if (screens != null)
			screens.pause().stop();
		screens = null;
		activity = null;
		// The stored result is read again and parsed into a new JSONObject.
		return new JSONObject(answer.get());
	}

	JSONObject call(Callable<String> call) throws Exception {
		// Used for calls that need no keys from the test; answer() still signs the page that
		// follows an approved sale if one appears.
		return start(call).answer();
	}
}
