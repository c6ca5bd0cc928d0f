package com.brarovik.fuyou.screen.fragment;

import android.os.Bundle;
import android.view.View;

import com.brarovik.fuyou.app.MenuItem;
import com.brarovik.fuyou.app.MenuTable;
import com.brarovik.fuyou.controller.Controller;

/**
 * Shows a menu of MenuTable: its layout, with each button of its entries.
 */
public class TextFragment extends BaseFragment {
	/**
	 * Starts as an empty string, not null.
	 */
	protected String text = "";

	@Override
	protected int getLayoutId(Bundle args) {
		return args.getInt(TAG_INT_ANDROID_ID);
	}

	@Override
	protected void showPage(Bundle args) {
		int menuId = args.getInt(TAG_INT_MENU_NODE_ID);
		for (MenuItem item : MenuTable.menus) {
			if (item.parentNodeId == menuId && item.viewId != -1)
				listen(item.viewId);
		}
	}

	/**
	 * A button sends UI_C_MENU_SELECTED with the menu shown and the button's id.
	 */
	@Override
	public void onClick(View v) {
		Controller.notifyOutboxHandlers(UI_C_MENU_SELECTED, getArguments().getInt(TAG_INT_MENU_NODE_ID), v.getId());
	}
}
