/*
 * Shows the transaction amount for the user to confirm, and skips when the transaction has no card
 * number. For transaction types 42 and 44 it also copies the current trace and batch into the old
 * ones. It then shows the available and requested amounts and sets an overflow flag when the
 * request exceeds the balance. That flag, set in onCreate, decides what onEnter and onCancel later
 * return.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;
import android.text.TextUtils;

import com.brarovik.util.AmountFormatter;

/**
 * 显示金额由用户确认的Action
 */

public class AmountConfirmAction extends PromptAction {
    private static final String TAG = AmountConfirmAction.class.getSimpleName();

    /**
     * Reset to false by each onCreate and set only for types 42 and 44 when the balance is below
     * the transaction amount.
     */
    private boolean amountOverflow;

    @Override
    public void onCreate() {
        if (TextUtils.isEmpty(appState.currentTrans.getPan())) {
            // 如果没有卡号，则跳过
            skipAction();
            return;
        }

        String line1;
        String line2;
        String line3;

        amountOverflow = false;
        if ((appState.getTransType() == 42 || appState.getTransType() == 44)) {

            appState.currentTrans.setType(appState.getTransType());
            appState.currentTrans.setOldTrace(appState.currentTrans.getTrace());
            appState.currentTrans.setOldBatch(appState.getCurrentBatch().getBatchNumber());

            line1 = "可充金额:" + AmountFormatter.format(appState.currentTrans.getBalanceAmount()) + "元";
            line2 = "充值金额:" + AmountFormatter.format(appState.currentTrans.getTransAmount()) + "元";
            line3 = "按确认键继续";
            // The comparison is strict, so a balance of 100 against an amount of 100 keeps the
            // continue prompt and no overflow.
            if (appState.currentTrans.getBalanceAmount() < appState.currentTrans.getTransAmount()) {
                // 如果充值大于可充，则提示
                line3 = "请按取消键调整金额";
                amountOverflow = true;
            }
        } else {
            line1 = "请确认金额:";
            line2 = AmountFormatter.format(appState.currentTrans.getTransAmount());
            line3 = "按[取消]键修改";
        }
        super.showPrompt(true, TAG, line1, line2, line3);
    }

    @Override
    public int onEnter(Bundle bundle) {
        // Enter returns 4 while the overflow flag is set and 3 otherwise.
        return this.amountOverflow ? 4 : 3;
    }

    /**
     * 此类如果以取消返回，则修改数字。
     *
     * @return
     */
    @Override
    public int onCancel() {
        // Types other than 42 and 44 return 2. Those two types return 1, or 4 after handling
        // shortcut 17 when the amount overflowed.
        int status = 2;
        if ((appState.getTransType() == 42 || appState.getTransType() == 44)) {
            status = 1;
            if (this.amountOverflow) {
                business.handleShortcut(17);
                status = 4;
            }
        }
        return status;
    }

    @Override
    public int onBack() {
        return 2;
    }
}
