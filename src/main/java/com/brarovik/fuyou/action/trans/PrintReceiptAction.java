package com.brarovik.fuyou.action.trans;

import com.brarovik.fuyou.action.Action;
import com.brarovik.fuyou.api.EnumTransErrCode;

public class PrintReceiptAction extends Action {
    @Override
    public void onCreate() {
        // MIN_VALUE means no print kind was chosen; only another value sends request
        // C_PRINTER_PRINT at the end.
        int printType = Integer.MIN_VALUE;
        String promptString = null;
        // An empty shift total for types 147 or 153, or an empty batch for 155, ends the
        // transaction without printing.
        if (appState.getCurrentBatch().getPendingCount() == 0
                && (appState.getTransType() == 147 || appState
                .getTransType() == 153)) {
            promptString = appState.getStringRes(error_no_trans);
        } else if (appState.getOtherBatch().getPendingCount() == 0
                && appState.getTransType() == 155) {
            promptString = appState.getStringRes(error_no_batch);
        } else {
            switch (appState.getTransType()) {
                case 147:
                case 152:
                    // Reloads the record by the entered original trace number (none: the last
                    // record) into currentTrans before printing. The copy index restarts at 0 for the
                    // first copy.
                    if (appState.transDao.findTrans(appState.currentTrans.getOldTrace(), (byte) -1,
                            (byte) -1, appState.currentTrans))
                    {
                        // Only approved records are stored: the reprint answers with their "00".
                        appState.currentTrans.setHostResponseCode(new byte[] { '0', '0' });
                        appState.receiptCopy = 0;
                        printReceipt();
                    }else {
                        error(EnumTransErrCode.TransNotFound.getCode());
                    }
                    break;
                // Types 153, 154, 155 and 206 only choose the print kind sent with request
                // C_PRINTER_PRINT below.
                case 153: {
                    printType = P_TRANS_DETAIL;
                    break;
                }
                case 154: {
                    printType = P_TOTAL_REPORT;
                    break;
                }
                case 155: {
                    printType = P_LAST_SETTLE;
                    break;
                }
                case 206:
                    printType = P_PARAM;
                    break;
                default:
                    break;
            }
        }

        if (promptString != null) {
            business.finish();
        } else if (printType != Integer.MIN_VALUE) {
            sendRequestToController(C_PRINTER_PRINT, printType);
        }
    }

    @Override
    public int dialogExit(int selection) {
        int rst = 1;
        // Only selection 1 continues printing and returns 4; any other selection returns 1.
        if (selection == 1) {
            continuePrintReceipt();
            rst = 4;
        }
        return rst;
    }

    @Override
    public int printCompleted(int state, int id) {
        int rst = 3;
        // Print the next copy while fewer than the configured number have been printed
        if (state != 0 || appState.config.getInt(6) <= (appState.receiptCopy + 1)) ;
        else {
            dialogExit(1);
            rst = 4;
        }
        return rst;
    }

    @Override
    public int onBack() {
        return 4;
    }

}
