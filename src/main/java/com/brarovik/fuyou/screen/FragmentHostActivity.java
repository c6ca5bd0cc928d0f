package com.brarovik.fuyou.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager.OnBackStackChangedListener;
import android.os.Handler.Callback;
import android.widget.TextView;

import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.controller.ControllerProtocol;
import com.brarovik.fuyou.screen.fragment.AmountFragment;
import com.brarovik.fuyou.screen.fragment.BaseFragment;
import com.brarovik.fuyou.screen.fragment.InputFragment;
import com.brarovik.fuyou.screen.fragment.KeyFragment;
import com.brarovik.fuyou.screen.fragment.PinPadFragment;
import com.brarovik.fuyou.screen.fragment.SignFragment;
import com.brarovik.fuyou.screen.fragment.TextFragment;

/**
 * Activity that hosts the screen fragments listed in fragmentClasses.
 */
public class FragmentHostActivity extends Activity implements OnBackStackChangedListener, Callback, ControllerProtocol, ByteConstants {
	private static final String TAG = FragmentHostActivity.class.getSimpleName();
	protected static final PosApplication settings = PosApplication.getInstance();

	private BaseFragment currentFragment = null;
	/**
	 * Starts at -1, before any index into fragmentClasses has been chosen.
	 */
	private int currentIndex = -1;
	private TextView titleView = null;
	private AlertDialog dialog = null;

	private Class<?>[] fragmentClasses = new Class<?>[] {
		InputFragment.class,
		AmountFragment.class,
		PinPadFragment.class,
		TextFragment.class,
		KeyFragment.class,
		SignFragment.class,
	};

	/**
	 * One slot per entry of fragmentClasses, at the same index, so adding a class to that list
	 * also sizes this array.
	 */
	private BaseFragment[] fragments = new BaseFragment[fragmentClasses.length];
}
