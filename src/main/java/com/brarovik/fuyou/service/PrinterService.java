/*
 * Prints point-of-sale receipts and reports in response to handler messages. A C_PRINTER_PRINT
 * message carries the report kind in arg1. schedulePrint stores that kind in a static field,
 * raises a static busy flag and passes this object to Controller.run. The run method then opens
 * the printer, calls one static print routine, cuts by the length that routine returns, closes the
 * printer and posts PRINTER_C_PRINT_COMPLETED with the kind and a result code. The routines read
 * shared application state (appState, its config, the current transaction, the batches and the
 * transaction dao) and emit lines in order through the inherited BasicPrinter helpers. A request
 * that arrives while the busy flag is set is dropped, not queued.
 */
package com.brarovik.fuyou.service;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.fuyou.api.StringContant;
import com.brarovik.fuyou.business.TransactionType;
import com.brarovik.fuyou.config.BatchStats;
import com.brarovik.fuyou.controller.Controller;
import com.brarovik.fuyou.db.TransactionDao;
import com.brarovik.jni.MsrInterface;
import com.brarovik.jni.PrinterCommand;
import com.brarovik.jni.PrinterInterface;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.HexUtils;

import java.util.Locale;

/**
 * Serves as both the message callback and the job given to Controller.run. The busy flag and the
 * pending kind are static, so every instance shares one flag and one kind.
 */
public class PrinterService extends BasicPrinter implements Handler.Callback, StringContant {

    private static final String logTag = PrinterService.class.getSimpleName();

    /**
     * Set by schedulePrint before the job starts and cleared only near the end of run, after the
     * printer is closed. While it is true, handleMessage ignores new print requests.
     */
    private static boolean printing = false;

    /**
     * Report kind for the job in progress, -1 until the first request. The switch in run reads it,
     * and the completion message reports it back.
     */
    private static int printType = -1;

    /**
     * Only C_PRINTER_PRINT triggers work, taking the report kind from arg1. Every message,
     * including unknown ones, is reported as handled by returning true.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Log.d(logTag, "Received message: " + msg);
        switch (msg.what) {
            case C_PRINTER_PRINT:
                schedulePrint(msg.arg1);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The kind is stored before the flag is raised and the job is handed over, so run reads the
     * new kind. If a job is still running the call does nothing, so that request produces no
     * printout and no completion message.
     */
    private void schedulePrint(int type) {
        if (!printing) {
            PrinterService.printType = type;
            printing = true;
            Controller.run(this);
        }
    }

    /**
     * paperLength doubles as a result code. A positive value is the length given to cutPaper; -1
     * means openPrinter returned false, -2 an unknown kind, and -3 an exception thrown inside a
     * routine. For example, a receipt returns 3, cutPaper(3) runs, and paperLength is then reset
     * to 0, so the completion message carries 0 for a successful print and the negative code
     * otherwise.
     */
    @Override
    public synchronized void run() {
        int paperLength = 0;
        try {
            if (!openPrinter(180, 1, 1)) {
                paperLength = -1;
            } else {
                switch (printType) {
                    case P_TOTAL_REPORT:
                        paperLength = printTotal();
                        break;
                    case P_CURRENT_SETTLE:
                        paperLength = printCurrentSettle();
                        break;
                    case P_LAST_SETTLE:
                        paperLength = printLastSettle();
                        break;
                    case P_PARAM:
                        paperLength = printParam();
                        break;
                    case P_UPLOAD_UNSUCCESS_DETAIL:
                        paperLength = printUploadUnsuccessDetail();
                        break;
                    case P_TRANS_DETAIL:
                        paperLength = printTransDetail();
                        break;
                    case P_UPLOAD_DENIED_DETAIL:
                        paperLength = printUploadDeniedDetail();
                        break;
                    case P_RECEIPT:
                        paperLength = printReceipt();
                        break;
                    default:
                        paperLength = -2;
                        break;
                }
            }
        } catch (Exception e) {
            paperLength = -3;
        } finally {
            // Paper is cut only for a positive length. closePrinter sits in the finally block, so
            // it runs on every path, including when openPrinter failed or a routine threw.
            if (paperLength > 0) {
                cutPaper(paperLength);
                paperLength = 0;
            }
            closePrinter();
        }
        // the kind is kept before the flag is cleared, as a next request may then replace it
        int finishedType = printType;
        // Note: always set the flag after closing printer;
        printing = false;
        // arg1 is the finished kind and arg2 the result code: 0 after a successful print or a
        // negative failure code.
        notifyOutbox(PRINTER_C_PRINT_COMPLETED, finishedType, paperLength);
    }

