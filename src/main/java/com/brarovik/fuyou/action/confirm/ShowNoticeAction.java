/*
 * Shows a continue prompt only when the current batch's settle flag is non-zero. With a flag of 0
 * it shows a toast and sets no prompt or timer. Enter returns 3.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

/**
 * 显示公告及精彩实事
 */

public class ShowNoticeAction extends PromptAction {
    private static final String TAG = ShowNoticeAction.class.getSimpleName();

    @Override
    public void onCreate() {
        if (appState.getCurrentBatch().getSettleFlag() == 0) {
            //功能无效
            showToast(appState.getStringRes(error_no_trans));
            return;
        }
        super.showPrompt(true, TAG, appState.getStringRes(continue_run));
    }

    @Override
    public int onEnter(Bundle resp) {
        return 3;
    }
}
