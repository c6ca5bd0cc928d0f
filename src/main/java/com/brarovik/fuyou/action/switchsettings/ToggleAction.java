/*
 * Exposes one configuration switch as a 0/1 input. start records the switch id and opens the page
 * with limits 0 and 1. A changed entry falls through the int and byte validators to
 * validateBoolean, which writes the switch.
 */
package com.brarovik.fuyou.action.switchsettings;

import com.brarovik.fuyou.action.amountsettings.NumericInputAction;

/**
 * 设置布尔型基本参数
 */
abstract public class ToggleAction extends NumericInputAction {
    private int switchId;
    private int state;
    private boolean loaded;

    /**
     * @param id    布尔型参数所对应的设置开关id
     * @param setting    参数设置标识
     * @param title    界面标题
     * @param prompt    界面提示
     */
    public void start(int id, String setting, String title, String prompt) {
        switchId = id;
        // Reset so that each start reads the switch again.
        loaded = false;
        super.start(true, setting, title, prompt, 0, 1);
    }

    @Override
    protected int validateBoolean(boolean value) {
        appState.config.setSwitcher(switchId, value);
        return 3;
    }

    @Override
    protected int getDefaultValue() {
        if (!loaded) {
            loaded = true;
            // Cached after the first read, so later comparisons in onEnter use this value even
            // after validateBoolean has written the switch.
            state = appState.config.isSwitcherSet(switchId) ? 1 : 0;
        }
        return state;
    }
}
