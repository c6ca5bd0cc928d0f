/*
 * Puts a pending parameter change behind the parameter password. The prompt appears only while
 * appState.pendingParamSet is true; otherwise the action is skipped. When the entry equals config
 * string 23, the pending key and value are written according to pendingParamType.
 */
package com.brarovik.fuyou.action.input;

public class ParamPasswordAction extends InputAction {
    private String pendingValue = "";

    @Override
    public void onCreate() {
        if (appState.pendingParamSet)
            super.showPrompt(true, "InputParamPassword", "请输入参数密码:", 6,
                    6, 2064);
        else
            skipAction();
    }

    @Override
    public int onEnter(String value) {
        int result = 19;

        // Apply the pending parameter change only when the stored parameter password matches
        if (appState.config.getString(23).equals(value)) {
            // Switcher and flag values become true only for the exact text "1"; "true" or "01"
            // sets false. Any type other than 0 to 3 writes nothing and still returns 19.
            if (appState.pendingParamType == 1)
                appState.config.setSwitcher(appState.pendingParamKey, appState.pendingParamValue.equals("1"));
            else if (appState.pendingParamType == 0)
                appState.config.setFlag(appState.pendingParamKey, appState.pendingParamValue.equals("1"));
            else if (appState.pendingParamType == 2)
                appState.config.setInt(appState.pendingParamKey, Integer.parseInt(appState.pendingParamValue));
            else if (appState.pendingParamType == 3)
                appState.config.setString(appState.pendingParamKey, appState.pendingParamValue);
        } else {
            result = 0;
            setUIDispData(appState.getStringRes(wrong_passwd));
        }

        return result;
    }
}
