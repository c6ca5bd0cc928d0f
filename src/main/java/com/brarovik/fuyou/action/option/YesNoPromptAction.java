package com.brarovik.fuyou.action.option;

import com.brarovik.fuyou.action.optionsettings.OptionListAction;

public abstract class YesNoPromptAction extends OptionListAction {
    /**
     * Starts the option list under the given tag with a fixed 1/0 choice line.
     */
    public void showYesNoPrompt(String tag) {
        super.start(tag, "1-是      0-否", 1);
    }
}