    /**
     * Config string 6 is used as the title, but a fixed default replaces it when that string is
     * empty or switch 64 is set. The receipt tag resource is appended after a space, and the text
     * passes through appendPostfixForDemo, which returns it unchanged.
     */
    public static void printTitle() {
        String title = appState.config.getString(6);
        if (TextUtils.isEmpty(title) || appState.config.isSwitcherSet(64)) {
            title = "银联POS";
        }
        title += " " + appState.getStringRes(receipt_tag);
        println(appendPostfixForDemo(title));
    }

    /**
     * Prints one copy chosen by appState.receiptCopy: 0 merchant, 1 cardholder, 2 bank. Any other
     * index prints no copy heading. It always returns 3 as the length to cut.
     */
    public static int printReceipt() {
        int transType = appState.currentTrans.getType();
        // Switch 62 controls both the English transaction name after the Chinese one and the
        // English agreement text near the end.
        boolean printEnglish = appState.config.isSwitcherSet(62);
        printTitle();
        setFontBold(0);
        setAlignMode(0);
        println_Seperator();
        // The copy heading puts the Chinese label first, then the English label padded by
        // HexUtils.pad to paperWidth minus a fixed width that allows for the Chinese label. That
        // width is 13 for the longer cardholder label and 10 for the others.
        if (appState.receiptCopy == 0) {
            println("商户存根" + HexUtils.pad("MERCHANT COPY", paperWidth - 10, ' ', true));
        } else if (appState.receiptCopy == 1) {
            println("持卡人存根" + HexUtils.pad("CARDHOLDER COPY", paperWidth - 13, ' ', true));
        } else if (appState.receiptCopy == 2) {
            println("银行存根" + HexUtils.pad("BANK COPY", paperWidth - 10, ' ', true));
        }
        println_Seperator();

        println_LabelValue(merchant_name_tag, appState.currentTrans.getMerchantName());
        println_LabelValue(mid_tag, appState.currentTrans.getMid());
        println_LabelValue(tid_tag, appState.currentTrans.getTid());
        println_LabelValue(operator_tag, appState.currentTrans.getOperatorNo());
        println_LabelValue(appState.getStringRes(issuer_bank) + " ", appState.currentTrans.getIssuerName());
        print(appState.getStringRes(acquire_bank) + " ");
        println(appState.currentTrans.getAcquirerName());
        // The card block is skipped when there is no PAN. The number is masked only when
        // appState.isMasked() is true, and the enlarged font is switched back to 0 at the end of
        // the block.
        if (!TextUtils.isEmpty(appState.currentTrans.getPan())) {
            setFontEnlarge(1);
            String cardNo = appState.currentTrans.getPan();
            if (appState.isMasked()) {
                cardNo = AmountFormatter.mask(cardNo);
            }
            // card input mode marker printed after the card number
            char cardType = 'N';
            // Each listed entry-mode code maps to one letter, and any other code keeps 'N'. For
            // example, mode 2 prints the number followed by " S".
            switch (appState.currentTrans.getPosEntryMode()) {
                case -106:
                case -104:
                case 7:
                    cardType = 'C';
                    break;
                case 1:
                    cardType = 'M';
                    break;
                case 2:
                    cardType = 'S';
                    break;
                case 5:
                    cardType = 'I';
                    break;
                default:
                    break;
            }
            // With small-font support the label, number and marker share one line; otherwise the
            // label is printed on its own line and the number with its marker on the next.
            if (canSmallFont) {
                println(appState.getStringRes(pan_tag) + cardNo + ' ' + cardType);
            } else {
                println(appState.getStringRes(pan_tag));
                println(cardNo + ' ' + cardType);
            }
            setFontEnlarge(0);
        }
        println(appState.getStringRes(trans_type_tag));
        TransactionType transEntry = appState.currentTrans.getSpec();
        String transTitle = transEntry.chineseName;
        if (printEnglish) {
            transTitle += " / " + transEntry.englishName;
        }
        println(transTitle);
        String cardOrganization = appState.currentTrans.getCardOrganization();
        // The card organisation line is printed only when the value is present and differs from
        // "CUP".
        if (!TextUtils.isEmpty(cardOrganization) && !("CUP".equals(cardOrganization))) {
            println(appState.getStringRes(card_org) + " " + appState.currentTrans.getCardOrganization());
        }
        String yearMonth = appState.currentTrans.getExpiryDate();
        // Only a four-character expiry is reformatted, e.g. "2512" becomes "25/12"; any other
        // length prints an empty expiry. A null value would throw here, and run would report -3.
        if (yearMonth.length() != 4) {
            yearMonth = "";
        } else {
            yearMonth = yearMonth.substring(0, 2) + "/" + yearMonth.substring(2);
        }

        // Batch and trace numbers are zero-padded to six digits through format arguments, e.g.
        // batch 12 prints as 000012.
        println(appState.getStringRes(batch_number) + ":%06d  " + appState.getStringRes(expiry) + ":%s",
                appState.getCurrentBatch().getBatchNumber(), yearMonth);
        println(appState.getStringRes(trace_number) + "%06d  " + appState.getStringRes(auth_number) + "%s",
                appState.currentTrans.getTrace(), appState.currentTrans.getAuthorizationCode());
        println_LabelValue(appState.getStringRes(rrn_tag), appState.currentTrans.getRrn());
        println_LabelValue(date_time_tag, appState.formatTransDate(" "));
        setFontEnlarge(1);
        // With no tip, one amount line is printed. With a tip, three lines follow: the base amount
        // (transaction amount minus tip), the tip and the total. For example, amount 10000 with
        // tip 1500 prints 8500, 1500 and 10000.
        if (appState.currentTrans.getTipAmount() <= 0) {
            println_LabelAmount(appState.getStringRes(amount_tag) + "  RMB ", appState.currentTrans.getTransAmount());
        } else {
            println_LabelAmount(appState.getStringRes(amount_tag) + "  RMB ",
                    appState.currentTrans.getTransAmount() - appState.currentTrans.getTipAmount());
            println_LabelAmount(appState.getStringRes(tip_tag) + "  RMB ", appState.currentTrans.getTipAmount());
            println_LabelAmount(appState.getStringRes(total_amount_tag) + "  RMB ", appState.currentTrans.getTransAmount());
        }
        setFontEnlarge(0);
        println(appState.getStringRes(reference_tag));
        // The reference section depends on the transaction type. Types 17 and 18 take the
        // instalment branch at the end. Type 24 prints a mobile number and type 20 prints goods
        // and bonus figures. The nested exclusion lists route the remaining types to
        // old-transaction details or to balance and card-in lines.
        if (transType != 17 && transType != 18) {
            if (transType == 24) {
                String accountNo = appState.currentTrans.getMobileNumber();
                // The mobile number is masked with three visible characters at each end, but only
                // when it is longer than six characters; shorter numbers print as they are.
                if (accountNo.length() > 6) {
                    accountNo = AmountFormatter.mask(accountNo, 3, 3);
                }
                println_LabelValue(appState.getStringRes(mobile_number_tag), accountNo);
            } else if (transType == 20) {
                println_LabelValue(appState.getStringRes(goods_code), appState.currentTrans.getGoodsCode());
                println_LabelAmount(appState.getStringRes(exchange_bonus), appState.currentTrans.getBonus());
                println_LabelAmount(appState.getStringRes(bonus_balance), appState.currentTrans.getBalanceAmount());
                println_LabelAmount(appState.getStringRes(self_payment_amount), appState.currentTrans.getSelfPayAmount());
            } else if (transType != 13 && transType != 14 && transType != 8 && transType != 25
                    && transType != 21 && transType != 27 && transType != 32 && transType != 18
                    && transType != 47 && transType != 52) {
                if (transType != 3 && transType != 23 && transType != 28 && transType != 19
                        && transType != 48) {
                    if (transType == 36) {
                        // The old transaction date prints as its first two characters, a slash and
                        // the remainder, e.g. "1231" becomes "12/31".
                        println(appState.getStringRes(old_trans_date) + "%.2s/%s", appState.currentTrans.getOldTransDate(),
                                appState.currentTrans.getOldTransDate().substring(2));
                        println_LabelValue(appState.getStringRes(old_tid), appState.currentTrans.getOldTid());
                        println(appState.getStringRes(old_batch) + "%06d", appState.currentTrans.getOldBatch());
                        println(appState.getStringRes(old_trace) + "%06d", appState.currentTrans.getOldTrace());
                    } else if (transType != 7 && transType != 5 && transType != 50 && transType != 51
                            && transType != 30 && transType != 31) {
                        // For type 1, Long.MIN_VALUE is treated as "no balance" and suppresses the
                        // available-balance line.
                        if (transType == 1 && appState.currentTrans.getBalanceAmount() != Long.MIN_VALUE) {
                            println_LabelAmount(appState.getStringRes(available_balance) + "RMB",
                                    appState.currentTrans.getBalanceAmount());
                        } else if (transType == 44 || transType == 40) {
                            println_LabelValue(appState.getStringRes(card_in_number), appState.currentTrans.getPanIn());
                        }
                    } else {
                        println_LabelValue(appState.getStringRes(old_auth_code), appState.currentTrans.getOldRrn());
                    }
                } else {
                    println_LabelValue(appState.getStringRes(old_rrn_code), appState.currentTrans.getOldAuthCode());
                    println(appState.getStringRes(old_trans_date) + "%.2s/%s", appState.currentTrans.getOldTransDate(),
                            appState.currentTrans.getOldTransDate().substring(2));
                }
            } else {
                // In this branch, type 21 adds bonus and self-payment lines before the old trace,
                // and only types 8, 32 and 52 add the reference line after it.
                if (transType == 21) {
                    println_LabelAmount(appState.getStringRes(exchange_bonus), appState.currentTrans.getBonus());
                    println_LabelAmount(appState.getStringRes(self_payment_amount), appState.currentTrans.getSelfPayAmount());
                }
                println(appState.getStringRes(old_trace) + "%06d", appState.currentTrans.getOldTrace());
                if (transType == 8 || transType == 32 || transType == 52) {
                    println_LabelValue(appState.getStringRes(old_auth_code), appState.currentTrans.getOldRrn());
                }
            }
        } else {
            // Fee pay type 0 prints a single one-time fee. Any other value prints both the
            // first-stage fee and the per-stage fee.
            println(appState.getStringRes(installments_count) + ":%d " + appState.getStringRes(repayment_currency) + ":RMB",
                    appState.currentTrans.getInstallment());
            println_LabelAmount(appState.getStringRes(first_stage_amount), appState.currentTrans.getFirstTermAmount());
            String tmpString = appState.getStringRes(fee_payment_method);
            if (appState.currentTrans.getFeePayType() == 0) {
                println(tmpString + appState.getStringRes(once_time));
                println_LabelAmount(appState.getStringRes(fee_tag), appState.currentTrans.getFee());
            } else {
                println(tmpString + appState.getStringRes(instalments));
                println_LabelAmount(appState.getStringRes(first_stage_fee), appState.currentTrans.getFirstTermFee());
                println_LabelAmount(appState.getStringRes(each_stage_fee), appState.currentTrans.getPerTermFee());
            }
        }

        // chip card data is printed for type 40, or for chip/contactless input unless type is 44
        if (transType == 40
                || (transType != 44
                && (appState.currentTrans.getPosEntryMode() == 5
                || appState.currentTrans.getPosEntryMode() == 7
                || appState.currentTrans.getPosEntryMode() == -104))) {

            // The electronic-cash balance check uses appState.getTransType(), not the transType
            // read from the current transaction, and prints only a non-negative balance.
            if (appState.currentTrans.getEcBalance() >= 0 && appState.getTransType() == 35) {
                println_LabelAmount(appState.getStringRes(ec_balance), appState.currentTrans.getEcBalance());
            }

            // The chip data dump is printed only when the current transaction has flag 64 set.
            if (appState.currentTrans.hasFlag(64)) {

                // A negative card sequence number is omitted. Otherwise it prints as hex
                // left-padded to three characters.
                if (appState.currentTrans.getCsn() >= 0) {
                    println_LabelValue(appState.getStringRes(card_sn), HexUtils.padLeft(
                            HexUtils.byteToHex(appState.currentTrans.getCsn()), 3));
                }
                println_LabelValue("UNPR NUM:", appState.currentTrans.getUnpredictableNumber());

                // Cryptogram type 0 prints the ARQC; any other type prints the TC.
                if (appState.currentTrans.getCryptogramType() == 0) {
                    println_LabelValue("ARQC:", appState.currentTrans.getArqc());
                } else {
                    println_LabelValue("TC:", appState.currentTrans.getTc());
                }

                println_LabelValue("TVR:", appState.currentTrans.getTvr());
                println_LabelValue("AID:", appState.currentTrans.getAid());
                println_LabelValue("TSI:", appState.currentTrans.getTsi());
                println_LabelValue("ATC:", appState.currentTrans.getAtc());

                println_LabelValue("app lable:", appState.currentTrans.getAppLabel());
                println_LabelValue("app prefer name:", appState.currentTrans.getAppName());

                println_LabelValue("AIP:", appState.currentTrans.getAip());
                println_LabelValue("IAD:", appState.currentTrans.getIad());
                println_LabelValue("TermCap:", appState.currentTrans.getTermCap());

                if (!TextUtils.isEmpty(appState.currentTrans.getProductIdentity())) {
                    println_LabelValue("product identification info:", appState.currentTrans.getProductIdentity());
                }
            }
        }

        // Host text option 1 prints only on the merchant copy, 2 only on the cardholder copy, and
        // 3 or above on every copy. Values of 0 or below print no host text.
        if ((appState.currentTrans.getHostTextPrintOpt() == 1 && appState.receiptCopy == 0)
                || (appState.currentTrans.getHostTextPrintOpt() == 2 && appState.receiptCopy == 1)
                || appState.currentTrans.getHostTextPrintOpt() >= 3) {
            println_If(appState.currentTrans.getHostText1());
            println_If(appState.currentTrans.getHostText2());
            println_If(appState.currentTrans.getHostText3());
        }
        // The duplicate marker is chosen by appState.getTransType(), being 152 or 147, not by the
        // stored transaction type.
        if (appState.getTransType() == 152
                || appState.getTransType() == 147) {
            println(appState.getStringRes(duplicated_receipt));
        }

        println_Seperator();

        // The signature area appears only on the merchant copy. Type 35 prints a no-signature
        // note. A negative upload-sign flag leaves blank lines for a handwritten signature.
        // Otherwise the stored signature image is printed.
        if (appState.receiptCopy == 0) {
            println(appState.getStringRes(card_hold_signature) + "%s", "");
            if (appState.getTransType() == 35) {
                feedline(1);
                println(appState.getStringRes(need_no_signature));
            } else if (appState.currentTrans.getUploadSignFlag() < 0) {
                printSignLines(3);
            } else {
                // PrinterInterface end, query and begin are called in this order right before the
                // signature bitmap, and a line feed follows the bitmap.
                PrinterInterface.end();
                PrinterInterface.query();
                PrinterInterface.begin();
                PrinterBitmapUtil.printBitmap(appState.currentTrans.getImage(), 0, 0);
                feedline();
            }
            println_Seperator();
        }

        // The Chinese agreement text is skipped only when the default locale language is "en". The
        // English text depends on switch 62, so both texts, one or neither may print.
        if (!Locale.getDefault().getLanguage().equals("en")) {
            println(appState.getStringRes(agree_claim_chi_tag));
        }
        if (printEnglish) {
            println(appState.getStringRes(agree_claim_eng_tag));
        }
        println_Seperator();
        setAlignMode(1);
        println_LabelValue("APP VERSION:", appState.getStringRes(app_version) + "--" + "489946");
        println_Seperator();
        // This fixed value becomes the length that run passes to cutPaper.
        return 3;
    }

