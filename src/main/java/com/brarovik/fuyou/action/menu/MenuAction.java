package com.brarovik.fuyou.action.menu;

import android.os.Bundle;

import com.brarovik.fuyou.action.Action;
import com.brarovik.fuyou.screen.fragment.FragmentArgs;

/**
 * Base for actions that let the user pick one entry of a list.
 * 
 */
public class MenuAction extends Action {
	/**
	 * Creates a ListView Menu for choosing. Override sendMenu method to
	 * provide a customized menu.
	 * 
	 * @param tag
	 *            indicate which menu is being displayed
	 * @param prompt
	 *            text shown above the list
	 * @param defaultItem
	 *            preselected entry
	 * @param listItems
	 *            entries of the list
	 */
	public void showMenu(String tag, String prompt, String defaultItem,
			String... listItems) {
		// The base onCreate(true) runs before the list request is sent to the controller.
		super.onCreate(true);
		sendMenu(tag, prompt, defaultItem, listItems);
	}

	protected void sendMenu(String tag, String prompt, String defaultItem,
			String[] list) {
		sendRequestToController(
				C_UI_NEW_PAGE,
				F_SELECT_LIST,
				-1,
				FragmentArgs.buildListArgs(tag, getTitle(), getTransType(), prompt,
						defaultItem, list));
	}

	@Override
	public int onEnter(Bundle data) {
		// Bundle results are turned into a number and passed to the int overload, which subclasses
		// override.
		return onEnter(getSelection(data));
	}

	/**
	 * Reads the selected index, starting from 1, from the "sValue" entry.
	 * 
	 * @param data
	 *            result of the list screen
	 * @return the selection, or -Integer.MAX_VALUE if it is not a number
	 */
	public int getSelection(Bundle data) {
		// This value lies outside the 1-to-count range the subclasses check, so a missing or
		// non-numeric "sValue" is rejected. Integer.parseInt throws on null, and that is caught
		// here.
		int rst = -Integer.MAX_VALUE;
		String selection = data.getString("sValue");
		try {
			rst = Integer.parseInt(selection);
		} catch (Exception ignored) {
		}
		return rst;
	}
}
