package com.brarovik.fuyou.action.input;

import com.brarovik.fuyou.action.Action;

/**
 * Base for the input steps; subclasses prompt in onCreate and handle the entry in onEnter.
 */
public class InputAction extends Action {

	/**
	 * Of these arguments, only show is passed on to onCreate here.
	 */
	public void showPrompt(boolean show, String actionName, String prompt, int minLength, int maxLength, int flag) {
		super.onCreate(show);
	}
}