    /**
     * Prints the current batch's counts and amounts in four groups: CUP debit, CUP credit, foreign
     * debit and foreign credit. Merchant, MID and TID come from config strings 0, 1 and 2, not
     * from a transaction. Returns 3 as the cut length.
     */
    public static int printTotal() {
        printTitle();
        println_Seperator();
        println(appState.getStringRes(trans_total_list));

        // The alignment command is printed as data obtained from PrinterCommand, not set through
        // the setAlignMode helper used elsewhere.
        print(PrinterCommand.setAlignMode(0));
        println(appState.config.getString(0));

        println_Seperator();

        BatchStats stat = appState.getCurrentBatch();
        println_LabelValue(mid_tag, appState.config.getString(1));
        println_LabelValue(tid_tag, appState.config.getString(2));
        println_LabelValue(operator_tag, appState.getOperatorId());
        println(appState.getStringRes(batch_number) + "%06d", stat.getBatchNumber());

        println(appState.formatTransDate(appState.getStringRes(time)));
        println(appState.getStringRes(type_count_amount));

        println_LabelCountAmount(appState.getStringRes(cup_debit), 4, stat.getCupDebitCount(),
                stat.getCupDebitAmount());
        println_LabelCountAmount(appState.getStringRes(cup_credit), 4, stat.getCupCreditCount(),
                stat.getCupCreditAmount());
        println_LabelCountAmount(appState.getStringRes(foreign_debit), 4, stat.getAbrDebitCount(),
                stat.getAbrDebitAmount());
        println_LabelCountAmount(appState.getStringRes(foreign_credit), 4, stat.getAbrCreditCount(),
                stat.getAbrCreditAmount());

        return 3;
    }

