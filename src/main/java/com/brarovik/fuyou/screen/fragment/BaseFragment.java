/*
 * Base for every page fragment. onCreateView records the host activity, inflates the layout that
 * getLayoutId picks from the page's arguments, and hands the inflated rootView to showPage.
 * Subclasses register their buttons with listen inside showPage. Clicks and on-screen keyboard
 * keys then become UI_C_* notifications to Controller, and subclasses override enter or onClick to
 * change what goes out.
 */
package com.brarovik.fuyou.screen.fragment;

import android.app.Fragment;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarovik.fuyou.R;
import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.controller.Controller;
import com.brarovik.fuyou.controller.ControllerProtocol;
import com.brarovik.fuyou.screen.FragmentHostActivity;

public abstract class BaseFragment extends Fragment implements OnKeyboardActionListener, OnClickListener, ControllerProtocol, ByteConstants {
	protected static final PosApplication app = PosApplication.getInstance();
	protected FragmentHostActivity host = null;
	protected View rootView = null;

	/**
	 * The layout that shows the page in args.
	 */
	protected abstract int getLayoutId(Bundle args);

	/**
	 * Fills rootView from the page's bundle.
	 */
	protected abstract void showPage(Bundle args);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the fragment to be hosted by FragmentHostActivity.
		host = (FragmentHostActivity) getActivity();
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(getLayoutId(getArguments()), container, false);
		showPage(getArguments());
		return rootView;
	}

	protected void setText(int id, String text) {
		((TextView) rootView.findViewById(id)).setText(text);
	}

	/**
	 * Works only once rootView is inflated, that is from showPage on; an id missing from the
	 * layout gives a NullPointerException.
	 */
	protected void listen(int... ids) {
		for (int id : ids)
			rootView.findViewById(id).setOnClickListener(this);
	}

	/**
	 * Enter with an empty bundle: the action reads no value from it.
	 */
	protected void enter() {
		Controller.notifyOutboxHandlers(UI_C_ENTER, new Bundle());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bOK)
			enter();
		else if (id == R.id.bClear)
			Controller.notifyOutboxHandlers(UI_C_BACKSPACE);
		else // the Cancel key: UI_C_CANCEL, which the action takes in onCancel; the back key sends UI_C_BACK
			Controller.notifyOutboxHandlers(UI_C_CANCEL);
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		// The key's primary code goes out as arg1; the keyboard callbacks below do nothing.
		Controller.notifyOutboxHandlers(UI_C_KEY_PRESSED, primaryCode);
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void onText(CharSequence text) {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}
}
