/*
 * Shows the outcome of the current transaction and drives what follows it. That covers balance
 * display on the screen or pin pad, settlement logging and printing, receipt printing with extra
 * copies, and the detail-list prints after settlement. showResult builds four text lines and sets
 * four flags: receiptPending, awaitingConfirm, printPending and finished. The callbacks for card
 * close, Enter, cancel, back, print completion and timer read those flags to choose the next step.
 * Each print job started here reports back through printCompleted, which may start the next one.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;
import android.text.TextUtils;

import com.brarovik.fuyou.business.ActionRouter;
import com.brarovik.fuyou.currency.Currency;
import com.brarovik.fuyou.currency.CurrencyTable;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.ByteCodec;
import com.brarovik.util.HexUtils;
import com.brarovik.fuyou.service.EMVFunction;
import com.brarovik.jni.PinPadInterface;
import com.brarovik.fuyou.service.LEDControl;

public class TransResultAction extends PromptAction {
    private static final String TAG = TransResultAction.class.getSimpleName();

    private String firstLine, secondLine, thirdLine, fourthLine;

    private boolean receiptPending;
    private boolean awaitingConfirm;
    private boolean printPending;
    private boolean finished;

    @Override
    public void onCreate() {
        int state = appState.getTransType();

        // State 11 is skipped whenever aidlState is nonzero; every other state shows a result.
        if (state == 11 && appState.aidlState != 0) {
            skipAction();
        } else {
            showResult(state);
            super.showPrompt(true, TAG, firstLine, secondLine, thirdLine, fourthLine);
        }
    }

    /**
     * Every flag and line is reset first, because each result decides all of them afresh.
     */
    private void showResult(int currentState) {
        finished = false;
        receiptPending = false;
        awaitingConfirm = false;
        printPending = false;
        thirdLine = firstLine = secondLine = fourthLine = "";

        // transType holds the card read mode and transStatus the POS entry mode. For a reversal,
        // transStatus is replaced by the reversal reason, and the checks below compare against
        // these values.
        byte transType = appState.currentTrans.getCardReadMode();
        byte[] responseCode = appState.currentTrans.getHostResponseCode();
        byte transStatus = appState.currentTrans.getPosEntryMode();

        if (appState.currentTrans.isReversal())
            transStatus = appState.currentTrans.getReversalReason();

        // No remove-card line is shown for state 59. Status -104 or 7 asks for any card to be
        // removed; status 5 asks for the IC card, and only while pendingCode is set.
        if (appState.getTransType() != 59) {
            if (transStatus == -104 || transStatus == 7) {
                fourthLine = appState.getStringRes(please_remove_card);
            } else if (transStatus == 5 && appState.pendingCode != -1) {
                fourthLine = appState.getStringRes(please_remove_ic_card);
            }
        }

        // 缺少响应码时手动生成 00 或 FD 响应码
        if (responseCode == null) {
            // With no host response code, FD is made when the type's route includes code 13, the
            // type is not 1 and the state is not 59; otherwise 00 is made. It is stored back so
            // later reads of the transaction see the same code.
            int[] transCodes = ActionRouter.getCodes(appState.currentTrans.getType());
            boolean cancelFlag = false;

            for (int i = 0; i < transCodes.length; i++) {
                if (transCodes[i] == 13) {
                    cancelFlag = true;
                    break;
                }
            }

            if (cancelFlag && appState.currentTrans.getType() != 1
                    && appState.getTransType() != 59) {
                responseCode = new byte[] { 'F', 'D' };
            } else {
                responseCode = new byte[] { '0', '0' };
            }

            appState.currentTrans.setHostResponseCode(responseCode);
        }

        // respCode is the two response characters, used below to look up a description.
        String respCode = new String(responseCode);

        // 显示电子现金余额
        if (appState.currentTrans.getEcBalance() >= 0) {
            // A balance of zero or more is always sent to the pin pad, but reaches the screen only
            // when builtinPinpad.
            String ecBalance = AmountFormatter.format(appState.currentTrans.getEcBalance());
            secondLine = appState.builtinPinpad ? "EC BALANCE:" + ecBalance : "";
            showOnPinPad("EC BALANCE", "RMB " + ecBalance);
        }

        if (appState.isResponseAccepted()) {
            // Only on a first attempt (retryCount 0) does success clear config int 4 and
            // errorCount.
            if (appState.retryCount == 0) {
                appState.config.setInt(4, 0);
                appState.errorCount = 0;
            }

            // The branch follows the state passed in, which onCreate read from getTransType.
            switch (currentState) {
            case 201:
            case 202:
            case 210:
            case 212:
                firstLine = appState.getStringRes(change_passwd_success);
                break;
            case 139:
                setTimer(5);
                firstLine = appState.getStringRes(query_success);
                secondLine = appState.getStringRes(please_check_the_pinpad);
                String ecBalance = "";
                String ecBalance2 = "";
                byte[] cardBalance = new byte[6];
                byte[] cardBalance2 = null;
                byte[] cardBalanceCurrency = null;
                byte[] cardBalance2Currency = null;
                // 9F79 is always read into six bytes. 9F51, DF71 and DF79 are read only when
                // emv_is_tag_present finds them, so their arrays otherwise stay null.
                EMVFunction.emv_get_tag_data(0x9F79, cardBalance, cardBalance.length);
                int tagIndex = EMVFunction.emv_is_tag_present(0x9F51);
                if (tagIndex >= 0) {
                    cardBalanceCurrency = new byte[2];
                    EMVFunction.emv_get_tag_data(0x9F51, cardBalanceCurrency, cardBalanceCurrency.length);
                }
                tagIndex = EMVFunction.emv_is_tag_present(0xDF71);
                if (tagIndex >= 0) {
                    cardBalance2Currency = new byte[2];
                    EMVFunction.emv_get_tag_data(0xDF71, cardBalance2Currency, cardBalance2Currency.length);
                }

                tagIndex = EMVFunction.emv_is_tag_present(0xDF79);
                if (tagIndex >= 0) {
                    cardBalance2 = new byte[6];
                    EMVFunction.emv_get_tag_data(0xDF79, cardBalance2, cardBalance2.length);
                }

                ecBalance = AmountFormatter.format(AmountFormatter.toLong(cardBalance));
                // With no DF79 second balance, the two strings become the label EC BALANCE and
                // "RMB " plus the first amount.
                if (cardBalance2 == null) {
                    ecBalance2 = "RMB " + ecBalance;
                    if (appState.builtinPinpad) {
                        ecBalance = "EC BALANCE";
                    } else {
                        ecBalance = "EC BALANCE";
                    }
                } else {
                    // Without a 9F51 tag or a known currency, the first amount goes without a code.
                    Currency currency1 = cardBalanceCurrency == null ? null : CurrencyTable.findByNumericCode(AmountFormatter.bcdToInt(cardBalanceCurrency));
                    if (currency1 != null) {
                        ecBalance = currency1.alphaCode + ecBalance;
                    }
                    Currency currency2 = cardBalance2Currency == null ? null : CurrencyTable.findByNumericCode(AmountFormatter.bcdToInt(cardBalance2Currency));
                    // If DF71 is absent or maps to no known currency, the second balance line stays empty.
                    if (currency2 != null) {
                        ecBalance2 = currency2.alphaCode + AmountFormatter.format(AmountFormatter.toLong(cardBalance2));
                    }
                }
                // Both balances go to the screen when builtinPinpad, otherwise only to the pin pad.
                if (appState.builtinPinpad) {
                    thirdLine = ecBalance + "\n" + ecBalance2;
                } else {
                    showOnPinPad(ecBalance, ecBalance2);
                }
                break;
            case 59:
                // finished is set, so back returns 4 while the settlement prints.
                this.finished = true;
                // If any date or time part is empty, all three are rebuilt from the refreshed
                // calendar. Month, day, hour, minute and second are each padded to two characters,
                // so the date has four characters and the time six.
                if (HexUtils.anyEmpty(appState.currentTrans.getTransYear(), appState.currentTrans.getTransDate(), appState.currentTrans.getTransTime())) {
                    appState.refreshCalendar();
                    appState.currentTrans.setTransYear(Integer.toString(appState.year));
                    appState.currentTrans.setTransDate(HexUtils.padLeft(Integer.toString(appState.month), 2) + HexUtils.padLeft(Integer.toString(appState.day), 2));
                    appState.currentTrans.setTransTime(HexUtils.padLeft(Integer.toString(appState.hour), 2) + HexUtils.padLeft(Integer.toString(appState.minute), 2) + HexUtils.padLeft(Integer.toString(appState.second), 2));
                }
                // An empty operator number defaults to "01" before it is logged.
                if (TextUtils.isEmpty(appState.currentTrans.getOperatorNo()))
                    appState.currentTrans.setOperatorNo("01");

                // The settlement record is keyed by year plus date and time, together with config
                // values 7, 1 and 2 and the operator number.
                appState.getCurrentBatch().saveSettlementInfo(appState.currentTrans.getTransYear() + appState.currentTrans.getTransDate(),
                        appState.currentTrans.getTransTime(),
                        appState.config.getByte(7),
                        appState.config.getString(1),
                        appState.config.getString(2),
                        appState.currentTrans.getOperatorNo());
                firstLine = appState.getStringRes(printint_batch_info);
                secondLine = "";
                thirdLine = appState.getStringRes(please_wait);
                // The result of this print comes back in printCompleted, which for state 59 picks
                // the next detail print.
                sendRequestToController(C_PRINTER_PRINT, P_CURRENT_SETTLE);

                break;

            case 0:
            case 22:
            case 54:
                // These states show the host balance. The screen line is filled only when
                // builtinPinpad; the pin pad always gets it.
                setTimer(5);
                firstLine = appState.getStringRes(query_success);
                secondLine = appState.getStringRes(please_check_the_pinpad);
                String s = AmountFormatter.format(appState.currentTrans.getBalanceAmount());

                thirdLine = appState.builtinPinpad ? s : "";
                showOnPinPad("BALANCE", s);
                break;

            case -1:
                break;

            default:
                // An unknown response code leaves firstLine empty.
                com.brarovik.fuyou.iso8583.ResponseCode code = com.brarovik.fuyou.iso8583.ResponseCodes.findByCode(respCode);
                if(null != code){
                    firstLine = respCode+" "+ code.getDescription();
                }

                // With no card to remove, the receipt prints at once when flag 4 is clear and
                // noPrintReceipt and aidlState 2 are not both true. Otherwise aidlState 2 advances
                // the flow and returns early, and any other case sets only a one-second timer.
                if (transStatus != -104 && transStatus != 7) {
                    if (!appState.isFlagSet(4) && (!appState.noPrintReceipt || appState.aidlState != 2)) {
                        finished = true;
                        thirdLine = appState.getStringRes(printing);
                        appState.receiptCopy = 0;
                        printReceipt();
                    } else {
                        if (appState.aidlState == 2) {
                            business.advance();
                            return;
                        }
                        setTimer(1);
                    }
                } else {
                    // With a card to remove, the contactless reader is closed first.
                    // receiptPending then holds the receipt until closeContactlessCardCompleted
                    // runs.
                    closeContactlessCard(false);
                    appState.led.turnOnGBY(1500);
                    finished = true;
                    if (!appState.isFlagSet(4) && (!appState.noPrintReceipt || appState.aidlState != 2)) {
                        receiptPending = true;
                    }
                }
                break;
            }
        } else {
            beepError();
            appState.led.turnOnOnly(LEDControl.LIGHT_RED);

            // A failed type 11 transaction clears switcher 0.
            if (appState.currentTrans.getType() == 11) {
                appState.config.setSwitcher(0, false);
            }

            // The && skips the increment unless retryCount is 0. Once errorCount passes config
            // byte 11, both errorCount and config int 4 are reset; with a limit of 3, the fourth
            // counted failure resets them.
            if (appState.retryCount == 0 && ++appState.errorCount > appState.config.getByte(11)) {
                appState.config.setInt(4, 0);
                appState.errorCount = 0;
            }

            // && binds tighter than ||, so the denied text is shown for response code 0, or for
            // code 2 with read mode 3. Every other case is shown as a failure.
            if (appState.currentTrans.getResponseCode() == 2 && transType == 3 || appState.currentTrans.getResponseCode() == 0) {
                firstLine = appState.getStringRes(error_trans_denied);
            } else {
                firstLine = appState.getStringRes(error_trans_failed);

                // pinResult 1 adds a contact-issuer line. Otherwise a known code goes on line two,
                // and an unknown code is moved into line one.
                if (appState.currentTrans.getPinResult() == 1) {
                    secondLine = appState.getStringRes(please_contact_issuer);
                } else {
                    com.brarovik.fuyou.iso8583.ResponseCode code = com.brarovik.fuyou.iso8583.ResponseCodes.findByCode(respCode);

                    if(null != code){
                        secondLine = respCode + " " + code.getDescription();
                    }else{
                        firstLine = respCode +" "+ appState.getStringRes(error_trans_failed);
                    }
                }
            }
        }
    }
    /**
     * Runs once the contactless reader is closed. It clears the remove-card line and prints a
     * deferred receipt. With no receipt waiting, it clears finished and, for aidlState 2, returns
     * 3 without redrawing.
     */
    @Override
    public int closeContactlessCardCompleted() {
        fourthLine = "";

        if (receiptPending) {
            receiptPending = false;
            thirdLine = appState.getStringRes(printing);

            printReceipt();
        } else {
            finished = false;

            if (appState.aidlState == 2)
                return 3;
        }
        showMessage(TAG, firstLine, secondLine, thirdLine, fourthLine);
        return 0;
    }

    @Override
    public int onBack() {
        // While finished is set, back returns 4 instead of the inherited handling.
        return finished ? 4 : super.onBack();
    }

    @Override
    public int onEnter(Bundle result) {
        return handleExit(true);
    }

    @Override
    public int onCancel() {
        return handleExit(false);
    }

    /**
     * Enter and cancel share this routine, which picks a branch by state: an open detail question,
     * a waiting extra copy, or neither. In the last case it returns 4 while a receipt waits or
     * finished is set, and 3 otherwise.
     */
    private int handleExit(boolean enterPressed) {
        clearDisplay();
        int index = 0;

        if (awaitingConfirm) {
            awaitingConfirm = false;

            if (enterPressed) {
                firstLine = appState.getStringRes(printing_trans_detials);
                // config int 0 is set to 19 before the detail print; handlePrintFlags sets 20 or
                // 21 for the other lists.
                appState.config.setInt(0, 19);
                sendRequestToController(C_PRINTER_PRINT, P_TRANS_DETAIL);

                showMessage(TAG, firstLine, secondLine, thirdLine, fourthLine);
            } else {
                // Declining the details goes on to the upload lists and the finish step, as if all
                // three flags were set.
                index = handlePrintFlags(0x111);
                if (index == -1) index = 0;
            }
        } else {
            if (printPending) {
                // Either key replaces the short copy timer with a 30-second one. Enter prints the
                // next copy; cancel returns 3.
                resetPrintTimer();

                if (enterPressed) {
                    thirdLine = appState.getStringRes(printing);
                    continuePrintReceipt();

                    showMessage(TAG, firstLine, secondLine, thirdLine, fourthLine);
                } else {
                    if (appState.aidlState != 2) {
                    }

                    return 3;
                }
            } else {
                index = receiptPending || finished ? 4 : 3;
            }
        }
        return index;
    }

    /**
     * Runs after each print job.
     */
    @Override
    public int printCompleted(int status, int result) {
        int index = 0;

        // Another copy is due while config int 6 exceeds receiptCopy + 1; for example, 2 copies
        // with receiptCopy 0. startPrintTimer sets printPending, so handleExit(true) goes straight
        // to printing the next copy.
        if (status == 0 && appState.config.getInt(6) > appState.receiptCopy + 1) {
            thirdLine = appState.getStringRes(continue_print);
            startPrintTimer(4);

            return handleExit(true);
        }

        if (appState.getTransType() == 59) {
            // 有意贯穿, 累加后续打印标志
            switch (status) {
            case 2:
                // With switcher 44 set, status 2 sets awaitingConfirm and calls handleExit(true).
                // That call takes the awaitingConfirm branch at once and starts the detail print.
                if (appState.config.isSwitcherSet(44)) {
                    awaitingConfirm = true;
                    firstLine = appState.getStringRes(does_print_details);
                    return handleExit(true);
                }
            case 4:
                index |= 0x1;
            case 6:
                index |= 0x10;
            case 7:
                index |= 0x100;
                break;
            }

            // -1 means a print was started or nothing matched; either way it becomes 0 so the
            // screen is redrawn below.
            index = handlePrintFlags(index);
            if (index == -1) index = 0;
        } else {
            // Outside settlement, the print result only updates the status lines.
            finished = false;
            thirdLine = result == -1 ? appState.getStringRes(error_print) : appState.getStringRes(print_completed);
            fourthLine = "";
        }

        if (index == 0) {
            // With nothing waiting, no receipt due, finished clear and aidlState 2, returns 3
            // without a redraw.
            if (!awaitingConfirm && !printPending && !receiptPending && !finished && appState.aidlState == 2) {
                index = 3;
            } else {
                showMessage(TAG, firstLine, secondLine, thirdLine, fourthLine);
            }
        }

        return index;
    }

    /**
     * Acts on the first matching flag only. Bit 0x1 prints the upload-pending list if any record
     * is pending; else bit 0x10 prints the upload-failed list if any failed; else bit 0x100
     * finishes. Returns finishTransaction's 3, or -1.
     */
    private int handlePrintFlags(int printFlags) {
        if (0 != (printFlags & 0x1)
                && appState.transDao.countUploadPending() > 0) {
            firstLine = appState.getStringRes(printing_upload_failed);
            appState.config.setInt(0, 20);
            sendRequestToController(C_PRINTER_PRINT, P_UPLOAD_UNSUCCESS_DETAIL);
        } else if (0 != (printFlags & 0x10)
                && appState.transDao.countUploadFailed() > 0) {
            firstLine = appState.getStringRes(printing_trans_detials);
            appState.config.setInt(0, 21);
            sendRequestToController(C_PRINTER_PRINT, P_UPLOAD_DENIED_DETAIL);
        } else if (0 != (printFlags & 0x100)) {
            return finishTransaction();
        }

        return -1;
    }

    /**
     * Clears the stored details, reversal, failed transactions, script results and batch. Then,
     * for aidlState 2, it clears switcher 0; otherwise switcher 42 sets needSync.
     */
    private int finishTransaction() {
        appState.clearTransDetail();
        appState.deleteReversal();
        appState.clearFailTrans();
        appState.clearScriptResult();
        appState.clearBatch();

        if (appState.aidlState == 2) {
            appState.config.setSwitcher(0, false);
        } else if (appState.config.isSwitcherSet(42)) {
            appState.needSync = true;
        }

        finished = false;
        return 3;
    }

    /**
     * Marks an extra copy as waiting; the copy prints when the timer fires or Enter is pressed.
     */
    private void startPrintTimer(int seconds) {
        printPending = true;
        startTimer(seconds);
    }

    /**
     * Clears the waiting mark and starts a 30-second timer.
     */
    private void resetPrintTimer() {
        printPending = false;
        startTimer(30);
    }

    @Override
    public int timerOccured() {
        // On timeout, a waiting copy prints and an open detail question counts as a decline.
        // Otherwise it returns 4 while a receipt waits, and 3 if not.
        int index = 4;
        clearDisplay();

        if (printPending) {
            resetPrintTimer();
            continuePrintReceipt();
        } else if (awaitingConfirm) {
            return handleExit(false);
        } else {
            index = receiptPending ? index : 3;
        }

        return index;
    }

    /**
     * Row 1 gets second and row 0 gets first, encoded with the platform default charset. When the
     * two are equal, the same bytes are reused for both rows.
     */
    private void showOnPinPad(String first, String second) {
        byte[] text = second.getBytes();
        PinPadInterface.setText(1, text, text.length, 0);

        if (!first.equals(second)) {
            text = first.getBytes();
        }

        PinPadInterface.setText(0, text, text.length, 0);
    }

    /**
     * Only the states that put a balance on the pin pad blank it, writing 15 spaces to both rows.
     */
    private void clearDisplay() {
        int state = appState.getTransType();

        if (state == 0 || state == 22
                || state == 54 || state == 139) {
            final String blank = "               ";
            showOnPinPad(blank, blank);
        }
    }
}