    /**
     * Prints a settlement slip for the given batch, taking MID, TID and operator from the batch
     * itself. Returns 3 as the cut length.
     */
    public static int printSettle(BatchStats stat) {
        printTitle();
        println_Seperator();
        println(appState.getStringRes(settle_total_receipt));
        setAlignMode(0);
        println(appState.config.getString(0));

        println_Seperator();

        println_LabelValue(mid_tag, stat.getMid());
        println_LabelValue(tid_tag, stat.getTid());
        println_LabelValue(operator_tag, stat.getOperator());

        println(appState.getStringRes(batch_number) + "%06d", stat.getBatchNumber());
        // The batch date is split into its first four characters and the remainder for formatting.
        // A date shorter than four characters would throw, and run would report -3.
        println(appState.formatDateTime(appState.getStringRes(date_time_tag), stat.getBatchDate().substring(0, 4),
                stat.getBatchDate().substring(4), stat.getBatchTime()));

        println(appState.getStringRes(type_count_amount));
        // The CUP reconciliation bits are tested in the order 0x10, 0x20, 0x40, so only the first
        // set bit prints. For example, a flag of 0x30 prints only the "correct" line, and a flag
        // with none of these bits prints no status line.
        if ((stat.getSettleFlag() & 0x10) != 0) {
            println(appState.getStringRes(cup_reconciliation_correct));
        } else if ((stat.getSettleFlag() & 0x20) != 0) {
            println(appState.getStringRes(cup_reconciliation_incorrect));
        } else if ((stat.getSettleFlag() & 0x40) != 0) {
            println(appState.getStringRes(cup_reconciliation_error));
        }

        println_LabelCountAmount(appState.getStringRes(trans_sale),
                stat.getCupSaleCount(), stat.getCupSaleAmount());
        println_LabelCountAmount(appState.getStringRes(trans_ec), stat.getCupCashCount(),
                stat.getCupCashAmount());
        println_LabelCountAmount(appState.getStringRes(trans_auth_completed), stat.getCupAuthCompCount(),
                stat.getCupAuthCompAmount());
        println_LabelCountAmount(appState.getStringRes(trans_auth_settle),
                stat.getCupAuthSettleCount(), stat.getCupAuthSettleAmount());
        println_LabelCountAmount(appState.getStringRes(trans_offline), stat.getCupOfflineCount(),
                stat.getCupOfflineAmount());
        println_LabelCountAmount(appState.getStringRes(trans_refund), stat.getCupRefundCount(),
                stat.getCupRefundAmount());
        println_LabelCountAmount(appState.getStringRes(trans_load), stat.getCupLoadCount(),
                stat.getCupLoadAmount());

        // The foreign reconciliation result is read the same way from bits 1, 2 and 4,
        // independently of the CUP bits.
        if ((stat.getSettleFlag() & 1) != 0) {
            println(appState.getStringRes(foreign_reconciliation_correct));
        } else if ((stat.getSettleFlag() & 2) != 0) {
            println(appState.getStringRes(foreign_reconciliation_incorrect));
        } else if ((stat.getSettleFlag() & 4) != 0) {
            println(appState.getStringRes(foreign_reconciliation_error));
        }

        println_LabelCountAmount(appState.getStringRes(trans_sale), stat.getAbrSaleCount(),
                stat.getAbrSaleAmount());
        println_LabelCountAmount(appState.getStringRes(trans_ec), stat.getAbrCashCount(),
                stat.getAbrCashAmount());
        println_LabelCountAmount(appState.getStringRes(trans_auth_completed), stat.getAbrAuthCompCount(),
                stat.getAbrAuthCompAmount());
        println_LabelCountAmount(appState.getStringRes(trans_auth_settle),
                stat.getAbrAuthSettleCount(), stat.getAbrAuthSettleAmount());
        println_LabelCountAmount(appState.getStringRes(trans_offline), stat.getAbrOfflineCount(),
                stat.getAbrOfflineAmount());
        println_LabelCountAmount(appState.getStringRes(trans_refund), stat.getAbrRefundCount(),
                stat.getAbrRefundAmount());
        println_LabelCountAmount(appState.getStringRes(trans_load), stat.getAbrLoadCount(),
                stat.getAbrLoadAmount());

        // Transaction type 155 adds the duplicate-settlement marker, indented by spaces.
        if (appState.getTransType() == 155) {
            println("           " + appState.getStringRes(duplicated_settle));
        }

        return 3;
    }

