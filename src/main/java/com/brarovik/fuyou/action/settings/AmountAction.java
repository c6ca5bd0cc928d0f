/*
 * Base for numeric input pages. start initialises the action through Action.onCreate with the
 * flag, then opens a new settings page. sendAmountRequest builds that page's arguments, and
 * subclasses such as OptionListAction call it directly to replace the page.
 */
package com.brarovik.fuyou.action.settings;

import com.brarovik.fuyou.action.Action;
import com.brarovik.fuyou.screen.fragment.FragmentArgs;

/**
 * 用于读取或设置整数型基本参数
 */
public class AmountAction extends Action {
    
    public void start(boolean isSetting, 
    		String tag, String prompt, String oldValue, 
    		String defaultValue, int lowerLimit, int upperLimit, int inputType) {
        super.onCreate(isSetting);
        sendAmountRequest(tag, prompt, oldValue, defaultValue, lowerLimit, upperLimit, inputType);
    }

	protected void sendAmountRequest(String tag, String prompt,
			String oldValue, String defaultValue, int lowerLimit, int upperLimit,
			int inputType) {
		// The page carries the tag, this action's current title and transaction type, then the
		// arguments in the order passed, so setTransType must happen before this call.
		sendRequestToController(C_UI_NEW_PAGE, F_SET, -1, 
        		FragmentArgs.buildInputArgs(tag, 
        				getTitle(), getTransType(), 
        				prompt, oldValue, defaultValue, lowerLimit, upperLimit, inputType));
	}
}
