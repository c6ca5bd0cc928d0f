package com.brarovik.fuyou.screen.fragment;

import android.view.View.OnKeyListener;

/**
 * Screen fragment that also receives key events through OnKeyListener.
 */
public class KeyFragment extends BaseScreenFragment implements OnKeyListener {
}
