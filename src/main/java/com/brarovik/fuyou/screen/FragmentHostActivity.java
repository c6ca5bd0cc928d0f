/*
 * Hosts the payment screens one page fragment at a time and relays between them and Controller.
 * While resumed it is an outbox handler, so the controller's C_UI_* messages reach handleMessage
 * on the main looper. There they become pages, toasts, dialogs or a move to the background.
 * showPage picks a fragment class by the message's arg1 and keeps one instance per class. It
 * passes the message's Bundle as that fragment's arguments and swaps it into R.id.Container. User
 * actions go the other way as UI_C_* notifications through Controller.notifyOutboxHandlers.
 */
package com.brarovik.fuyou.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager.OnBackStackChangedListener;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovik.fuyou.R;
import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.controller.Controller;
import com.brarovik.fuyou.controller.ControllerProtocol;
import com.brarovik.fuyou.screen.fragment.AmountFragment;
import com.brarovik.fuyou.screen.fragment.BaseFragment;
import com.brarovik.fuyou.screen.fragment.InputFragment;
import com.brarovik.fuyou.screen.fragment.KeyFragment;
import com.brarovik.fuyou.screen.fragment.PinPadFragment;
import com.brarovik.fuyou.screen.fragment.SignFragment;
import com.brarovik.fuyou.screen.fragment.TextFragment;

public class FragmentHostActivity extends Activity implements OnBackStackChangedListener, Callback, ControllerProtocol, ByteConstants {
	private static final String TAG = FragmentHostActivity.class.getSimpleName();
	protected static final PosApplication app = PosApplication.getInstance();

	private BaseFragment currentFragment = null;
	/**
	 * Index of the page on screen, -1 until the first C_UI_NEW_PAGE; C_UI_FLUSH_PAGE is ignored
	 * while it is negative.
	 */
	private int currentIndex = -1;
	private TextView titleView = null;
	private AlertDialog dialog = null;

	/**
	 * Page kinds in arg1 order: 0 InputFragment, 1 AmountFragment, 2 PinPadFragment, 3
	 * TextFragment, 4 KeyFragment, 5 SignFragment; each needs a no-argument constructor for
	 * newInstance.
	 */
	private Class<?>[] fragmentClasses = new Class<?>[] {
		InputFragment.class,
		AmountFragment.class,
		PinPadFragment.class,
		TextFragment.class,
		KeyFragment.class,
		SignFragment.class,
	};

	/**
	 * One cached fragment per kind, at the same indices as fragmentClasses; slots start null and
	 * are filled on first use.
	 */
	private BaseFragment[] fragments = new BaseFragment[fragmentClasses.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_host);
		titleView = (TextView) findViewById(R.id.Title);
	}

	/**
	 * While shown, this activity is the screens' handler (MSG_TO_UI); UI_C_RESUME lets the controller
	 * start the waiting transaction.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Controller.addOutboxHandler(getMainLooper(), this, MSG_TO_UI);
		Controller.notifyOutboxHandlers(UI_C_RESUME);
	}

	@Override
	protected void onPause() {
		Controller.removeOutboxHandler(this);
		Controller.notifyOutboxHandlers(UI_C_PAUSE);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the back key never finishes the activity by itself; the
		// controller decides what UI_C_BACK does.
		Controller.notifyOutboxHandlers(UI_C_BACK);
	}

	/**
	 * Pages replace one another without a back stack, so there is nothing to follow here.
	 */
	@Override
	public void onBackStackChanged() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.d(TAG, "handleMessage " + msg.what + " " + msg.arg1);
		// Every case reads its texts from this Bundle carried in msg.obj.
		Bundle data = (Bundle) msg.obj;
		switch (msg.what) {
		case C_UI_NEW_PAGE:
			showPage(msg.arg1, data);
			break;
		case C_UI_FLUSH_PAGE:
			// A flush shows an error, or the page again with the new data.
			if (data == null || currentIndex < 0)
				break;
			if (data.containsKey(TAG_STR_ERROR_INFO))
				Toast.makeText(this, data.getString(TAG_STR_ERROR_INFO), Toast.LENGTH_SHORT).show();
			else
				showPage(currentIndex, data);
			break;
		case C_UI_TOAST:
			Toast.makeText(this, data.getString(TAG_STR_MESSAGE), Toast.LENGTH_SHORT).show();
			break;
		case C_UI_DIALOG:
			// One listener serves both buttons: OK sends UI_C_DIALOG_EXIT with arg 1, any other
			// button with 0.
			DialogInterface.OnClickListener exit = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					Controller.notifyOutboxHandlers(UI_C_DIALOG_EXIT, which == DialogInterface.BUTTON_POSITIVE ? 1 : 0);
				}
			};
			dialog = new AlertDialog.Builder(this).setTitle(data.getString(TAG_STR_TITLE))
					.setMessage(data.getString(TAG_STR_MESSAGE))
					.setPositiveButton(android.R.string.ok, exit)
					.setNegativeButton(android.R.string.cancel, exit).show();
			break;
		case C_UI_TO_BACK:
			// true moves the whole task back even when this activity is not its root.
			moveTaskToBack(true);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Shows the page of the given kind (the index into fragmentClasses, as C_UI_NEW_PAGE's arg1 gives it)
	 * with its bundle. A kind's fragment is kept for its next page, unless it is the one shown,
	 * which a new instance replaces.
	 */
	private void showPage(int index, Bundle args) {
		try {
			// Example: pages 0, 3, 0 reuse the cached InputFragment the second time, while a flush
			// of page 0 builds a new InputFragment because that one is on screen.
			if (fragments[index] == null || fragments[index] == currentFragment)
				fragments[index] = (BaseFragment) fragmentClasses[index].newInstance();
		} catch (Exception e) {
			// A reflection failure, such as no accessible no-argument constructor, is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
		currentFragment = fragments[index];
		currentIndex = index;
		titleView.setText(args.getString(TAG_STR_TITLE));
		// Arguments are set before the commit because onCreateView reads them through
		// getArguments.
		currentFragment.setArguments(args);
		// commitAllowingStateLoss lets a page change that arrives after the activity saved its
		// state go through instead of throwing IllegalStateException; such a change can be lost if
		// the activity is restored.
		getFragmentManager().beginTransaction().replace(R.id.Container, currentFragment).commitAllowingStateLoss();
	}
}