    /**
     * Settles from the current batch, while printLastSettle uses the other batch. Both share the
     * same layout.
     */
    public static int printCurrentSettle() {
        return printSettle(appState.getCurrentBatch());
    }

    public static int printLastSettle() {
        return printSettle(appState.getOtherBatch());
    }

    /**
     * The dao is handed appState.currentTrans and each row is read back from it, so the loop goes
     * through that shared object. The dao is closed after the loop, also when there are no rows.
     */
    public static int printTransDetail() {
        // With an English default locale only the English title prints. Otherwise a bilingual
        // title prints, and the Chinese column headings are added before the English ones.
        if (Locale.getDefault().getLanguage().equals("en")) {
            println("Transaction Detail");
        } else {
            println("交易明细/TXN LIST");

        }
        println_Seperator('=');
        if (!Locale.getDefault().getLanguage().equals("en")) {
            println("凭证号" + "  " + "类型" + " " + "授权码" + "         " + "金额");
            println("卡号");
        }

        println("VOUCHER TYPE AUTH NO  " + "    AMOUNT");
        println("CARD NUMBER");
        println_Seperator();

        TransactionDao dao = appState.transDao;
        boolean hasNext = dao.queryAllTrans(appState.currentTrans, false);
        while (hasNext) {
            // 不打印已被撤销(void)的记录
            if (appState.currentTrans.getVoidFlag() == 0
                    && (appState.currentTrans.getType() != 1 || appState.currentTrans.getAdjustFlag() != 1)
                    && (appState.currentTrans.getType() != 9 || appState.currentTrans.getAdjustFlag() != 2)) {

                String transName = null;
                // Types without a case keep a null name and print nothing. For example, a type 2
                // row is skipped even though it passed the filter.
                switch (appState.currentTrans.getType()) {
                    case 1:
                    case 15:
                    case 24:
                    case 26:
                    case 46:
                        transName = "S";
                        break;
                    case 3:
                    case 19:
                    case 23:
                    case 28:
                    case 36:
                    case 48:
                        transName = "R";
                        break;
                    case 6:
                    case 33:
                    case 53:
                        transName = "C";
                        break;
                    case 7:
                    case 31:
                    case 51:
                        transName = "P";
                        break;
                    case 9:
                    case 16:
                        transName = "L";
                        break;
                    case 17:
                        transName = "T";
                        break;
                    case 20:
                        transName = "B";
                        break;
                    case 35:
                        transName = "E";
                        break;
                    case 37:
                    case 42:
                    case 44:
                        transName = "Q";
                        break;
                    default:
                        break;
                }

                if (null != transName) {
                    // Each row prints the trace zero-padded to six digits, the one-letter type,
                    // the authorisation code left-aligned in six columns and the formatted amount
                    // right-aligned in thirteen. The card number, masked when isMasked() is true,
                    // goes on the next line.
                    println("%06d     %s %-6s%13s", appState.currentTrans.getTrace(), transName,
                            appState.currentTrans.getAuthorizationCode(),
                            AmountFormatter.format(appState.currentTrans.getTransAmount()));
                    String cardNo = appState.currentTrans.getPan();
                    if (appState.isMasked()) {
                        cardNo = AmountFormatter.mask(cardNo);
                    }
                    println(cardNo);
                }
            }
            // nextRecord loads the next row into the same object and returns false after the last
            // one, which ends the loop.
            hasNext = dao.nextRecord(appState.currentTrans);
        }
        dao.closeCursor();

        return 3;
    }

