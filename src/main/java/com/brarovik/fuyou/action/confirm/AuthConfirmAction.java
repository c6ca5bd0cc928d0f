/*
 * Asks about printing detail only when switcher 44 is set, and otherwise skips. Enter stores
 * confirmed as true, while cancel and timer expiry store false. All three return 3, so the answer
 * is carried only by the transaction's confirmed flag.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

public class AuthConfirmAction extends PromptAction {
    private static final String TAG = AuthConfirmAction.class.getSimpleName();

    @Override
    public void onCreate() {
        if (!appState.config.isSwitcherSet(44)) {
            skipAction();
        } else {
            String line1 = appState.getStringRes(confirm_print_detail);
            super.showPrompt(true, TAG, line1);
        }
    }

    @Override
    public int onEnter(Bundle resp) {
        appState.currentTrans.setConfirmed(true);
        return 3;
    }

    @Override
    public int onCancel() {
        appState.currentTrans.setConfirmed(false);
        return 3;
    }

    @Override
    public int timerOccured() {
        appState.currentTrans.setConfirmed(false);
        return 3;
    }

    /**
     * 直接退出
     * @return
     */
    @Override
    public int onBack() {
        return 4;
    }
}
