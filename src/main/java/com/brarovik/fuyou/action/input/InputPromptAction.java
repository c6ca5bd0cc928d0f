/*
 * Opens an input page on top of AmountAction and checks entries against a default value. start
 * runs the parent onCreate and then sends the input page request. Both sendInput forms take their
 * defaults from getDefaultValue, which subclasses override along with checkValue. onEnter leaves
 * an entry equal to the default unchecked and otherwise passes it to onSkip and then to
 * checkValue.
 */
package com.brarovik.fuyou.action.input;

import android.text.TextUtils;

import com.brarovik.fuyou.action.settings.AmountAction;
import com.brarovik.fuyou.screen.fragment.FragmentArgs;

/**
 * 带默认值的输入Action.
 */
public class InputPromptAction extends AmountAction {

    public void sendInput(boolean auto, String type, String prompt, int minLength, int maxLength, int flag) {
        String defaultValue = getDefaultValue();
        // The same default is used both as the shown value and as the real input value.
        start(auto, type, prompt, defaultValue, defaultValue, minLength, maxLength, flag);
    }

    public void sendInput(boolean auto, String type, String prompt, String defaultValue, int minLength, int maxLength, int flag) {
        // Shows the caller's default while the real input value comes from getDefaultValue.
        start(auto, type, prompt, defaultValue, getDefaultValue(), minLength, maxLength, flag);
    }

    @Override
    public void start(boolean auto, String type, String prompt, String defaultVal, String realInputVal, int minLength, int maxLength, int flag) {
        super.onCreate(auto);
        sendAmountRequest(type, prompt, defaultVal, realInputVal, minLength, maxLength, flag);
    }

    @Override
    protected void sendAmountRequest(String type, String prompt, String defaultVal, String realInputVal, int minLength, int maxLength, int flag) {
        // An empty or null shown default falls back to the real value, so "" with "ABC" shows
        // "ABC".
        if (TextUtils.isEmpty(defaultVal)) {
            defaultVal = realInputVal;
        }

        sendRequestToController(C_UI_NEW_PAGE, F_SET, -1, FragmentArgs.buildInputArgs(type, getTitle(), getTransType(), prompt, defaultVal, realInputVal, minLength, maxLength, flag));
    }

    /**
     * 返回此输入框的默认值
     *
     * @return
     */
    protected String getDefaultValue() {
        return "";
    }

    protected int checkValue(String value) {
        // Without an override, any entry that is not the default and that onSkip does not settle
        // returns INVALID_RET.
        return INVALID_RET;
    }

    /**
     * A value equal to the default skips onSkip and checkValue and returns INVALID_RET; checkValue
     * runs only if onSkip also returns INVALID_RET.
     */
    @Override
    public int onEnter(String value) {
        String defaultValue = getDefaultValue();
        int status = INVALID_RET;
        // 输入值与默认值相同时不做检查
        if (!value.equals(defaultValue) && INVALID_RET == (status = onSkip(value))) {
            status = this.checkValue(value);
        }
        return status;
    }
}