    /**
     * Lists rows returned by queryUploadPending under fixed bilingual headings, whatever the
     * locale. Only types 1 and 15 (S), 9 and 16 (L) and 35 (E) are printed. The amount is
     * right-aligned in fourteen columns, and the card number is printed without the masking used
     * by the other lists.
     */
    public static int printUploadUnsuccessDetail() {
        println("未成功上送交易明细");
        println("UNSUCCESSFUL LIST");
        println_Seperator('=');

        println("凭证号" + " 类型" + "                 金额");
        println("卡号");
        println("VOUCHER TYPE              AMOUNT");
        println("CARD NUMBER");
        println_Seperator();

        TransactionDao dao = appState.transDao;
        boolean hasNext = dao.queryUploadPending(appState.currentTrans);
        while (hasNext) {
            String transName = null;

            switch (appState.currentTrans.getType()) {
                case 1:
                case 15:
                    transName = "S";
                    break;
                case 9:
                case 16:
                    transName = "L";
                    break;
                case 35:
                    transName = "E";
                    break;
                default:
                    break;
            }

            if (transName != null) {
                println("%06d    %s       %14s", appState.currentTrans.getTrace(), transName,
                        AmountFormatter.format(appState.currentTrans.getTransAmount()));
                String cardNo = appState.currentTrans.getPan();
                println(cardNo);
            }
            hasNext = dao.nextRecord(appState.currentTrans);
        }

        // The cursor is closed after the loop ends, including when the query found no rows.
        dao.closeCursor();

        return 3;
    }

