/*
 * Shows the masked card number for a single confirmation. It skips when the card number was
 * already confirmed, when the entry mode is 0 or 1, or when there is no card number. For types 44
 * and 40 the title names the transfer-in or transfer-out card, and the transfer-in card number is
 * shown when the transaction is flagged as a transfer-in card. onEnter calls Controller.exitAidl
 * when aidlState is 2 and card control is 1. For types 13 and 8 it rejects a card number that
 * differs from the original transaction's. onResume advances the business flow when card control
 * is 2.
 */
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
        String cardNo = appState.currentTrans.getPan();
        if (appState.panConfirmed
                || appState.currentTrans.getPosEntryMode() == 1
                || appState.currentTrans.getPosEntryMode() == 0
                || TextUtils.isEmpty(cardNo)) {
            skipAction();
        } else {
            String title = appState.getStringRes(card_info);
            if (appState.getTransType() == 44
                    || appState.getTransType() == 40) {
                if (appState.currentTrans.isTransferInCard()) {
                    title = "转入卡" + title;
                    cardNo = appState.currentTrans.getPanIn();
                } else {
                    title = "转出卡" + title;
                }
            }
            cardNo = AmountFormatter.mask(cardNo);
            String prompt = appState.getStringRes(ok) + "?";
            // Set before the prompt is shown, so later onCreate calls skip while the flag stays
            // true.
            appState.panConfirmed = true;
            setTimer(30);
            super.showPrompt(true, TAG, title, cardNo, prompt);
        }
    }

    @Override
    public int onEnter(Bundle resp) {
        int cardControl = appState.currentTrans.getCardControl();
        int result;
        // The AIDL check runs first, so in that case the card number is not compared with the
        // original.
        if (appState.aidlState == 2 && cardControl == 1) {
            Controller.exitAidl();
            result = 4;
        } else if ((appState.getTransType() == 13
                || appState.getTransType() == 8)
                && !appState.currentTrans.getOriginalCardNo().equals(appState.currentTrans.getPan())) {
            // 卡号与原交易卡号不一致
            appState.setErrorCode(EnumTransErrCode.OirCardNumMismatch.getCode());
            result = 5;
        } else {
            result = 3;
        }
        return result;
    }

    @Override
    public void onResume() {
        int cardControl = appState.currentTrans.getCardControl();
        // The flow advances only when aidlState is 2 and card control is 2.
        if (appState.aidlState == 2 && cardControl == 2) {
            this.business.advance();
        }
    }
}
