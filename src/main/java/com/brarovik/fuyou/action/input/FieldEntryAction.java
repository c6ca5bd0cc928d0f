/*
 * Prompts for the reservation number and stores the entered text unchanged on the current
 * transaction, then returns 3.
 */
package com.brarovik.fuyou.action.input;

public class FieldEntryAction extends InputAction {
    private static final String TAG = FieldEntryAction.class.getSimpleName();

    @Override
    public void onCreate() {
        super.showPrompt(true, TAG, appState.getStringRes(input_rsv_num), 6, 6, 16);
    }

    @Override
    public int onEnter(String text) {
        appState.currentTrans.setRsvNumber(text);
        return 3;
    }
}
