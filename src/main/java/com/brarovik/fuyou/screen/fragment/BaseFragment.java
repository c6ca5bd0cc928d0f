package com.brarovik.fuyou.screen.fragment;

import android.app.Fragment;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.view.View;
import android.view.View.OnClickListener;

import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.controller.ControllerProtocol;
import com.brarovik.fuyou.screen.FragmentHostActivity;

/**
 * Common base for the screen fragments. host and rootView both start as null.
 */
public abstract class BaseFragment extends Fragment implements OnKeyboardActionListener, OnClickListener, ControllerProtocol, ByteConstants {
	protected static final PosApplication settings = PosApplication.getInstance();
	protected FragmentHostActivity host = null;
	protected View rootView = null;
}
