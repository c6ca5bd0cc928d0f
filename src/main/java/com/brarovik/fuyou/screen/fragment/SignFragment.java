package com.brarovik.fuyou.screen.fragment;

import android.view.View.OnKeyListener;

import com.brarovik.fuyou.R;

public class SignFragment extends BaseFragment implements OnKeyListener {
	/**
	 * Ids of this screen's Cancel, Clear and OK buttons.
	 */
	private static final int[] buttonIds = new int[] {
		R.id.bSign_Cancel,
		R.id.bSign_Clear,
		R.id.bSign_OK,
	};
}
