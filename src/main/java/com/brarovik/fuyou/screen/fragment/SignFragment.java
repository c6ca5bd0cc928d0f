/*
 * Signature page. SignView records the finger strokes. OK or the Enter key renders the view into a
 * bitmap, stores it as PNG bytes on app.currentTrans, and then sends UI_C_ENTER with an empty
 * bundle through BaseFragment.enter. Clear wipes the strokes and Cancel sends UI_C_BACK. Its
 * buttons have their own ids, so it extends BaseFragment directly and replaces onClick.
 */
package com.brarovik.fuyou.screen.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;

import com.brarovik.fuyou.R;
import com.brarovik.fuyou.controller.Controller;

import java.io.ByteArrayOutputStream;

public class SignFragment extends BaseFragment implements OnKeyListener {
	private static final int[] buttonIds = new int[] {
		R.id.bSign_Cancel,
		R.id.bSign_Clear,
		R.id.bSign_OK,
	};

	private SignView signView;

	@Override
	protected int getLayoutId(Bundle args) {
		return R.layout.fragment_sign;
	}

	@Override
	protected void showPage(Bundle args) {
		setText(R.id.TransType, args.getString(TAG_STR_TRANS_TYPE));
		// A new SignView per page, so each page starts with an empty signature.
		signView = new SignView(host);
		((ViewGroup) rootView.findViewById(R.id.SignArea)).addView(signView);
		listen(buttonIds);
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(this);
	}

	/**
	 * OK stores the drawn signature as a PNG on the current record, then sends enter.
	 */
	@Override
	protected void enter() {
		Bitmap bitmap = Bitmap.createBitmap(signView.getWidth(), signView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A new ARGB_8888 bitmap is transparent and SignView paints only the strokes, so the white
		// fill gives the PNG a solid background.
		canvas.drawColor(Color.WHITE);
		signView.draw(canvas);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless; the quality value 100 does not change the result.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		app.currentTrans.setImage(png.toByteArray());
		super.enter();
	}

	@Override
	public void onClick(View v) {
		// Any id other than OK and Clear, here bSign_Cancel, sends UI_C_BACK rather than
		// BaseFragment's UI_C_CANCEL.
		int id = v.getId();
		if (id == R.id.bSign_OK)
			enter();
		else if (id == R.id.bSign_Clear)
			signView.clear();
		else
			Controller.notifyOutboxHandlers(UI_C_BACK);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only Enter is consumed, on both down and up, and enter runs on the up alone.
		if (keyCode != KeyEvent.KEYCODE_ENTER)
			return false;
		if (event.getAction() == KeyEvent.ACTION_UP)
			enter();
		return true;
	}

	/**
	 * Draws the strokes of the finger in black.
	 */
	private static class SignView extends View {
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		SignView(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
		}

		void clear() {
			path.reset();
			invalidate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// ACTION_DOWN opens a new sub-path so separate strokes are not joined; move, up and
			// every other action extend it.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				path.moveTo(event.getX(), event.getY());
			else
				path.lineTo(event.getX(), event.getY());
			invalidate();
			// Returning true keeps the rest of the gesture coming to this view after ACTION_DOWN.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}
	}
}
