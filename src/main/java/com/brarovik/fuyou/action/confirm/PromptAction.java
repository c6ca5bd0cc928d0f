package com.brarovik.fuyou.action.confirm;

import com.brarovik.fuyou.action.Action;
import com.brarovik.fuyou.screen.fragment.FragmentArgs;

/**
 * 显示确认信息的Action
 */

public class PromptAction extends Action {

    // Shows the lines page; hasTimer turns the step's timer on or off.
    public void showPrompt(boolean hasTimer, String tag, String... lines) {
        setTimer(hasTimer);
        sendPrompt(tag, lines);
    }

    /**
     * This sends request C_UI_NEW_PAGE with F_SHOW and -1 to the controller. showMessage only
     * updates the displayed data.
     */
    protected void sendPrompt(String tag, String... lines) {
        sendRequestToController(C_UI_NEW_PAGE,
                F_SHOW,
                -1,
                FragmentArgs.buildLinesArgs(tag, getTitle(), getTransType(), lines));
    }


    /**
     * No controller request; only the display data is replaced.
     */
    protected void showMessage(String tag, String... lines) {
        setUIDispData(FragmentArgs.buildLinesArgs(tag, getTitle(), getTransType(), lines));
    }
}
