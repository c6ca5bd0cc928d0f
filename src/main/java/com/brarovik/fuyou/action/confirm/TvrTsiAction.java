/*
 * Shows the TVR and TSI strings stored under config keys 18 and 17 as a two-line prompt.
 */
package com.brarovik.fuyou.action.confirm;

public class TvrTsiAction extends PromptAction {
    private static final String TAG = TvrTsiAction.class.getSimpleName();

    @Override
    public void onCreate() {
        String tvr = "TVR:" + appState.config.getString(18);
        String tsi = "TSI:" + appState.config.getString(17);
        super.showPrompt(true, TAG, tvr, tsi);
    }
}
