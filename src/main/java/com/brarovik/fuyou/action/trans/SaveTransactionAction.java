/*
 * Offers the signature page after an approved sale when signature capture is on, and skips itself
 * otherwise. Confirming the page sets the upload sign flag to 0, writes the signature through
 * transDao, and also updates a stored record. Back and cancel return 4; a timeout returns 3, the
 * same as confirming.
 */
package com.brarovik.fuyou.action.trans;

import android.os.Bundle;

import com.brarovik.fuyou.action.Action;
import com.brarovik.fuyou.screen.fragment.FragmentArgs;

public class SaveTransactionAction extends Action {
    private static final String TAG = SaveTransactionAction.class.getSimpleName();

    @Override
    public void onCreate() {
        // Requires switcher 52, a needed signature, transaction type 1, and an upload sign flag
        // other than 1.
        if (appState.config.isSwitcherSet(52) && appState.needsSignature()
                && appState.currentTrans.getType() != 35 && appState.currentTrans.getType() == 1
                && appState.currentTrans.getUploadSignFlag() != 1) {
            // Only a sale that the host approved is signed for.
            if (appState.isResponseAccepted()) {
                // The timer started here ends in timerOccured, which returns 3 as onEnter does.
                setTimer(true);
                sendRequestToController(C_UI_NEW_PAGE, F_SIGN, -1, FragmentArgs.buildLinesArgs(TAG, getTitle(), appState.getStringRes(ec_signature)));
                return;
            }
        }
        skipAction();
    }

    @Override
    public int timerOccured() {
        return 3;
    }

    @Override
    public int onEnter(Bundle data) {
        // The page's OK has put the drawn signature on the record: it is signed and waits for upload.
        appState.currentTrans.setUploadSignFlag((byte) 0);
        appState.transDao.updateSign(appState.currentTrans);
        // updateSign always runs, but the full update runs only when the record id is zero or
        // more.
        if (appState.currentTrans.getRecordId() >= 0) {
            appState.transDao.update(appState.currentTrans);
        }
        return 3;
    }

    @Override
    public int onBack() {
        return 4;
    }

    @Override
    public int onCancel() {
        return onBack();
    }
}
