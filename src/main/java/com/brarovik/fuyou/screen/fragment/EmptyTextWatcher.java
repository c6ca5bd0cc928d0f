/*
 * TextWatcher whose three callbacks do nothing; InputFragment keeps one shared instance as
 * emptyWatcher.
 */
package com.brarovik.fuyou.screen.fragment;

import android.text.Editable;
import android.text.TextWatcher;

final class EmptyTextWatcher implements TextWatcher {
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
