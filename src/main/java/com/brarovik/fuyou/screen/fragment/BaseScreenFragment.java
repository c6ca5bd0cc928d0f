/*
 * Adds nothing to BaseFragment; InputFragment, KeyFragment and PinPadFragment extend it.
 */
package com.brarovik.fuyou.screen.fragment;

public abstract class BaseScreenFragment extends BaseFragment {
}