    /**
     * Uses the same layout and type letters as the unsuccessful list, but reads rows from
     * queryUploadFailed. The dao cursor is closed after the loop.
     */
    public static int printUploadDeniedDetail() {
        println("上送后被平台拒绝交易明细");
        println("DENIED LIST");
        println_Seperator('=');

        println("凭证号" + " 类型" + "                 金额");
        println("卡号");
        println("VOUCHER TYPE              AMOUNT");
        println("CARD NUMBER");
        println_Seperator();

        TransactionDao dao = appState.transDao;
        boolean hasNext = dao.queryUploadFailed(appState.currentTrans);
        while (hasNext) {
            String transName = null;

            switch (appState.currentTrans.getType()) {
                case 1:
                case 15:
                    transName = "S";
                    break;
                case 9:
                case 16:
                    transName = "L";
                    break;
                case 35:
                    transName = "E";
                    break;
                default:
                    break;
            }

            if (transName != null) {
                println("%06d    %s       %14s", appState.currentTrans.getTrace(), transName,
                        AmountFormatter.format(appState.currentTrans.getTransAmount()));
                String cardNo = appState.currentTrans.getPan();
                println(cardNo);
            }
            hasNext = dao.nextRecord(appState.currentTrans);
        }

        dao.closeCursor();

        return 3;
    }

