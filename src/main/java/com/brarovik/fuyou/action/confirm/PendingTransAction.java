/*
 * Shows a remove-card prompt when pendingCode is set and aidlState is 0, and otherwise advances
 * the business flow at once. Cancelling or going back resets pendingCode to -1.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

public class PendingTransAction extends PromptAction {
    private static final String TAG = PendingTransAction.class.getSimpleName();

    @Override
    public void onCreate() {
        if (appState.pendingCode != -1
                && appState.aidlState == 0) {
            setTransType(appState.getStringRes(please_remove_ic_card));
            super.showPrompt(false, TAG);
        } else {
            business.advance();
        }
    }

    @Override
    public int onEnter(Bundle result) {
        return 4;
    }

    @Override
    public int cardRemoved() {
        return 1;
    }

    @Override
    public int onCancel() {
        appState.pendingCode = -1;
        return 1;
    }

    @Override
    public int onBack() {
        return onCancel();
    }
}
