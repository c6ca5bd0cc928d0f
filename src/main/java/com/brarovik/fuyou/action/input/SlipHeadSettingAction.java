/*
 * Asks for the receipt header, with 1 to 30 characters, only while switcher 64 is clear, and uses
 * config string 6 as the default. A changed value is stored there and switcher 64 is cleared. An
 * entry equal to the default never reaches checkValue.
 */
package com.brarovik.fuyou.action.input;

public class SlipHeadSettingAction extends FlaggedInputAction {
    private static final String TAG = SlipHeadSettingAction.class.getSimpleName();

    @Override
    public void onCreate() {
        if (appState.config.isSwitcherSet(64)) {
            skipAction();
        } else {
            setTransType("签购单抬头设置");
            super.sendInput(true, TAG, "请输入抬头内容:", 1, 30, 240);
        }
    }

    /**
     * 获取当前保存的签购单抬头
     *
     * @return
     */
    @Override
    protected String getDefaultValue() {
        return appState.config.getString(6);
    }

    @Override
    protected int checkValue(String value) {
        appState.config.setSwitcher(64, false);
        appState.config.setString(6, value);
        return 3;
    }
}
