/*
 * Drives FragmentHostActivity from operator login through the menus to the sale amount. Each step
 * waits for a new fragment with a view in R.id.Container and then acts on its views or its
 * keyboard listener. PosApplication is then polled until the operator id or the amount shows,
 * since these land after the click returns.
 */
package com.brarovik.fuyou.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.brarovik.fuyou.R;
import com.brarovik.fuyou.app.PosApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FragmentHostActivityTest {
	private FragmentHostActivity activity;
	/**
	 * The page last seen; awaitPage accepts only a different fragment, so each show waits for the
	 * next screen.
	 */
	private Fragment page;

	// The controller runs on its own thread: the screens are idled until the next page shows.
	private void awaitPage() throws InterruptedException {
		// 500 rounds of 20 ms give about ten seconds before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Fragment shown = activity.getFragmentManager().findFragmentById(R.id.Container);
			if (shown != null && shown != page && shown.getView() != null) {
				page = shown;
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no new page");
	}

	private View show(int id) throws InterruptedException {
		awaitPage();
		View view = activity.findViewById(id);
		// The failure message is the id's resource name, so a missing view names itself.
		assertNotNull(activity.getResources().getResourceEntryName(id), view);
		return view;
	}

	private void enter(String text) throws InterruptedException {
		((EditText) show(R.id.Input)).setText(text);
		activity.findViewById(R.id.bOK).performClick();
	}

	@Test
	public void operatorLoginOpensMenusAndAmountReachesAction() throws Exception {
		PosApplication app = PosApplication.getInstance();
		ActivityController<FragmentHostActivity> controller = Robolectric.buildActivity(FragmentHostActivity.class).setup();
		activity = controller.get();
		// no operator yet: the login asks for the operator's number, then the password
		enter("01");
		// enter waits for a new page first, so the password goes to the page after the operator
		// number's page.
		enter("0000");
		for (int i = 0; i < 100 && !"01".equals(app.getOperatorId()); i++)
			Thread.sleep(20);
		assertEquals("01", app.getOperatorId());

		// the operator's menu follows; signed on with the host
		app.config.setSwitcher(0, true);
		show(R.id.bMain_Others).performClick();
		show(R.id.bOthers_Balance);
		// Back leaves the Others page, so the next show waits for the main menu again.
		activity.onBackPressed();
		show(R.id.bMain_Sale).performClick();

		// the amount is typed on the screen's keyboard
		show(R.id.Keyboard);
		for (int key : new int[] { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_ENTER })
			((OnKeyboardActionListener) page).onKey(key, null);
		for (int i = 0; i < 100 && app.currentTrans.getTransAmount() != 1234; i++)
			Thread.sleep(20);
		assertEquals(1234, app.currentTrans.getTransAmount());
	}
}
