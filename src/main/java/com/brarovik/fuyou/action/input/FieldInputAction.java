package com.brarovik.fuyou.action.input;

public class FieldInputAction extends InputAction {
    private static final String TAG = FieldInputAction.class.getSimpleName();

    @Override
    public void onCreate() {
        super.showPrompt(true, TAG, appState.getStringRes(input_ori_reference_num), 12, 12, 112);
    }

    @Override
    public int onEnter(String text) {
        // The same text is stored both as the reference number sent in field 37 and as the
        // original's reference number.
        appState.currentTrans.setRrn(text);
        appState.currentTrans.setOldRrn(text);
        return 3;
    }
}
