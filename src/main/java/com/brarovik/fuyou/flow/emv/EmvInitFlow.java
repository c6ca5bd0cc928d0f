/*
 * Business flow that steps through actionCodes one position at a time. For certain entry modes it
 * jumps straight to the next 2810 step, and it resets the EMV kernel whenever the flow finishes.
 */
package com.brarovik.fuyou.flow.emv;

import com.brarovik.fuyou.business.Business;
import com.brarovik.jni.EMVKernelInterface;

public class EmvInitFlow extends Business {

    @Override
    public void advance() {
        if (stepIndex == 0) {
            // When the current code is 12, 3370 or 3350 and the entry mode is 5, -104 or 7, the
            // flow jumps to the position findNextIndex gives for 2810. Only a positive position is
            // used; otherwise control falls through to the next position.
            if ((actionCodes[actionPos] == 12
                    || actionCodes[actionPos] == 3370
                    || actionCodes[actionPos] == 3350) &&
                    (app.currentTrans.getPosEntryMode() == 5 || app.currentTrans.getPosEntryMode() == -104 || app.currentTrans.getPosEntryMode() == 7)) {
                int position = findNextIndex(2810, false);
                if (position > 0) {
                    actionPos = position;
                    doAction(actionPos);
                    return;
                }
            }

            tryRunAction(++actionPos, 2, 32768);
        } else if (stepIndex == 1 || stepIndex == 2) {
            // In steps 1 and 2, every advance runs code 2810 directly, whatever actionPos holds.
            runDirectAction(2810, false);
        }
    }

    @Override
    public void finish() {
        // The EMV kernel's transaction state is reset before the base finish runs.
        EMVKernelInterface.emv_trans_initialize();
        super.finish();
    }

}
