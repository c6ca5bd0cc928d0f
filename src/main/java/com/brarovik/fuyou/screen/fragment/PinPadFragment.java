package com.brarovik.fuyou.screen.fragment;

import android.os.Handler;
import android.widget.TextView;

import com.brarovik.fuyou.R;
import com.brarovik.jni.PinPadCallbackHandler;

public class PinPadFragment extends BaseScreenFragment implements PinPadCallbackHandler {
	/**
	 * Nine entries in the same order as lineIds. Keep both arrays in step when adding or removing
	 * a line.
	 */
	private final String[] lineNames = new String[] {
			"sTransType",
			"sLine1",
			"sLine2",
			"sLine3",
			"sLine4",
			"sLine5",
			"sLine6",
			"sLine7",
			"sLine8"
	};

	private final int[] lineIds = new int[] {
			R.id.TransType,
			R.id.Line1,
			R.id.Line2,
			R.id.Line3,
			R.id.Line4,
			R.id.Line5,
			R.id.Line6,
			R.id.Line7,
			R.id.Line8
	};

	private final TextView[] lineViews = new TextView[lineIds.length];

	/**
	 * Sixteen masking characters.
	 */
	protected char[] maskChars = "\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf".toCharArray();
	
	private Handler handler;

	@Override
	public void processCallback(byte[] data) {
		// Only data[0] and data[1] are read, so data needs at least two bytes. The bytes are
		// sign-extended into arg1 and arg2 (-128..127). handler must be set before any callback
		// arrives.
		handler.obtainMessage(65537, data[0], data[1]).sendToTarget();
	}
}
