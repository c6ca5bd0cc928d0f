/*
 * Looks up the original of a follow-up transaction by its old trace, checks that the follow-up is
 * allowed, and shows the original's details. On Enter it copies those details into the fields the
 * follow-up needs. onCreate maps the current state to the original's transaction code, and may
 * switch state 10 to 15 or 16 depending on the original's type. onEnter then records that final
 * state as the transaction type.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.HexUtils;
import com.brarovik.fuyou.api.EnumTransErrCode;

public class TransStartAction extends PromptAction {
    private static final String TAG = TransStartAction.class.getSimpleName();

    private String title, cardNoText, amountText, traceNoText, authCodeText, timeText;

    @Override
    public void onCreate() {
        // States the switch does not list search with code -1; only state 10 also uses a subcode
        // (9).
        byte originTransCode = -1, originTransSubCode = -1;
        int errorCode = -1;
        switch (appState.getTransType()) {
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
        // A failed lookup ends with TransNotFound; the checks below read the transaction's fields
        // after the lookup.
        if (!appState.transDao.findTrans(appState.currentTrans.getOldTrace(), originTransCode,
                originTransSubCode, appState.currentTrans)) {
            errorCode = EnumTransErrCode.TransNotFound.getCode();
        } else if (appState.getTransType() == 10) {
            // An already adjusted original fails. Type 1 needs switcher 95 and a nonzero config
            // int 21, rejects CUP cards and moves to state 15. Type 9 moves to state 16, and other
            // types pass unchanged.
            if (appState.currentTrans.getAdjustFlag() > 0) {
                errorCode = EnumTransErrCode.TransAdjusted.getCode();
            } else if (appState.currentTrans.getType() == 1) {
                if (appState.config.isSwitcherSet(95)
                        && appState.config.getInt(21) != 0) {
                    if ("CUP".equals(appState.currentTrans.getCardOrganization())) {
                        errorCode = EnumTransErrCode.CupNoTip.getCode();
                    } else {
                        appState.setTransType(15);
                    }
                } else {
                    errorCode = EnumTransErrCode.TipNotSupport.getCode();
                }
            } else if (appState.currentTrans.getType() == 9) {
                appState.setTransType(16);
            }
        } else if (appState.getTransType() == 13) {
            if (appState.currentTrans.getAdjustFlag() > 0) {
                errorCode = EnumTransErrCode.TransAdjusted.getCode();
            }
        } else if (appState.getTransType() == 21) {
            // State 21 accepts only an original from the current batch.
            if (appState.currentTrans.getBatchNumber() != appState.getCurrentBatch().getBatchNumber()) {
                errorCode = EnumTransErrCode.TransNotFound.getCode();
            }
        }

        // The checks above are exclusive branches, so at most one error code is set.
        if (errorCode != -1) {
            error(errorCode);
        } else {
            loadDisplayFields();
            super.showPrompt(true, TAG, title, cardNoText, amountText, traceNoText,
                    authCodeText, timeText);
        }
    }

    private void loadDisplayFields() {
        // The voided suffix is added only when adjustFlag is exactly 1.
        title = appState.currentTrans.getSpec().chineseName;

        if (appState.currentTrans.getAdjustFlag() == 1) {
            title += appState.getStringRes(trans_voided);
        }

        if (!appState.isMasked()) {
            cardNoText = appState.getStringRes(card_number) + appState.currentTrans.getPan();
        } else {
            cardNoText = appState.getStringRes(card_number) + AmountFormatter.mask(appState.currentTrans.getPan());
        }

        amountText = appState.getStringRes(amount) + AmountFormatter.format(appState.currentTrans.getTransAmount());

        // The trace is left-padded to six characters.
        traceNoText = appState.getStringRes(trace_number) + HexUtils.padLeft(Integer.toString(appState.currentTrans.getTrace()), 6);
        authCodeText = appState.getStringRes(auth_number) + appState.currentTrans.getAuthorizationCode();
        timeText = appState.formatTransDate(appState.getStringRes(time));
    }

    @Override
    public int onEnter(Bundle result) {
        // getTransType here may already be 15 or 16, as set in onCreate.
        appState.currentTrans.setType(appState.getTransType());
        appState.currentTrans.setOriginalAmount(appState.currentTrans.getTransAmount());
        appState.currentTrans.setOriginalCardNo(appState.currentTrans.getPan());
        appState.currentTrans.setImage(null);
        appState.currentTrans.setRrn("");
        appState.currentTrans.setUploadSignFlag((byte) -1);
        // The old batch, trace and date are overwritten with the original's values. The one
        // exception is state 16 with oldBatch 0, which keeps all three as they are.
        if (!(appState.getTransType() == 16 && appState.currentTrans.getOldBatch() == 0)) {
            appState.currentTrans.setOldBatch(appState.getCurrentBatch().getBatchNumber());
            appState.currentTrans.setOldTrace(appState.currentTrans.getTrace());
            appState.currentTrans.setOldTransDate(appState.currentTrans.getTransDate());
        }
        appState.currentTrans.setPosEntryMode((byte) 1);
        appState.currentTrans.setPinMode((byte) 32);
        return 3;
    }
}
