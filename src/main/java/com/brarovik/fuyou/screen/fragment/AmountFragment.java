/*
 * Amount page: behaves exactly as InputFragment, which it extends unchanged.
 */
package com.brarovik.fuyou.screen.fragment;

public class AmountFragment extends InputFragment {
}
