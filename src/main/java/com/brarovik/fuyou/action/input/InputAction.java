package com.brarovik.fuyou.action.input;

import com.brarovik.fuyou.action.Action;
import com.brarovik.fuyou.screen.fragment.FragmentArgs;

/**
 * Base for the input steps; subclasses prompt in onCreate and handle the entry in onEnter.
 */
public class InputAction extends Action {

	/**
	 * show is passed on to onCreate, then the input page (C_UI_NEW_PAGE, kind F_INPUT) is requested.
	 */
	public void showPrompt(boolean show, String actionName, String prompt, int minLength, int maxLength, int flag) {
		super.onCreate(show);
		sendRequestToController(C_UI_NEW_PAGE, F_INPUT, -1, FragmentArgs.buildInputArgs(actionName, getTitle(), getTransType(), prompt, null, null, minLength, maxLength, flag));
	}
}