    /**
     * Prints configuration values. Each switch prints as 1 or 0, passed as long so the numeric
     * overload is used.
     */
    public static int printParam() {
        setAlignMode(0);
        println("******POS参数信息******");
        println_LabelValue(merchant_name_tag, appState.config.getString(0));
        println_LabelValue(mid_tag, appState.config.getString(1));
        println_LabelValue(tid_tag, appState.config.getString(2));
        println_LabelValue("服务器IP:", appState.config.getString(3));
        println_LabelValue("服务器端口:", appState.config.getInt(18));
        println_LabelValue("备份服务器IP:", appState.config.getString(4));
        println_LabelValue("备份服务器端口:", appState.config.getInt(19));
        println_LabelValue("重拨次数:", appState.config.getInt(12));
        println_LabelValue("TPDU:", appState.config.getString(5));
        println_LabelValue("消息重发次数:", appState.config.getInt(11));
        println_LabelValue("打印联数:", appState.config.getInt(6));
        println_LabelValue("最大交易笔数:", appState.config.getInt(16));
        println_LabelValue("脱机上送最大笔数:", appState.config.getInt(17));
        println_LabelValue("是否开放手输卡号:", appState.config.isSwitcherSet(22) ? 1L : 0L);
        println_LabelValue("消费撤销是否用卡:", appState.config.isSwitcherSet(24) ? 1L : 0L);
        println_LabelValue("预授权完成撤销是否用卡:", appState.config.isSwitcherSet(26) ? 1L : 0L);
        println_LabelValue("消费撤销是否输密码:", appState.config.isSwitcherSet(32) ? 1L : 0L);
        println_LabelValue("预授权撤销是否输密码:", appState.config.isSwitcherSet(34) ? 1L : 0L);
        println_LabelValue("预授权完成撤销是否输密码:", appState.config.isSwitcherSet(38) ? 1L : 0L);
        println_LabelValue("预授权完成请求是否输密码:", appState.config.isSwitcherSet(36) ? 1L : 0L);
        println_LabelValue("密钥索引:", appState.config.getInt(14));
        println_Seperator();
        println("EMV终端参数");
        // The terminal type is printed in hexadecimal, e.g. a stored 34 prints as "22".
        println_LabelValue("终端类型:", Integer.toString(appState.config.getInt(10), 16));
        println_LabelValue("终端能力:", appState.config.getString(13));
        println_LabelValue("终端扩展能力:", appState.config.getString(14));
        println_LabelValue("国家代码:", appState.config.getString(15));
        println_Seperator();
        println_Seperator();
        println_LabelValue("终端序列号:", Build.SERIAL);
        println_LabelValue("应用版本号:", "FY_Q1_JF489946_20161116");
        println_LabelValue("App version:", appState.getStringRes(app_version));
        // MsrInterface fills a 20-byte buffer with the build time. The whole buffer is turned into
        // a String with the platform default charset, so any bytes after the text are included.
        byte[] bytes = new byte[20];
        MsrInterface.getBuildTime(bytes, bytes.length);
        println_LabelValue("Compile date:", new String(bytes));

        feedline(2);
        // Unlike the other routines this returns 2, so run cuts a shorter length after the
        // two-line feed.
        return 2;
    }

    /**
     * Returns its argument unchanged; printTitle routes the title through it.
     */
    public static String appendPostfixForDemo(String text) {
        return text;
    }

    /**
     * Feeds linCount blank lines to leave space for a handwritten signature. printReceipt calls it
     * with 3 when no signature image is used.
     */
    public static void printSignLines(int linCount) {
        feedline(linCount);
    }

}
