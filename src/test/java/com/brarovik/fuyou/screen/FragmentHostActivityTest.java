package com.brarovik.fuyou.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brarovik.fuyou.R;
import com.brarovik.fuyou.api.CupApi;
import com.brarovik.fuyou.app.PosApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentHostActivityTest {
	private FragmentHostActivity activity;

	// the controller runs on its own thread: idle the screens until the view shows
	private View await(int id) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			View v = activity.findViewById(id);
			if (v != null && v.isShown())
				return v;
			Thread.sleep(20);
		}
		throw new AssertionError("not shown: " + activity.getResources().getResourceEntryName(id) + " title " + ((TextView) activity.findViewById(R.id.Title)).getText());
	}

	private void enter(String text) throws InterruptedException {
		((EditText) await(R.id.Input)).setText(text);
		activity.findViewById(R.id.bOK).performClick();
	}

	@Test
	public void operatorLoginOpensMenusAndAmountReachesAction() throws Exception {
		CupApi.getInstance().setContext(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
		activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
		enter("01");
		Thread.sleep(300);
		enter("0000");
		await(R.id.bMain_Manage).performClick();
		await(R.id.bManage_Param);
		activity.onBackPressed();
		await(R.id.bMain_Sale).performClick();
		enter("1234");
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1234, PosApplication.getInstance().currentTrans.getAmount());
	}
}
