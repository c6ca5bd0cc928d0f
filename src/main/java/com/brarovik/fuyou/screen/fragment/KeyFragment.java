/*
 * List page: each item of the bundle becomes a button, and a click on it or a digit key from 1 to
 * count sends UI_C_ENTER with that item's number.
 */
package com.brarovik.fuyou.screen.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.brarovik.fuyou.R;
import com.brarovik.fuyou.controller.Controller;

public class KeyFragment extends BaseScreenFragment implements OnKeyListener {
	/**
	 * Number of items shown; it bounds the digit keys in onKey.
	 */
	private int count;

	@Override
	protected int getLayoutId(Bundle args) {
		return R.layout.fragment_list;
	}

	/**
	 * One button per sListItem, numbered from 1.
	 */
	@Override
	protected void showPage(Bundle args) {
		setText(R.id.TransType, args.getString(TAG_STR_TRANS_TYPE));
		setText(R.id.Prompt, args.getString(TAG_STR_PROMPT));
		ViewGroup list = (ViewGroup) rootView.findViewById(R.id.List);
		count = args.getInt(TAG_INT_LIST_NUMBER);
		for (int i = 1; i <= count; i++) {
			Button item = new Button(host);
			item.setText(args.getString(TAG_STR_LIST_ITEM + i));
			// The number rides on the tag, which onClick uses to tell item buttons from the rest.
			item.setTag(i);
			item.setOnClickListener(this);
			list.addView(item);
		}
		listen(R.id.bCancel);
		// The root view takes focus so hardware key events reach its OnKeyListener.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(this);
	}

	/**
	 * Enter with the chosen item's number as sValue.
	 */
	private void select(int number) {
		Bundle data = new Bundle();
		data.putString(TAG_STR_VALUE, Integer.toString(number));
		Controller.notifyOutboxHandlers(UI_C_ENTER, data);
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() != null)
			select((Integer) v.getTag());
		else
			super.onClick(v);
	}

	/**
	 * A digit key chooses the item of that number.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_3 gives 3; with count 4, digits 0 and
		// 5 fall out of range and are left to other handlers.
		int number = keyCode - KeyEvent.KEYCODE_0;
		if (number < 1 || number > count)
			return false;
		// Down and up are both consumed, but only the up selects, so one press sends one enter.
		if (event.getAction() == KeyEvent.ACTION_UP)
			select(number);
		return true;
	}
}
