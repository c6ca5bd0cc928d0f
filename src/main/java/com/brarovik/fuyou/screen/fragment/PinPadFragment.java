/*
 * Shows up to nine text lines of a PIN page with OK, Clear and Cancel buttons handled by
 * BaseFragment. While resumed, it registers itself for PIN pad callbacks and posts each one to the
 * main looper, where the last line is redrawn with mask characters.
 */
package com.brarovik.fuyou.screen.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.brarovik.fuyou.R;
import com.brarovik.jni.PinPadCallbackHandler;
import com.brarovik.jni.PinPadInterface;

public class PinPadFragment extends BaseScreenFragment implements PinPadCallbackHandler {
	/**
	 * Bundle keys, index for index with lineIds; both arrays must keep the same length.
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

	protected char[] maskChars = "\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf".toCharArray();
	
	private Handler handler;

	@Override
	protected int getLayoutId(Bundle args) {
		return R.layout.fragment_lines;
	}

	@Override
	protected void showPage(Bundle args) {
		for (int i = 0; i < lineIds.length; i++) {
			lineViews[i] = (TextView) rootView.findViewById(lineIds[i]);
			lineViews[i].setText(args.getString(lineNames[i]));
		}
		listen(R.id.bOK, R.id.bClear, R.id.bCancel);
	}

	/**
	 * While the screen is shown, the PIN pad reports each digit here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The handler is created before the callback is registered, so processCallback finds it
		// set.
		handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			/**
			 * 65537 from processCallback: arg1 is the number of PIN digits entered so far, shown
			 * masked on the last line.
			 */
			@Override
			public boolean handleMessage(Message msg) {
				// Takes the first arg1 characters of maskChars, so 4 digits show 4 marks; arg1
				// must not exceed maskChars.length.
				lineViews[lineViews.length - 1].setText(new String(maskChars, 0, msg.arg1));
				return true;
			}
		});
		PinPadInterface.setupCallbackHandler(this);
	}

	@Override
	public void processCallback(byte[] data) {
		// data[0] becomes arg1 and data[1] arg2; the handler carries the update onto the main
		// looper, where views may be touched.
		handler.obtainMessage(65537, data[0], data[1]).sendToTarget();
	}
}
