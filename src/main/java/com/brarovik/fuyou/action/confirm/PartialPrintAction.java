/*
 * Handles a transaction left with an unpaid amount, asking whether to accept when partial amounts
 * are allowed and skipping otherwise. The printing flag switches the keys between two phases.
 * Before printing, enter returns 3, while cancel resets receiptCopy to 0 and starts the receipt.
 * Once printCompleted offers another copy, enter or the 4-second timer continues printing, and
 * cancel calls completeTransaction. printCompleted calls completeTransaction itself when no copies
 * remain.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

/**
 * 显示Prompt及动态的Status
 */

public class PartialPrintAction extends PromptAction {
    private static final String TAG = PartialPrintAction.class.getSimpleName();

    String promptText;
    String spacerText;
    String choiceText;
    /**
     * Set only by enableRetry, while another copy is being offered, and cleared by disableRetry.
     */
    private boolean printing;

    @Override
    public void onCreate() {
        if (appState.currentTrans.getUnpaidAmount() > 0 && appState.isPartialAmountAllowed()) {
            printing = false;
            setTransType("请确认");
            promptText = "部分承兑交易";

            spacerText = " ";
            choiceText = "接受Y  取消N";
            super.showPrompt(false, TAG, promptText, spacerText, choiceText);

        } else {
            skipAction();
        }
    }

    @Override
    public int onEnter(Bundle resp) {
        // Before printing, enter returns 3. While a copy is offered, it continues printing and
        // returns 4.
        int status = 3;
        if (printing) {
            status = 4;
            this.disableRetry();
            this.continuePrintReceipt();
        }
        return status;
    }

    @Override
    public int onCancel() {
        // Cancel before any copy resets step and starts printing; printCompleted handles the
        // result.
        if (!printing) {
            this.choiceText = "正在打印， 请稍候";
            super.showMessage(TAG, promptText, spacerText, choiceText);
            appState.receiptCopy = 0;
            this.printReceipt();
        } else {
            return this.completeTransaction();
        }
        // Returns 0 after printing starts, and printCompleted reports the outcome.
        return 0;
    }

    @Override
    public int onBack() {
        return 4;
    }

    private int completeTransaction() {
        // Sets type 13 on both the app state and the transaction and clears the image. It stores
        // the current batch, trace and RRN as the old ones, with entry mode 0x01 and PIN mode
        // 0x20, and then returns 2.
        appState.setTransType(13);
        appState.currentTrans.setType(13);
        appState.currentTrans.setImage(null);
        appState.currentTrans.setOldBatch(appState.getCurrentBatch().getBatchNumber());
        appState.currentTrans.setOldTrace(appState.currentTrans.getTrace());
        appState.currentTrans.setOldRrn(appState.currentTrans.getRrn());
        appState.currentTrans.setPosEntryMode((byte) 0x01);
        appState.currentTrans.setPinMode((byte) 0x20);
        return 2;
    }

    /**
     * 打印完成后，若还有未打印的联则提示是否继续打印，否则结束此交易。
     */
    @Override
    public int printCompleted(int status, int leftTimes) {
        // Another copy is offered only while the configured count exceeds step + 1; e.g.
        // count 3 with step 1 offers one more, while step 2 completes.
        if (appState.config.getInt(6) > appState.receiptCopy + 1) {
            choiceText = "是否继续打印";
            super.showMessage(TAG, promptText, spacerText, choiceText);
            this.enableRetry(4);
        } else {
            return this.completeTransaction();
        }
        return 0;
    }

    /**
     * The retry window lasts 4 seconds, and disableRetry goes back to a 30-second timer.
     */
    private void enableRetry(int seconds) {
        this.printing = true;
        this.startTimer(seconds);
    }

    private void disableRetry() {
        this.printing = false;
        this.startTimer(30);
    }

    @Override
    public int timerOccured() {
        // While a copy is offered, a timeout acts like enter. Otherwise it only returns 4.
        if (printing) {
            disableRetry();
            continuePrintReceipt();
        }
        return 4;
    }
}
