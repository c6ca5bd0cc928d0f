package com.brarovik.fuyou.screen.fragment;

/**
 * Adds nothing to BaseFragment here. InputFragment, SelectListFragment and PinPadFragment extend it.
 */
public abstract class BaseScreenFragment extends BaseFragment {
}
