package com.brarovik.fuyou.screen.fragment;

import android.text.TextWatcher;
import android.view.View.OnKeyListener;

public class InputFragment extends BaseScreenFragment implements OnKeyListener {
	private static final String TAG = InputFragment.class.getSimpleName();

  	protected String text = "";
  	/**
  	 * Both start at -1, before any position has been set.
  	 */
  	protected int startPos = -1, endPos = -1;
  	protected long lastTime = 0;

	/**
	 * One shared instance of each, kept for the whole class.
	 */
	private static final InputListener emptyListener = new NoopInputListener();
	private static final TextWatcher emptyWatcher = new EmptyTextWatcher();
	/**
	 * Static final, so the resource is read once, when the class is initialised.
	 */
	private static final String defaultText = settings.getStringRes(17);

}
