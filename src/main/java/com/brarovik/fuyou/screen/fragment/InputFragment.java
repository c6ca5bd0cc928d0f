package com.brarovik.fuyou.screen.fragment;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.EditText;

import com.brarovik.fuyou.R;
import com.brarovik.fuyou.api.StringContant;
import com.brarovik.fuyou.controller.Controller;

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
	private static final String defaultText = app.getStringRes(StringContant.cannot_modify);

	private EditText input;

	@Override
	protected int getLayoutId(Bundle args) {
		return R.layout.fragment_input;
	}

	/**
	 * The field starts with sDefaultValue; sPrompt and sOldValue are shown above it.
	 */
	@Override
	protected void showPage(Bundle args) {
		setText(R.id.TransType, args.getString(TAG_STR_TRANS_TYPE));
		setText(R.id.Prompt, args.getString(TAG_STR_PROMPT));
		setText(R.id.Line1, args.getString(TAG_STR_OLD_VALUE));
		text = args.getString(TAG_STR_DEFAULT_VALUE, "");
		input = (EditText) rootView.findViewById(R.id.Input);
		// the page's value, not the one a former page left in the reused fragment's saved state
		input.setSaveEnabled(false);
		input.setText(text);
		input.setSelection(text.length());
		input.setShowSoftInputOnFocus(false);
		input.setOnKeyListener(this);
		KeyboardView keyboard = (KeyboardView) rootView.findViewById(R.id.Keyboard);
		keyboard.setKeyboard(new Keyboard(host, R.xml.keyboard));
		keyboard.setOnKeyboardActionListener(this);
		listen(R.id.bOK, R.id.bCancel);
	}

	/**
	 * Enter carries the typed text as sValue.
	 */
	@Override
	protected void enter() {
		text = input.getText().toString();
		Bundle data = new Bundle();
		data.putString(TAG_STR_VALUE, text);
		Controller.notifyOutboxHandlers(UI_C_ENTER, data);
	}

	/**
	 * The on-screen keys are key codes, typed into the field as a hardware key would be.
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, primaryCode));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, primaryCode));
	}

	/**
	 * Enter sends the value; other keys edit the field and are reported as a key or a backspace.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean up = event.getAction() == KeyEvent.ACTION_UP;
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (up)
				enter();
			return true;
		}
		if (up)
			Controller.notifyOutboxHandlers(keyCode == KeyEvent.KEYCODE_DEL ? UI_C_BACKSPACE : UI_C_KEY_PRESSED, keyCode);
		return false;
	}
}
