package com.brarovik.fuyou.action.option;

import com.brarovik.fuyou.action.optionsettings.OptionListAction;

public abstract class YesNoPromptAction extends OptionListAction {
    /**
     * Starts the option list under the given title with a fixed 1/0 choice line.
     */
    public void showYesNoPrompt(String title) {
        super.start(title, "1-是      0-否", 1);
    }
}
