package com.brarovik.fuyou.service;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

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
 * Starts at most one print job at a time on a message and runs it through its own run(). The
 * report kind and the busy flag are static, so every instance shares one job slot. Each report
 * returns the paper length to cut, and run() sends the outcome through notifyOutbox.
 */
public class PrinterService extends BasicPrinter implements Handler.Callback {

    private static final String logTag = PrinterService.class.getSimpleName();

    private static boolean printing = false;

    private static int printType = -1;

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(logTag, "Received message: " + msg);
        switch (msg.what) {
            case 109010:
                schedulePrint(msg.arg1);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A request that arrives while a job is running is ignored, not queued. printType is written
     * before the flag is set and before the job starts, so run() reads the kind that was asked
     * for.
     */
    private void schedulePrint(int printReceipt) {
        if (!printing) {
            PrinterService.printType = printReceipt;
            printing = true;
            Controller.run(this);
        }
    }

    @Override
    public synchronized void run() {
        int paperLength = 0;
        try {
            if (!openPrinter(180, 1, 1)) {
                paperLength = -1;
            } else {
                switch (printType) {
                    case 1:
                        paperLength = printTotal();
                        break;
                    case 2:
                        paperLength = printCurrentSettle();
                        break;
                    case 3:
                        paperLength = printLastSettle();
                        break;
                    case 5:
                        paperLength = printParam();
                        break;
                    case 6:
                        paperLength = printUploadUnsuccessDetail();
                        break;
                    case 4:
                        paperLength = printTransDetail();
                        break;
                    case 7:
                        paperLength = printUploadDeniedDetail();
                        break;
                    case 0:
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
            // Only a positive length is cut, and it is then reset to 0, so a finished report is
            // announced as 0 rather than its length. For example, printReceipt returns 3,
            // cutPaper(3) runs, and the outbox gets 0. Failures keep their codes: -1 printer not
            // opened, -2 unknown report kind, -3 exception from the report.
            if (paperLength > 0) {
                cutPaper(paperLength);
                paperLength = 0;
            }
            // Runs on every path, including a failed open and a report that throws.
            closePrinter();
        }
        // Note: always set the flag after closing printer;
        printing = false;
        // The flag is cleared before this notice, so a listener that reacts to it by asking for
        // the next print is accepted instead of dropped.
        notifyOutbox(901010, printType, paperLength);
    }

    /**
     * Uses the fixed title when parameter 6 is empty or boolean 64 is set, then adds text 223
     * after a space.
     */
    public static void printTitle() {
        String title = AppGlobals.params.getString(6);
        if (TextUtils.isEmpty(title) || AppGlobals.params.getBoolean(64)) {
            title = "银联POS";
        }
        title += " " + AppGlobals.getText(223);
        println(appendPostfixForDemo(title));
    }

    /**
     * Prints one copy chosen by AppGlobals.copyIndex: 0 merchant, 1 cardholder, 2 bank. Any other
     * index prints no copy heading. It always returns 3 as the length to cut.
     */
    public static int printReceipt() {
        int transType = AppGlobals.trans.getTransType();
        boolean printEnglish = AppGlobals.params.getBoolean(62);
        printTitle();
        setFontBold(0);
        setAlignMode(0);
        println_Seperator();
        if (AppGlobals.copyIndex == 0) {
            println("商户存根" + HexUtils.pad("MERCHANT COPY", paperWidth - 10, ' ', true));
        } else if (AppGlobals.copyIndex == 1) {
            println("持卡人存根" + HexUtils.pad("CARDHOLDER COPY", paperWidth - 13, ' ', true));
        } else if (AppGlobals.copyIndex == 2) {
            println("银行存根" + HexUtils.pad("BANK COPY", paperWidth - 10, ' ', true));
        }
        println_Seperator();

        println_LabelValue(142, AppGlobals.trans.getMerchantName());
        println_LabelValue(144, AppGlobals.trans.getMerchantId());
        println_LabelValue(260, AppGlobals.trans.getTerminalId());
        println_LabelValue(169, AppGlobals.trans.getOperatorId());
        println_LabelValue(AppGlobals.getText(132) + " ", AppGlobals.trans.getIssuerBank());
        print(AppGlobals.getText(0) + " ");
        println(AppGlobals.trans.getAcquirerBank());
        if (!TextUtils.isEmpty(AppGlobals.trans.getCardNo())) {
            setFontEnlarge(1);
            String cardNo = AppGlobals.trans.getCardNo();
            if (AppGlobals.mayAddDecimalPoint()) {
                cardNo = AmountFormatter.mask(cardNo);
            }
            // card input mode marker printed after the card number
            char cardType = 'N';
            // -106, -104 and 7 all print 'C'. Unlisted modes keep 'N'.
            switch (AppGlobals.trans.getCardInputMode()) {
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
            // When small font is available, label and number share one line. Otherwise they take
            // two lines.
            if (canSmallFont) {
                println(AppGlobals.getText(173) + cardNo + ' ' + cardType);
            } else {
                println(AppGlobals.getText(173));
                println(cardNo + ' ' + cardType);
            }
            setFontEnlarge(0);
        }
        println(AppGlobals.getText(343));
        TransactionType transEntry = AppGlobals.trans.getTransTypeInfo();
        String transTitle = transEntry.chineseName;
        if (printEnglish) {
            transTitle += " / " + transEntry.englishName;
        }
        println(transTitle);
        String cardOrganization = AppGlobals.trans.getCardOrganization();
        // The organization line is skipped when it is empty or equal to "CUP".
        if (!TextUtils.isEmpty(cardOrganization) && !("CUP".equals(cardOrganization))) {
            println(AppGlobals.getText(24) + " " + AppGlobals.trans.getCardOrganization());
        }
        String yearMonth = AppGlobals.trans.getExpiryDate();
        // Only a 4-character value is printed, split after two characters, so "2512" prints as
        // "25/12". Any other length prints blank.
        if (yearMonth.length() != 4) {
            yearMonth = "";
        } else {
            yearMonth = yearMonth.substring(0, 2) + "/" + yearMonth.substring(2);
        }

        // %06d zero-pads the batch number, so 12 prints as "000012".
        println(AppGlobals.getText(13) + ":%06d  " + AppGlobals.getText(76) + ":%s",
                AppGlobals.getCurrentBatch().getBatchNumber(), yearMonth);
        println(AppGlobals.getText(265) + "%06d  " + AppGlobals.getText(9) + "%s",
                AppGlobals.trans.getVoucherNo(), AppGlobals.trans.getAuthCode());
        println_LabelValue(AppGlobals.getText(228), AppGlobals.trans.getRefNo());
        println_LabelValue(49, AppGlobals.appendDateTime(" "));
        setFontEnlarge(1);
        // The stored amount includes the tip. With amount 10000 and tip 1500, the lines read 8500,
        // 1500 and 10000. A tip of zero or less prints the amount alone.
        if (AppGlobals.trans.getTipAmount() <= 0) {
            println_LabelAmount(AppGlobals.getText(5) + "  RMB ", AppGlobals.trans.getAmount());
        } else {
            println_LabelAmount(AppGlobals.getText(5) + "  RMB ",
                    AppGlobals.trans.getAmount() - AppGlobals.trans.getTipAmount());
            println_LabelAmount(AppGlobals.getText(262) + "  RMB ", AppGlobals.trans.getTipAmount());
            println_LabelAmount(AppGlobals.getText(264) + "  RMB ", AppGlobals.trans.getAmount());
        }
        setFontEnlarge(0);
        println(AppGlobals.getText(226));
        // Types 17 and 18 print the points block. Every other type goes through the chain below,
        // where each branch adds the original-transaction or balance lines for its group.
        if (transType != 17 && transType != 18) {
            if (transType == 24) {
                String accountNo = AppGlobals.trans.getAccountNo();
                // Account numbers of six characters or fewer are printed unmasked.
                if (accountNo.length() > 6) {
                    accountNo = AmountFormatter.mask(accountNo, 3, 3);
                }
                println_LabelValue(AppGlobals.getText(146), accountNo);
            } else if (transType == 20) {
                println_LabelValue(AppGlobals.getText(89), AppGlobals.trans.getMemberNo());
                println_LabelAmount(AppGlobals.getText(75), AppGlobals.trans.getLoadAmount());
                println_LabelAmount(AppGlobals.getText(15), AppGlobals.trans.getActualAmount());
                println_LabelAmount(AppGlobals.getText(233), AppGlobals.trans.getCardBalance());
            } else if (transType != 13 && transType != 14 && transType != 8 && transType != 25
                    && transType != 21 && transType != 27 && transType != 32 && transType != 18
                    && transType != 47 && transType != 52) {
                if (transType != 3 && transType != 23 && transType != 28 && transType != 19
                        && transType != 48) {
                    if (transType == 36) {
                        // The original date is printed as its first two characters, a slash and
                        // the rest, so "1234" prints as "12/34".
                        println(AppGlobals.getText(160) + "%.2s/%s", AppGlobals.trans.getOrigTransDate(),
                                AppGlobals.trans.getOrigTransDate().substring(2));
                        println_LabelValue(AppGlobals.getText(158), AppGlobals.trans.getOrigTerminalId());
                        println(AppGlobals.getText(156) + "%06d", AppGlobals.trans.getOrigBatchNo());
                        println(AppGlobals.getText(159) + "%06d", AppGlobals.trans.getOrigVoucherNo());
                    } else if (transType != 7 && transType != 5 && transType != 50 && transType != 51
                            && transType != 30 && transType != 31) {
                        // Long.MIN_VALUE marks an unset actual amount, and its line is then
                        // skipped.
                        if (transType == 1 && AppGlobals.trans.getActualAmount() != Long.MIN_VALUE) {
                            println_LabelAmount(AppGlobals.getText(10) + "RMB",
                                    AppGlobals.trans.getActualAmount());
                        } else if (transType == 44 || transType == 40) {
                            println_LabelValue(AppGlobals.getText(21), AppGlobals.trans.getEcBalance());
                        }
                    } else {
                        println_LabelValue(AppGlobals.getText(155), AppGlobals.trans.getOrigRefNo());
                    }
                } else {
                    println_LabelValue(AppGlobals.getText(157), AppGlobals.trans.getOrigAuthCode());
                    println(AppGlobals.getText(160) + "%.2s/%s", AppGlobals.trans.getOrigTransDate(),
                            AppGlobals.trans.getOrigTransDate().substring(2));
                }
            } else {
                if (transType == 21) {
                    println_LabelAmount(AppGlobals.getText(75), AppGlobals.trans.getLoadAmount());
                    println_LabelAmount(AppGlobals.getText(233), AppGlobals.trans.getCardBalance());
                }
                println(AppGlobals.getText(159) + "%06d", AppGlobals.trans.getOrigVoucherNo());
                if (transType == 8 || transType == 32 || transType == 52) {
                    println_LabelValue(AppGlobals.getText(155), AppGlobals.trans.getOrigRefNo());
                }
            }
        } else {
            println(AppGlobals.getText(128) + ":%d " + AppGlobals.getText(227) + ":RMB",
                    AppGlobals.trans.getServiceCode());
            println_LabelAmount(AppGlobals.getText(80), AppGlobals.trans.getCurrentPoints());
            String tmpString = AppGlobals.getText(78);
            if (AppGlobals.trans.getRedeemMode() == 0) {
                println(tmpString + AppGlobals.getText(162));
                println_LabelAmount(AppGlobals.getText(79), AppGlobals.trans.getMoneyAmount());
            } else {
                println(tmpString + AppGlobals.getText(129));
                println_LabelAmount(AppGlobals.getText(81), AppGlobals.trans.getPointBalance());
                println_LabelAmount(AppGlobals.getText(59), AppGlobals.trans.getPointAmount());
            }
        }

        // chip card data is printed for type 40, or for chip/contactless input unless type is 44
        if (transType == 40
                || (transType != 44
                && (AppGlobals.trans.getCardInputMode() == 5
                || AppGlobals.trans.getCardInputMode() == 7
                || AppGlobals.trans.getCardInputMode() == -104))) {

            // A negative offline limit is not printed.
            if (AppGlobals.trans.getOfflineLimit() >= 0 && AppGlobals.getChannel() == 35) {
                println_LabelAmount(AppGlobals.getText(60), AppGlobals.trans.getOfflineLimit());
            }

            // Chip data lines appear only when flag 64 is set on the transaction.
            if (AppGlobals.trans.isFlagSet(64)) {

                if (AppGlobals.trans.getEmvServiceCode() >= 0) {
                    println_LabelValue(AppGlobals.getText(25), HexUtils.padLeft(
                            HexUtils.toHexChar(AppGlobals.trans.getEmvServiceCode()), 3));
                }
                println_LabelValue("UNPR NUM:", AppGlobals.trans.getUnpredictableNumber());

                // Type 0 prints the ARQC, and any other type prints the TC.
                if (AppGlobals.trans.getCryptogramType() == 0) {
                    println_LabelValue("ARQC:", AppGlobals.trans.getArqc());
                } else {
                    println_LabelValue("TC:", AppGlobals.trans.getTc());
                }

                println_LabelValue("TVR:", AppGlobals.trans.getTvr());
                println_LabelValue("AID:", AppGlobals.trans.getAid());
                println_LabelValue("TSI:", AppGlobals.trans.getTsi());
                println_LabelValue("ATC:", AppGlobals.trans.getAtc());

                println_LabelValue("app lable:", AppGlobals.trans.getAppLabel());
                println_LabelValue("app prefer name:", AppGlobals.trans.getAppPreferredName());

                println_LabelValue("AIP:", AppGlobals.trans.getAip());
                println_LabelValue("IAD:", AppGlobals.trans.getIad());
                println_LabelValue("TermCap:", AppGlobals.trans.getTermCap());

                if (!TextUtils.isEmpty(AppGlobals.trans.getProductInfo())) {
                    println_LabelValue("product identification info:", AppGlobals.trans.getProductInfo());
                }
            }
        }

        // Remarks print for mode 1 on the merchant copy only, for mode 2 on the cardholder copy
        // only, and for mode 3 or higher on every copy. Mode 0 or below prints none.
        if ((AppGlobals.trans.getRemarkPrintMode() == 1 && AppGlobals.copyIndex == 0)
                || (AppGlobals.trans.getRemarkPrintMode() == 2 && AppGlobals.copyIndex == 1)
                || AppGlobals.trans.getRemarkPrintMode() >= 3) {
            println_If(AppGlobals.trans.getRemark1());
            println_If(AppGlobals.trans.getRemark2());
            println_If(AppGlobals.trans.getRemark3());
        }
        if (AppGlobals.getChannel() == 152
                || AppGlobals.getChannel() == 147) {
            println(AppGlobals.getText(57));
        }

        println_Seperator();

        // The signature area appears only on the merchant copy. Channel 35 prints a text instead.
        // A negative signature length prints blank sign lines, and otherwise the captured bitmap
        // is printed.
        if (AppGlobals.copyIndex == 0) {
            println(AppGlobals.getText(20) + "%s", "");
            if (AppGlobals.getChannel() == 35) {
                feedline(1);
                println(AppGlobals.getText(148));
            } else if (AppGlobals.trans.getSignatureLength() < 0) {
                printSignLines(3);
            } else {
                // The text session is ended and begun again before the bitmap is sent. Keep this
                // order around the bitmap call.
                PrinterInterface.end();
                PrinterInterface.query();
                PrinterInterface.begin();
                PrinterBitmapUtil.printBitmap(AppGlobals.trans.getSignatureBitmap(), 0, 0);
                feedline();
            }
            println_Seperator();
        }

        // The Chinese closing line depends on the locale and the English one on parameter 62, so
        // both, either or neither can print.
        if (!Locale.getDefault().getLanguage().equals("en")) {
            println(AppGlobals.getText(2));
        }
        if (printEnglish) {
            println(AppGlobals.getText(3));
        }
        println_Seperator();
        setAlignMode(1);
        println_LabelValue("APP VERSION:", AppGlobals.getText(7) + "--" + "489946");
        println_Seperator();
        return 3;
    }

    /**
     * Merchant and terminal ids come from the parameters, not from the transaction. Returns 3 as
     * the length to cut.
     */
    public static int printTotal() {
        printTitle();
        println_Seperator();
        println(AppGlobals.getText(341));

        print(PrinterCommand.setAlignMode(0));
        println(AppGlobals.params.getString(0));

        println_Seperator();

        BatchStats stat = AppGlobals.getCurrentBatch();
        println_LabelValue(144, AppGlobals.params.getString(1));
        println_LabelValue(260, AppGlobals.params.getString(2));
        println_LabelValue(169, AppGlobals.getOperatorId());
        println(AppGlobals.getText(13) + "%06d", stat.getBatchNumber());

        println(AppGlobals.appendDateTime(AppGlobals.getText(261)));
        println(AppGlobals.getText(349));

        println_LabelCountAmount(AppGlobals.getText(45), 4, stat.getCupDebitCount(),
                stat.getCupDebitAmount());
        println_LabelCountAmount(AppGlobals.getText(44), 4, stat.getCupCreditCount(),
                stat.getCupCreditAmount());
        println_LabelCountAmount(AppGlobals.getText(84), 4, stat.getAbrDebitCount(),
                stat.getAbrDebitAmount());
        println_LabelCountAmount(AppGlobals.getText(83), 4, stat.getAbrCreditCount(),
                stat.getAbrCreditAmount());

        return 3;
    }

    public static int printSettle(BatchStats stat) {
        printTitle();
        println_Seperator();
        println(AppGlobals.getText(252));
        setAlignMode(0);
        println(AppGlobals.params.getString(0));

        println_Seperator();

        println_LabelValue(144, stat.getMid());
        println_LabelValue(260, stat.getTid());
        println_LabelValue(169, stat.getOperator());

        println(AppGlobals.getText(13) + "%06d", stat.getBatchNumber());
        // The settle date is split after its fourth character, so it needs at least four
        // characters.
        println(AppGlobals.formatDateTime(AppGlobals.getText(49), stat.getSettleDate().substring(0, 4),
                stat.getSettleDate().substring(4), stat.getBatchTime()));

        println(AppGlobals.getText(349));
        // Only the first matching bit picks the heading. A flag of 0x30 prints only text 46, and
        // none of 0x10, 0x20 or 0x40 prints no heading. The same rule applies to bits 1, 2 and 4
        // further down.
        if ((stat.getSettleFlag() & 0x10) != 0) {
            println(AppGlobals.getText(46));
        } else if ((stat.getSettleFlag() & 0x20) != 0) {
            println(AppGlobals.getText(48));
        } else if ((stat.getSettleFlag() & 0x40) != 0) {
            println(AppGlobals.getText(47));
        }

        println_LabelCountAmount(AppGlobals.getText(339),
                stat.getCupSaleCount(), stat.getCupSaleAmount());
        println_LabelCountAmount(AppGlobals.getText(333), stat.getCupCashCount(),
                stat.getCupCashAmount());
        println_LabelCountAmount(AppGlobals.getText(329), stat.getCupAuthCompCount(),
                stat.getCupAuthCompAmount());
        println_LabelCountAmount(AppGlobals.getText(330),
                stat.getCupAuthSettleCount(), stat.getCupAuthSettleAmount());
        println_LabelCountAmount(AppGlobals.getText(335), stat.getCupOfflineCount(),
                stat.getCupOfflineAmount());
        println_LabelCountAmount(AppGlobals.getText(338), stat.getCupRefundCount(),
                stat.getCupRefundAmount());
        println_LabelCountAmount(AppGlobals.getText(334), stat.getCupLoadCount(),
                stat.getCupLoadAmount());

        if ((stat.getSettleFlag() & 1) != 0) {
            println(AppGlobals.getText(85));
        } else if ((stat.getSettleFlag() & 2) != 0) {
            println(AppGlobals.getText(87));
        } else if ((stat.getSettleFlag() & 4) != 0) {
            println(AppGlobals.getText(86));
        }

        println_LabelCountAmount(AppGlobals.getText(339), stat.getAbrSaleCount(),
                stat.getAbrSaleAmount());
        println_LabelCountAmount(AppGlobals.getText(333), stat.getAbrCashCount(),
                stat.getAbrCashAmount());
        println_LabelCountAmount(AppGlobals.getText(329), stat.getAbrAuthCompCount(),
                stat.getAbrAuthCompAmount());
        println_LabelCountAmount(AppGlobals.getText(330),
                stat.getAbrAuthSettleCount(), stat.getAbrAuthSettleAmount());
        println_LabelCountAmount(AppGlobals.getText(335), stat.getAbrOfflineCount(),
                stat.getAbrOfflineAmount());
        println_LabelCountAmount(AppGlobals.getText(338), stat.getAbrRefundCount(),
                stat.getAbrRefundAmount());
        println_LabelCountAmount(AppGlobals.getText(334), stat.getAbrLoadCount(),
                stat.getAbrLoadAmount());

        if (AppGlobals.getChannel() == 155) {
            println("           " + AppGlobals.getText(58));
        }

        return 3;
    }

    public static int printCurrentSettle() {
        return printSettle(AppGlobals.getCurrentBatch());
    }

    public static int printLastSettle() {
        return printSettle(AppGlobals.getLastBatch());
    }

    /**
     * The dao is handed AppGlobals.trans and each row is read back from it, so the loop goes
     * through that shared object. The dao is closed after the loop, also when there are no rows.
     */
    public static int printTransDetail() {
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

        TransactionDao dao = AppGlobals.transactionDao;
        boolean hasNext = dao.queryAllTrans(AppGlobals.trans, false);
        while (hasNext) {
            // 不打印已被撤销(void)的记录
            if (AppGlobals.trans.getVoidFlag() == 0
                    && (AppGlobals.trans.getTransType() != 1 || AppGlobals.trans.getSubType() != 1)
                    && (AppGlobals.trans.getTransType() != 9 || AppGlobals.trans.getSubType() != 2)) {

                String transName = null;
                switch (AppGlobals.trans.getTransType()) {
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

                // Types that get no letter above are not printed at all.
                if (null != transName) {
                    // The voucher is zero-padded to 6 digits, the auth code left-aligned in 6
                    // columns and the amount right-aligned in 13. Voucher 42 prints as "000042".
                    println("%06d     %s %-6s%13s", AppGlobals.trans.getVoucherNo(), transName,
                            AppGlobals.trans.getAuthCode(),
                            AmountFormatter.format(AppGlobals.trans.getAmount()));
                    String cardNo = AppGlobals.trans.getCardNo();
                    if (AppGlobals.mayAddDecimalPoint()) {
                        cardNo = AmountFormatter.mask(cardNo);
                    }
                    println(cardNo);
                }
            }
            hasNext = dao.nextRecord(AppGlobals.trans);
        }
        dao.closeCursor();

        return 3;
    }

    /**
     * Lists only types 1 and 15 (S), 9 and 16 (L) and 35 (E). Card numbers are printed as stored,
     * without formatCardNo.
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

        TransactionDao dao = AppGlobals.transactionDao;
        boolean hasNext = dao.queryUploadPending(AppGlobals.trans);
        while (hasNext) {
            String transName = null;

            switch (AppGlobals.trans.getTransType()) {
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
                println("%06d    %s       %14s", AppGlobals.trans.getVoucherNo(), transName,
                        AmountFormatter.format(AppGlobals.trans.getAmount()));
                String cardNo = AppGlobals.trans.getCardNo();
                println(cardNo);
            }
            hasNext = dao.nextRecord(AppGlobals.trans);
        }

        dao.closeCursor();

        return 3;
    }

    /**
     * Same layout and type letters as the unsent list, but the rows come from queryDenied.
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

        TransactionDao dao = AppGlobals.transactionDao;
        boolean hasNext = dao.queryUploadFailed(AppGlobals.trans);
        while (hasNext) {
            String transName = null;

            switch (AppGlobals.trans.getTransType()) {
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
                println("%06d    %s       %14s", AppGlobals.trans.getVoucherNo(), transName,
                        AmountFormatter.format(AppGlobals.trans.getAmount()));
                String cardNo = AppGlobals.trans.getCardNo();
                println(cardNo);
            }
            hasNext = dao.nextRecord(AppGlobals.trans);
        }

        dao.closeCursor();

        return 3;
    }

    /**
     * Booleans print as 1 or 0. The terminal type prints in hex, so 34 prints as "22". Returns 2
     * as the length to cut.
     */
    public static int printParam() {
        setAlignMode(0);
        println("******POS参数信息******");
        println_LabelValue(142, AppGlobals.params.getString(0));
        println_LabelValue(144, AppGlobals.params.getString(1));
        println_LabelValue(260, AppGlobals.params.getString(2));
        println_LabelValue("服务器IP:", AppGlobals.params.getString(3));
        println_LabelValue("服务器端口:", AppGlobals.params.getInt(18));
        println_LabelValue("备份服务器IP:", AppGlobals.params.getString(4));
        println_LabelValue("备份服务器端口:", AppGlobals.params.getInt(19));
        println_LabelValue("重拨次数:", AppGlobals.params.getInt(12));
        println_LabelValue("TPDU:", AppGlobals.params.getString(5));
        println_LabelValue("消息重发次数:", AppGlobals.params.getInt(11));
        println_LabelValue("打印联数:", AppGlobals.params.getNumber(6));
        println_LabelValue("最大交易笔数:", AppGlobals.params.getInt(16));
        println_LabelValue("脱机上送最大笔数:", AppGlobals.params.getInt(17));
        println_LabelValue("是否开放手输卡号:", AppGlobals.params.getBoolean(22) ? 1L : 0L);
        println_LabelValue("消费撤销是否用卡:", AppGlobals.params.getBoolean(24) ? 1L : 0L);
        println_LabelValue("预授权完成撤销是否用卡:", AppGlobals.params.getBoolean(26) ? 1L : 0L);
        println_LabelValue("消费撤销是否输密码:", AppGlobals.params.getBoolean(32) ? 1L : 0L);
        println_LabelValue("预授权撤销是否输密码:", AppGlobals.params.getBoolean(34) ? 1L : 0L);
        println_LabelValue("预授权完成撤销是否输密码:", AppGlobals.params.getBoolean(38) ? 1L : 0L);
        println_LabelValue("预授权完成请求是否输密码:", AppGlobals.params.getBoolean(36) ? 1L : 0L);
        println_LabelValue("密钥索引:", AppGlobals.params.getInt(14));
        println_Seperator();
        println("EMV终端参数");
        println_LabelValue("终端类型:", Integer.toString(AppGlobals.params.getInt(10), 16));
        println_LabelValue("终端能力:", AppGlobals.params.getString(13));
        println_LabelValue("终端扩展能力:", AppGlobals.params.getString(14));
        println_LabelValue("国家代码:", AppGlobals.params.getString(15));
        println_Seperator();
        println_Seperator();
        println_LabelValue("终端序列号:", Build.SERIAL);
        println_LabelValue("应用版本号:", "FY_Q1_JF489946_20161116");
        println_LabelValue("App version:", AppGlobals.getText(7));
        byte[] bytes = new byte[20];
        MsrInterface.getBuildTime(bytes, bytes.length);
        println_LabelValue("Compile date:", new String(bytes));

        feedline(2);
        return 2;
    }

    /**
     * Returns the text unchanged.
     */
    public static String appendPostfixForDemo(String text) {
        return text;
    }

    /**
     * Sign lines are blank feed lines only.
     */
    public static void printSignLines(int linCount) {
        feedline(linCount);
    }

}
