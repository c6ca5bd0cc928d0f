package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.HexUtils;
import com.brarovik.fuyou.api.EnumTransErrCode;

public class TransStartAction extends PromptAction {
    private static final String TAG = TransStartAction.class.getSimpleName();

    private String title, amountText, baseAmountText, traceNoText, referenceText, hintText;

    @Override
    public void onCreate() {
        byte originTransCode = -1, originTransSubCode = -1;
        int errorCode = -1;
        // Maps the state to the original transaction code to search for. Unlisted states search
        // with -1. State 10 also requires sub code 9.
        switch (appState.getState()) {
            case 8:
                originTransCode = 7;
                break;
            case 10:
                originTransCode = 1;
                originTransSubCode = 9;
                break;
            case 13:
                originTransCode = 1;
                break;
            case 18:
                originTransCode = 17;
                break;
            case 21:
                originTransCode = 20;
                break;
            case 25:
                originTransCode = 24;
                break;
            case 27:
                originTransCode = 26;
                break;
            case 32:
                originTransCode = 31;
                break;
            case 38:
                originTransCode = 37;
                break;
        }
        if (!appState.transDao.find(appState.currentTrans.getSearchKey(), originTransCode,
                originTransSubCode, appState.currentTrans)) {
            errorCode = EnumTransErrCode.TransNotFound.getCode();
        } else if (appState.getState() == 10) {
            if (appState.currentTrans.getAdjustCount() > 0) {
                errorCode = EnumTransErrCode.TransAdjusted.getCode();
            } else if (appState.currentTrans.getTransCode() == 1) {
                if (appState.config.isSwitcherSet(95)
                        && appState.config.getInt(21) != 0) {
                    if ("CUP".equals(appState.currentTrans.getCardBrand())) {
                        errorCode = EnumTransErrCode.CupNoTip.getCode();
                    } else {
                        appState.setTransType(15);
                    }
                } else {
                    errorCode = EnumTransErrCode.TipNotSupport.getCode();
                }
            } else if (appState.currentTrans.getTransCode() == 9) {
                appState.setTransType(16);
            }
        } else if (appState.getState() == 13) {
            if (appState.currentTrans.getAdjustCount() > 0) {
                errorCode = EnumTransErrCode.TransAdjusted.getCode();
            }
        } else if (appState.getState() == 21) {
            // State 21 accepts only transactions from the current batch.
            if (appState.currentTrans.getBatchId() != appState.getCurrentBatch().getBatchNumber()) {
                errorCode = EnumTransErrCode.TransNotFound.getCode();
            }
        }

        if (errorCode != -1) {
            error(errorCode);
        } else {
            loadDisplayFields();
            super.showPrompt(true, TAG, title, amountText, baseAmountText, traceNoText,
                    referenceText, hintText);
        }
    }

    private void loadDisplayFields() {
        title = appState.currentTrans.getTransName();

        if (appState.currentTrans.getAdjustFlag() == 1) {
            title += appState.getStringRes(347);
        }

        // The card number is shown in full only when masking is off.
        if (!appState.isMasked()) {
            amountText = appState.getStringRes(23) + appState.currentTrans.getCardNo();
        } else {
            amountText = appState.getStringRes(23) + AmountFormatter.mask(appState.currentTrans.getCardNo());
        }

        baseAmountText = appState.getStringRes(4) + AmountFormatter.format(appState.currentTrans.getAmount());

        // The trace number is left-padded to six characters.
        traceNoText = appState.getStringRes(265) + HexUtils.padLeft(Integer.toString(appState.currentTrans.getTraceNo()), 6);
        referenceText = appState.getStringRes(9) + appState.currentTrans.getAuthCode();
        hintText = appState.formatTransDate(appState.getStringRes(261));
    }

    @Override
    public int onEnter(Bundle result) {
        // Records the start state and clears ICC data, PIN and signature. Operator, trace and
        // reference are refreshed except in state 16 with origin 0. Returns 3.
        appState.currentTrans.setStartState(appState.getState());
        appState.currentTrans.setAmount(appState.currentTrans.getAmount());
        appState.currentTrans.setCardNo(appState.currentTrans.getCardNo());
        appState.currentTrans.setIccData((byte[]) null);
        appState.currentTrans.setPin("");
        appState.currentTrans.setSign((byte) -1);
        if (!(appState.getState() == 16 && appState.currentTrans.getOrigin() == 0)) {
            appState.currentTrans.setOperator(appState.getCurrentBatch().getOperatorId());
            appState.currentTrans.setTraceNo(appState.currentTrans.getTraceNo());
            appState.currentTrans.setReference(appState.currentTrans.getExpiryPart());
        }
        appState.currentTrans.setFlag((byte) 1);
        appState.currentTrans.setSubCode((byte) 32);
        return 3;
    }
}
