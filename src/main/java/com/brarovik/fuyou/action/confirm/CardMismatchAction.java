package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;
import android.text.TextUtils;

import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.controller.Controller;
import com.brarovik.util.AmountFormatter;

/**
 * 对卡号进行核对
 */

public class CardMismatchAction extends PromptAction {
    private static final String TAG = CardMismatchAction.class.getSimpleName();

    @Override
    public void onCreate() {
        String cardname = appState.currentTrans.getMessage();
        // Skipped if already confirmed, for card types 0 and 1, or when there is no card number.
        if (appState.panConfirmed
                || appState.currentTrans.getFlag() == 1
                || appState.currentTrans.getFlag() == 0
                || TextUtils.isEmpty(cardname)) {
            skipAction();
        } else {
            String title = appState.getStringRes(22);
            // For codes 44 and 40 the title names the transfer side; the transfer-in side shows
            // the transfer-in card number instead.
            if (appState.getTransType() == 44
                    || appState.getTransType() == 40) {
                if (appState.currentTrans.isEmvEnabled()) {
                    title = "转入卡" + title;
                    cardname = appState.currentTrans.getBankHint();
                } else {
                    title = "转出卡" + title;
                }
            }
            cardname = AmountFormatter.mask(cardname);
            String prompt = appState.getStringRes(154) + "?";
            // Set before showing, so a later create of this action skips.
            appState.panConfirmed = true;
            setTimer(30);
            super.showPrompt(true, TAG, title, cardname, prompt);
        }
    }

    @Override
    public int onEnter(Bundle resp) {
        int contactlessApdu = appState.currentTrans.getCardControl();
        int action;
        // Checked first: entry mode 2 with contactless state 1 exits AIDL and returns 4 before any
        // original-card check.
        if (appState.aidlState == 2 && contactlessApdu == 1) {
            Controller.exitAidl();
            action = 4;
        } else if ((appState.getTransType() == 13
                || appState.getTransType() == 8)
                && !appState.currentTrans.getOriginalCardNo().equals(appState.currentTrans.getMessage())) {
            // 卡号与原交易卡号不一致
            appState.setErrorCode(EnumTransErrCode.OirCardNumMismatch.getCode());
            action = 5;
        } else {
            action = 3;
        }
        return action;
    }

    @Override
    public void onResume() {
        // Card processing resumes only for entry mode 2 with contactless state 2.
        int contactlessApdu = appState.currentTrans.getCardControl();
        if (appState.aidlState == 2 && contactlessApdu == 2) {
            this.business.advance();
        }
    }
}
