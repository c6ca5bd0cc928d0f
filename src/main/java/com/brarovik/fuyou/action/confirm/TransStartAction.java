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
        if (!appState.counters.find(appState.trans.getSearchKey(), originTransCode,
                originTransSubCode, appState.trans)) {
            errorCode = EnumTransErrCode.TransNotFound.getCode();
        } else if (appState.getState() == 10) {
            if (appState.trans.getAdjustCount() > 0) {
                errorCode = EnumTransErrCode.TransAdjusted.getCode();
            } else if (appState.trans.getTransCode() == 1) {
                if (appState.settings.isEnabled(95)
                        && appState.settings.getCount(21) != 0) {
                    if ("CUP".equals(appState.trans.getCardBrand())) {
                        errorCode = EnumTransErrCode.CupNoTip.getCode();
                    } else {
                        appState.jumpTo(15);
                    }
                } else {
                    errorCode = EnumTransErrCode.TipNotSupport.getCode();
                }
            } else if (appState.trans.getTransCode() == 9) {
                appState.jumpTo(16);
            }
        } else if (appState.getState() == 13) {
            if (appState.trans.getAdjustCount() > 0) {
                errorCode = EnumTransErrCode.TransAdjusted.getCode();
            }
        } else if (appState.getState() == 21) {
            // State 21 accepts only transactions from the current batch.
            if (appState.trans.getBatchId() != appState.batchId) {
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
        title = appState.trans.getTransName();

        if (appState.trans.getAdjustFlag() == 1) {
            title += appState.getText(347);
        }

        // The card number is shown in full only when masking is off.
        if (!appState.isMasked()) {
            amountText = appState.getText(23) + appState.trans.getCardNo();
        } else {
            amountText = appState.getText(23) + AmountFormatter.mask(appState.trans.getCardNo());
        }

        baseAmountText = appState.getText(4) + AmountFormatter.format(appState.trans.getAmount());

        // The trace number is left-padded to six characters.
        traceNoText = appState.getText(265) + HexUtils.padLeft(Integer.toString(appState.trans.getTraceNo()), 6);
        referenceText = appState.getText(9) + appState.trans.getAuthCode();
        hintText = appState.decorate(appState.getText(261));
    }

    @Override
    public int onEnter(Bundle result) {
        // Records the start state and clears ICC data, PIN and signature. Operator, trace and
        // reference are refreshed except in state 16 with origin 0. Returns 3.
        appState.trans.setStartState(appState.getState());
        appState.trans.setAmount(appState.trans.getAmount());
        appState.trans.setCardNo(appState.trans.getCardNo());
        appState.trans.setIccData((byte[]) null);
        appState.trans.setPin("");
        appState.trans.setSign((byte) -1);
        if (!(appState.getState() == 16 && appState.trans.getOrigin() == 0)) {
            appState.trans.setOperator(appState.getLogger().getOperatorId());
            appState.trans.setTraceNo(appState.trans.getTraceNo());
            appState.trans.setReference(appState.trans.getExpiryPart());
        }
        appState.trans.setFlag((byte) 1);
        appState.trans.setSubCode((byte) 32);
        return 3;
    }
}
