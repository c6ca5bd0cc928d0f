package com.brarovik.fuyou.screen.fragment;

public class TextFragment extends BaseFragment {
	/**
	 * Starts as an empty string, not null.
	 */
	protected String text = "";
}
