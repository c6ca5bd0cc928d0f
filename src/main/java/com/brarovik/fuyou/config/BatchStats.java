/*
 * Keeps the running totals of one terminal batch: for each category (sale, refund, pre-auth
 * completion, completed pre-auth, offline, voucher, load, debit, credit) a count and an amount,
 * split between card organization "CUP" and every other organization, plus offline and unsettled
 * counts and the settlement header. Every total and header field is mirrored into the given
 * SharedPreferences under a key equal to its field name, and each mutating method commits before
 * it returns, so loadFromPreferences can restore the batch after a restart. recordTransaction
 * picks a category from the record type, then uses a card mode to also add the amount to the debit
 * or credit totals. resetBatch zeroes everything for a new batch, and saveSettlementInfo stores
 * the header written at settlement.
 */
package com.brarovik.fuyou.config;

import android.content.SharedPreferences;

import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.db.TransactionRecord;

/**
 * 交易总算、批次管理类
 */
public class BatchStats implements ByteConstants {

    // 结算标志
    private int settleFlag = 0;
    /**
     * Terminal id, merchant id and operator of the last settlement; set only by saveSettlementInfo
     * and cleared to empty by resetBatch.
     */
    private String tid = "";
    private String mid = "";
    private String operator = "";
    /**
     * Starts at 1, and loadFromPreferences also falls back to 1 when no key is stored;
     * resetCurrentBatch leaves it unchanged.
     */
    private int batchNumber = 1;

    // 银联正常销售
    private int cupSaleCount = 0;
    /**
     * Amounts are long sums of record amounts in whatever unit TransactionRecord returns. Voids
     * subtract with no floor, so a void recorded without its sale can drive a count or amount
     * below zero.
     */
    private long cupSaleAmount = 0;
    // 银联预授权完成
    private int cupAuthCompCount = 0;
    /**
     * Lowered again by completion voids (types 8, 32, 52) in recordTransaction.
     */
    private long cupAuthCompAmount = 0;
    // 银联预授权已完成
    private int cupAuthSettleCount = 0;
    private long cupAuthSettleAmount = 0;
    // 银联退货
    private int cupRefundCount = 0;
    private long cupRefundAmount = 0;
    // 银联离线交易
    private int cupOfflineCount = 0;
    /**
     * Changed only by types 9 and 16; an adjustment or a replacement changes the amount but not
     * the count.
     */
    private long cupOfflineAmount = 0;
    // 银联代金券
    private int cupCashCount = 0;
    private long cupCashAmount = 0;

    // 银联圈存
    private int cupLoadCount = 0;
    private long cupLoadAmount = 0;
    // 银联借记卡
    private int cupDebitCount = 0;
    /**
     * Gets every record whose card mode stays 0, plus the direct updates made by types 9, 15 and
     * 16; getPendingCount adds both debit counts.
     */
    private long cupDebitAmount = 0;
    // 银联贷记卡
    private int cupCreditCount = 0;
    /**
     * Gets refunds, sale voids, completion voids and loads (card mode 1), each added as a positive
     * amount even though it reverses money.
     */
    private long cupCreditAmount = 0;

    // 非银联正常销售
    private int abrSaleCount = 0;
    /**
     * The same categories for any organization other than "CUP", updated by the else branch of
     * recordTransaction in the same way as the cup fields.
     */
    private long abrSaleAmount = 0;
    // 非银联预授权完成
    private int abrAuthCompCount = 0;
    private long abrAuthCompAmount = 0;
    // 非银联预授权已完成
    private int abrAuthSettleCount = 0;
    private long abrAuthSettleAmount = 0;
    // 非银联退货
    private int abrRefundCount = 0;
    private long abrRefundAmount = 0;
    // 非银联离线交易
    private int abrOfflineCount = 0;
    private long abrOfflineAmount = 0;
    // 非银联代金券
    private int abrCashCount = 0;
    private long abrCashAmount = 0;

    // 非银联圈存
    private int abrLoadCount = 0;
    private long abrLoadAmount = 0;
    // 非银联借记卡
    private int abrDebitCount = 0;
    private long abrDebitAmount = 0;
    // 非银联贷记卡
    private int abrCreditCount = 0;
    private long abrCreditAmount = 0;

    /**
     * Independent of cupOfflineCount and abrOfflineCount; moved only by incrementOfflineCount,
     * decrementOfflineCount and a reset.
     */
    private int offlineCount = 0;
    /**
     * Incremented for any record type matched by neither switch, whatever the organization.
     */
    private int unsettleCount = 0;

    /**
     * One editor serves the whole object. Each put is staged there and reaches storage at the next
     * commit, which every mutating method issues itself.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Date and time strings exactly as passed to saveSettlementInfo; empty until then and after a
     * reset.
     */
    private String batchDate = "";
    private String batchTime = "";

    /**
     * Does not read stored values. Call loadFromPreferences to restore a batch, or the fields keep
     * their initializer values.
     */
    public BatchStats(SharedPreferences prefs) {
        this.prefs = prefs;
        this.editor = this.prefs.edit();
    }

    /**
     * Zeroes the totals but keeps the number, so batch 5 stays batch 5 with empty totals.
     */
    public void resetCurrentBatch() {
        resetBatch(batchNumber);
    }

    /**
     * Sets the new number, then zeroes every total and clears the header. Each change is made both
     * in memory and in the editor, so storage and fields agree after the single commit at the end.
     */
    public void resetBatch(int newBatchNumber) {
        batchNumber = newBatchNumber;
        editor.putInt("batchNumber", newBatchNumber);

        cupSaleCount = 0;
        editor.putInt("cupSaleCount", 0);
        cupSaleAmount = 0;
        editor.putLong("cupSaleAmount", 0);
        cupAuthCompCount = 0;
        editor.putInt("cupAuthCompCount", 0);
        cupAuthCompAmount = 0;
        editor.putLong("cupAuthCompAmount", 0);
        cupAuthSettleCount = 0;
        editor.putInt("cupAuthSettleCount", 0);
        cupAuthSettleAmount = 0;
        editor.putLong("cupAuthSettleAmount", 0);
        cupRefundCount = 0;
        editor.putInt("cupRefundCount", 0);
        cupRefundAmount = 0;
        editor.putLong("cupRefundAmount", 0);
        cupOfflineCount = 0;
        editor.putInt("cupOfflineCount", 0);
        cupOfflineAmount = 0;
        editor.putLong("cupOfflineAmount", 0);
        cupCashCount = 0;
        editor.putInt("cupCashCount", 0);
        cupCashAmount = 0;
        editor.putLong("cupCashAmount", 0);
        cupLoadCount = 0;
        editor.putInt("cupLoadCount", 0);
        cupLoadAmount = 0;
        editor.putLong("cupLoadAmount", 0);
        cupDebitCount = 0;
        editor.putInt("cupDebitCount", 0);
        cupDebitAmount = 0;
        editor.putLong("cupDebitAmount", 0);
        cupCreditCount = 0;
        editor.putInt("cupCreditCount", 0);
        cupCreditAmount = 0;
        editor.putLong("cupCreditAmount", 0);

        abrSaleCount = 0;
        editor.putInt("abrSaleCount", 0);
        abrSaleAmount = 0;
        editor.putLong("abrSaleAmount", 0);
        abrAuthCompCount = 0;
        editor.putInt("abrAuthCompCount", 0);
        abrAuthCompAmount = 0;
        editor.putLong("abrAuthCompAmount", 0);
        abrAuthSettleCount = 0;
        editor.putInt("abrAuthSettleCount", 0);
        abrAuthSettleAmount = 0;
        editor.putLong("abrAuthSettleAmount", 0);
        abrRefundCount = 0;
        editor.putInt("abrRefundCount", 0);
        abrRefundAmount = 0;
        editor.putLong("abrRefundAmount", 0);
        abrOfflineCount = 0;
        editor.putInt("abrOfflineCount", 0);
        abrOfflineAmount = 0;
        editor.putLong("abrOfflineAmount", 0);
        abrCashCount = 0;
        editor.putInt("abrCashCount", 0);
        abrCashAmount = 0;
        editor.putLong("abrCashAmount", 0);
        abrLoadCount = 0;
        editor.putInt("abrLoadCount", 0);
        abrLoadAmount = 0;
        editor.putLong("abrLoadAmount", 0);
        abrDebitCount = 0;
        editor.putInt("abrDebitCount", 0);
        abrDebitAmount = 0;
        editor.putLong("abrDebitAmount", 0);
        abrCreditCount = 0;
        editor.putInt("abrCreditCount", 0);
        abrCreditAmount = 0;
        editor.putLong("abrCreditAmount", 0);

        offlineCount = 0;
        editor.putInt("offlineCount", 0);
        unsettleCount = 0;
        editor.putInt("unsettleCount", 0);

        // The settlement header is cleared too: after a reset getSettleFlag returns 0 and the ids
        // are empty until the next saveSettlementInfo.
        batchDate = "";
        editor.putString("batchDate", batchDate);
        batchTime = "";
        editor.putString("batchTime", batchTime);
        settleFlag = 0;
        editor.putInt("settleFlag", settleFlag);
        tid = "";
        editor.putString("tid", tid);
        mid = "";
        editor.putString("mid", mid);
        operator = "";
        editor.putString("operator", operator);

        // One commit writes the whole reset together rather than key by key.
        editor.commit();
    }

    /**
     * The defaults match the field initializers, so an empty store gives batch 1, zero totals and
     * empty strings. Only memory is overwritten; nothing is staged in the editor.
     */
    public void loadFromPreferences() {
        batchNumber = prefs.getInt("batchNumber", 1);

        cupSaleCount = prefs.getInt("cupSaleCount", 0);
        cupSaleAmount = prefs.getLong("cupSaleAmount", 0);
        cupAuthCompCount = prefs.getInt("cupAuthCompCount", 0);
        cupAuthCompAmount = prefs.getLong("cupAuthCompAmount", 0);
        cupAuthSettleCount = prefs.getInt("cupAuthSettleCount", 0);
        cupAuthSettleAmount = prefs.getLong("cupAuthSettleAmount", 0);
        cupRefundCount = prefs.getInt("cupRefundCount", 0);
        cupRefundAmount = prefs.getLong("cupRefundAmount", 0);
        cupOfflineCount = prefs.getInt("cupOfflineCount", 0);
        cupOfflineAmount = prefs.getLong("cupOfflineAmount", 0);
        cupCashCount = prefs.getInt("cupCashCount", 0);
        cupCashAmount = prefs.getLong("cupCashAmount", 0);
        cupLoadCount = prefs.getInt("cupLoadCount", 0);
        cupLoadAmount = prefs.getLong("cupLoadAmount", 0);
        cupDebitCount = prefs.getInt("cupDebitCount", 0);
        cupDebitAmount = prefs.getLong("cupDebitAmount", 0);
        cupCreditCount = prefs.getInt("cupCreditCount", 0);
        cupCreditAmount = prefs.getLong("cupCreditAmount", 0);

        abrSaleCount = prefs.getInt("abrSaleCount", 0);
        abrSaleAmount = prefs.getLong("abrSaleAmount", 0);
        abrAuthCompCount = prefs.getInt("abrAuthCompCount", 0);
        abrAuthCompAmount = prefs.getLong("abrAuthCompAmount", 0);
        abrAuthSettleCount = prefs.getInt("abrAuthSettleCount", 0);
        abrAuthSettleAmount = prefs.getLong("abrAuthSettleAmount", 0);
        abrRefundCount = prefs.getInt("abrRefundCount", 0);
        abrRefundAmount = prefs.getLong("abrRefundAmount", 0);
        abrOfflineCount = prefs.getInt("abrOfflineCount", 0);
        abrOfflineAmount = prefs.getLong("abrOfflineAmount", 0);
        abrCashCount = prefs.getInt("abrCashCount", 0);
        abrCashAmount = prefs.getLong("abrCashAmount", 0);
        abrLoadCount = prefs.getInt("abrLoadCount", 0);
        abrLoadAmount = prefs.getLong("abrLoadAmount", 0);
        abrDebitCount = prefs.getInt("abrDebitCount", 0);
        abrDebitAmount = prefs.getLong("abrDebitAmount", 0);
        abrCreditCount = prefs.getInt("abrCreditCount", 0);
        abrCreditAmount = prefs.getLong("abrCreditAmount", 0);

        offlineCount = prefs.getInt("offlineCount", 0);
        unsettleCount = prefs.getInt("unsettleCount", 0);

        batchDate = prefs.getString("batchDate", "");
        batchTime = prefs.getString("batchTime", "");
        settleFlag = prefs.getInt("settleFlag", 0);
        mid = prefs.getString("mid", "");
        tid = prefs.getString("tid", "");
        operator = prefs.getString("operator", "");
        batchNumber = prefs.getInt("batchNumber", 1);
    }

    /** 当前批次号 */
    public int getBatchNumber() {
        return batchNumber;
    }

    /**
     * Persists only the number. Unlike resetBatch, all totals are kept.
     */
    public void setBatchNumber(int newBatchNumber) {
        batchNumber = newBatchNumber;
        editor.putInt("batchNumber", batchNumber);
        editor.commit();
    }

    /* --- 正常销售 --- */

    /** 银联正常销售总金额 */
    public long getCupSaleAmount() {
        return cupSaleAmount;
    }

    /** 银联正常销售总笔数 */
    public int getCupSaleCount() {
        return cupSaleCount;
    }

    /** 非银联正常销售总金额 */
    public long getAbrSaleAmount() {
        return abrSaleAmount;
    }

    /** 非银联正常销售总笔数 */
    public int getAbrSaleCount() {
        return abrSaleCount;
    }

    /* --- 预授权完成 --- */

    /** 银联预授权完成总金额 */
    public long getCupAuthCompAmount() {
        return cupAuthCompAmount;
    }

    /** 银联预授权完成总笔数 */
    public int getCupAuthCompCount() {
        return cupAuthCompCount;
    }

    /** 非银联预授权完成总金额 */
    public long getAbrAuthCompAmount() {
        return abrAuthCompAmount;
    }

    /** 非银联预授权完成总笔数 */
    public int getAbrAuthCompCount() {
        return abrAuthCompCount;
    }

    /* --- 预授权已完成 --- */

    /** 银联预授权已完成总金额 */
    public long getCupAuthSettleAmount() {
        return cupAuthSettleAmount;
    }

    /** 银联预授权已完成总笔数 */
    public int getCupAuthSettleCount() {
        return cupAuthSettleCount;
    }

    /** 非银联预授权已完成总金额 */
    public long getAbrAuthSettleAmount() {
        return abrAuthSettleAmount;
    }

    /** 非银联预授权已完成总笔数 */
    public int getAbrAuthSettleCount() {
        return abrAuthSettleCount;
    }

    /* --- 退货 --- */

    /** 银联退货总金额 */
    public long getCupRefundAmount() {
        return cupRefundAmount;
    }

    /** 银联退货总笔数 */
    public int getCupRefundCount() {
        return cupRefundCount;
    }

    /** 非银联退货总金额 */
    public long getAbrRefundAmount() {
        return abrRefundAmount;
    }

    /** 非银联退货总笔数 */
    public int getAbrRefundCount() {
        return abrRefundCount;
    }

    /* --- 离线交易 --- */

    /** 银联离线交易总金额 */
    public long getCupOfflineAmount() {
        return cupOfflineAmount;
    }

    /** 银联离线交易总笔数 */
    public int getCupOfflineCount() {
        return cupOfflineCount;
    }

    /** 非银联离线交易总金额 */
    public long getAbrOfflineAmount() {
        return abrOfflineAmount;
    }

    /** 非银联离线交易总笔数 */
    public int getAbrOfflineCount() {
        return abrOfflineCount;
    }

    /* --- 代金券 --- */

    /** 银联代金券总金额 */
    public long getCupCashAmount() {
        return cupCashAmount;
    }

    /** 银联代金券总笔数 */
    public int getCupCashCount() {
        return cupCashCount;
    }

    /** 非银联代金券总金额 */
    public long getAbrCashAmount() {
        return abrCashAmount;
    }

    /** 非银联代金券总笔数 */
    public int getAbrCashCount() {
        return abrCashCount;
    }

    /* --- 圈存 --- */

    /** 银联圈存总金额 */
    public long getCupLoadAmount() {
        return cupLoadAmount;
    }

    /** 银联圈存总笔数 */
    public int getCupLoadCount() {
        return cupLoadCount;
    }

    /** 非银联圈存总金额 */
    public long getAbrLoadAmount() {
        return abrLoadAmount;
    }

    /** 非银联圈存总笔数 */
    public int getAbrLoadCount() {
        return abrLoadCount;
    }

    /* --- 借记卡 --- */

    /** 银联借记卡总金额 */
    public long getCupDebitAmount() {
        return cupDebitAmount;
    }

    /** 银联借记卡总笔数 */
    public int getCupDebitCount() {
        return cupDebitCount;
    }

    /** 非银联借记卡总金额 */
    public long getAbrDebitAmount() {
        return abrDebitAmount;
    }

    /** 非银联借记卡总笔数 */
    public int getAbrDebitCount() {
        return abrDebitCount;
    }

    /* --- 贷记卡 --- */

    /** 银联贷记卡总金额 */
    public long getCupCreditAmount() {
        return cupCreditAmount;
    }

    /** 银联贷记卡总笔数 */
    public int getCupCreditCount() {
        return cupCreditCount;
    }

    /** 非银联贷记卡总金额 */
    public long getAbrCreditAmount() {
        return abrCreditAmount;
    }

    /** 非银联贷记卡总笔数 */
    public int getAbrCreditCount() {
        return abrCreditCount;
    }

    /* --- 其他 --- */

    /** 未结算总笔数 */
    public int getPendingCount() {
        // Sums the four debit and credit counts and the unsettled count, e.g. cup debit 3, cup
        // credit 1, abr debit 0, abr credit 2 and unsettled 1 give 7. Refunds and voids count here
        // through the credit totals.
        return cupDebitCount + cupCreditCount + abrDebitCount + abrCreditCount + unsettleCount;
    }

    /** 脱机交易笔数 */
    public int getOfflineCount() {
        return offlineCount;
    }

    /** 增加脱机交易笔数 */
    public void incrementOfflineCount() {
        // Committed at once, so the count survives a restart without any other call.
        offlineCount++;
        editor.putInt("offlineCount", offlineCount);
        editor.commit();
    }

    /** 减少脱机交易笔数 */
    public void decrementOfflineCount() {
        // Stops at 0: decrementing at 0 leaves 0, but the value is still written and committed.
        if (offlineCount > 0) offlineCount--;
        editor.putInt("offlineCount", offlineCount);
        editor.commit();
    }

    /**
     * 记录交易总算
     */
    public void recordTransaction(TransactionRecord record) {

        // 带有标志 2 的交易不统计
        if (!record.hasFlag(2)) {
            // 是否为借记卡（0=借记卡, 1=贷记卡, 2=不统计）
            int cardMode = 0;
            // Records that carry flag 2 skip all counting but still reach the final commit. The
            // organization must not be null because equals is called on it; exactly "CUP" selects
            // the cup fields, and any other value selects the abr fields. cardMode starts at 0,
            // and each case either leaves it (debit is added after the switch), sets 1 (credit is
            // added) or sets 2 (nothing more is added).
            if (record.getCardOrganization().equals("CUP")) {
                // 根据交易类型判断应归入的统计项
                switch (record.getType()) {
                    // 正常销售
                    case 1:
                    // Sales leave cardMode at 0. A CUP type 1 of 10000 gives sale +1/+10000 and
                    // then debit +1/+10000.
                    case 17:
                    case 20:
                    case 24:
                    case 26:
                        cupSaleCount++;
                        cupSaleAmount += record.getTransAmount();
                        editor.putInt("cupSaleCount", cupSaleCount);
                        editor.putLong("cupSaleAmount", cupSaleAmount);
                        break;
                    // 退货
                    case 3:
                    // A refund of 2000 gives refund +1/+2000, and cardMode 1 then adds credit
                    // +1/+2000.
                    case 19:
                    case 23:
                    case 28:
                    case 36:
                        cupRefundCount++;
                        cupRefundAmount += record.getTransAmount();
                        editor.putInt("cupRefundCount", cupRefundCount);
                        editor.putLong("cupRefundAmount", cupRefundAmount);
                        cardMode = 1;
                        break;
                    // 预授权已完成
                    case 6:
                    // cardMode stays 0, so a completed pre-auth also counts as debit.
                    case 33:
                    case 53:
                        cupAuthSettleCount++;
                        cupAuthSettleAmount += record.getTransAmount();
                        editor.putInt("cupAuthSettleCount", cupAuthSettleCount);
                        editor.putLong("cupAuthSettleAmount", cupAuthSettleAmount);
                        break;
                    // 预授权完成
                    case 7:
                    // cardMode stays 0, so each completion is also added to debit.
                    case 31:
                    case 51:
                        cupAuthCompCount++;
                        cupAuthCompAmount += record.getTransAmount();
                        editor.putInt("cupAuthCompCount", cupAuthCompCount);
                        editor.putLong("cupAuthCompAmount", cupAuthCompAmount);
                        break;
                    // 预授权完成撤销
                    case 8:
                    // Completion 3000 followed by its void 3000 leaves authComp at 0/0, debit at
                    // 1/3000 and credit at 1/3000, because the void uses cardMode 1.
                    case 32:
                    case 52:
                        cupAuthCompCount--;
                        cupAuthCompAmount -= record.getTransAmount();
                        editor.putInt("cupAuthCompCount", cupAuthCompCount);
                        editor.putLong("cupAuthCompAmount", cupAuthCompAmount);
                        cardMode = 1;
                        break;
                    // 离线交易
                    case 9:
                        // A positive original amount marks a replacement of an entry already
                        // counted. For original 5000 and new 6000, offline and debit amounts each
                        // rise by 1000 and the counts stay. Otherwise it is a new entry, and both
                        // counts go up by one.
                        if (record.getOriginalAmount() > 0) {
                            // 减去原金额
                            cupOfflineAmount -= record.getOriginalAmount();
                            // 加上新金额
                            cupOfflineAmount += record.getTransAmount();
                            cupDebitAmount -= record.getOriginalAmount();
                            cupDebitAmount += record.getTransAmount();
                        } else {
                            cupOfflineCount++;
                            cupOfflineAmount += record.getTransAmount();
                            cupDebitCount++;
                            cupDebitAmount += record.getTransAmount();
                        }
                        // All four keys are written whichever branch ran. cardMode 2 then stops
                        // the amount being added to debit a second time.
                        editor.putInt("cupOfflineCount", cupOfflineCount);
                        editor.putLong("cupOfflineAmount", cupOfflineAmount);
                        editor.putInt("cupDebitCount", cupDebitCount);
                        editor.putLong("cupDebitAmount", cupDebitAmount);
                        cardMode = 2;
                        break;
                    // 销售撤销
                    case 13:
                    // Sale 10000 followed by its void gives sale 0/0, debit 1/10000 and credit
                    // 1/10000.
                    case 18:
                    case 21:
                    case 25:
                    case 27:
                        cupSaleCount--;
                        cupSaleAmount -= record.getTransAmount();
                        editor.putInt("cupSaleCount", cupSaleCount);
                        editor.putLong("cupSaleAmount", cupSaleAmount);
                        cardMode = 1;
                        break;
                    // 追加金额，计入销售和借记卡金额
                    case 15:
                        // Adds the tip amount rather than the transaction amount and leaves counts
                        // unchanged. cardMode 2 keeps the transaction amount out of debit.
                        cupSaleAmount += record.getTipAmount();
                        cupDebitAmount += record.getTipAmount();
                        editor.putLong("cupSaleAmount", cupSaleAmount);
                        editor.putLong("cupDebitAmount", cupDebitAmount);
                        cardMode = 2;
                        break;
                    // 离线交易调整
                    case 16:
                        // Replaces the original amount with the new one with no positivity test,
                        // so an original of 0 simply adds the new amount.
                        cupOfflineAmount -= record.getOriginalAmount();
                        cupOfflineAmount += record.getTransAmount();
                        cupDebitAmount -= record.getOriginalAmount();
                        cupDebitAmount += record.getTransAmount();
                        editor.putLong("cupOfflineAmount", cupOfflineAmount);
                        editor.putLong("cupDebitAmount", cupDebitAmount);
                        cardMode = 2;
                        break;
                    // 代金券
                    case 35:
                        // cardMode stays 0, so vouchers are also added to debit.
                        cupCashCount++;
                        cupCashAmount += record.getTransAmount();
                        editor.putInt("cupCashCount", cupCashCount);
                        editor.putLong("cupCashAmount", cupCashAmount);
                        break;
                    // 圈存
                    case 37:
                    case 42:
                        // Loads set cardMode 1 and so are also added to credit.
                        cupLoadCount++;
                        cupLoadAmount += record.getTransAmount();
                        editor.putInt("cupLoadCount", cupLoadCount);
                        editor.putLong("cupLoadAmount", cupLoadAmount);
                        cardMode = 1;
                        break;
                    // 其他交易只计入未结算笔数
                    default:
                        // Unlisted types touch no amount; they only raise the shared unsettled
                        // count.
                        cardMode = 2;
                        ++unsettleCount;
                        editor.putInt("unsettleCount", unsettleCount);
                        break;
                }
            }
            else {
                // 根据交易类型判断应归入的统计项
                switch (record.getType()) {
                    // 正常销售
                    case 1:
                    // From here on, each case mirrors the CUP branch on the abr fields with the
                    // same type numbers and card modes.
                    case 17:
                    case 20:
                    case 24:
                    case 26:
                        abrSaleCount++;
                        abrSaleAmount += record.getTransAmount();
                        editor.putInt("abrSaleCount", abrSaleCount);
                        editor.putLong("abrSaleAmount", abrSaleAmount);
                        break;
                    // 退货
                    case 3:
                    case 19:
                    case 23:
                    case 28:
                    case 36:
                        abrRefundCount++;
                        abrRefundAmount += record.getTransAmount();
                        editor.putInt("abrRefundCount", abrRefundCount);
                        editor.putLong("abrRefundAmount", abrRefundAmount);
                        cardMode = 1;
                        break;
                    // 预授权已完成
                    case 6:
                    case 33:
                    case 53:
                        abrAuthSettleCount++;
                        abrAuthSettleAmount += record.getTransAmount();
                        editor.putInt("abrAuthSettleCount", abrAuthSettleCount);
                        editor.putLong("abrAuthSettleAmount", abrAuthSettleAmount);
                        break;
                    // 预授权完成
                    case 7:
                    case 31:
                    case 51:
                        abrAuthCompCount++;
                        abrAuthCompAmount += record.getTransAmount();
                        editor.putInt("abrAuthCompCount", abrAuthCompCount);
                        editor.putLong("abrAuthCompAmount", abrAuthCompAmount);
                        break;
                    // 预授权完成撤销
                    case 8:
                    case 32:
                    case 52:
                        abrAuthCompCount--;
                        abrAuthCompAmount -= record.getTransAmount();
                        editor.putInt("abrAuthCompCount", abrAuthCompCount);
                        editor.putLong("abrAuthCompAmount", abrAuthCompAmount);
                        cardMode = 1;
                        break;
                    // 离线交易
                    case 9:
                        // Same replace-or-add rule as the CUP offline case, based on a positive
                        // original amount.
                        if (record.getOriginalAmount() > 0) {
                            abrOfflineAmount -= record.getOriginalAmount();
                            abrOfflineAmount += record.getTransAmount();
                            abrDebitAmount -= record.getOriginalAmount();
                            abrDebitAmount += record.getTransAmount();
                        } else {
                            abrOfflineCount++;
                            abrOfflineAmount += record.getTransAmount();
                            abrDebitCount++;
                            abrDebitAmount += record.getTransAmount();
                        }
                        editor.putInt("abrOfflineCount", abrOfflineCount);
                        editor.putLong("abrOfflineAmount", abrOfflineAmount);
                        editor.putInt("abrDebitCount", abrDebitCount);
                        editor.putLong("abrDebitAmount", abrDebitAmount);
                        cardMode = 2;
                        break;
                    // 销售撤销
                    case 13:
                    case 18:
                    case 21:
                    case 25:
                    case 27:
                        abrSaleCount--;
                        abrSaleAmount -= record.getTransAmount();
                        editor.putInt("abrSaleCount", abrSaleCount);
                        editor.putLong("abrSaleAmount", abrSaleAmount);
                        cardMode = 1;
                        break;
                    // 追加金额，计入销售和借记卡金额
                    case 15:
                        abrSaleAmount += record.getTipAmount();
                        abrDebitAmount += record.getTipAmount();
                        editor.putLong("abrSaleAmount", abrSaleAmount);
                        editor.putLong("abrDebitAmount", abrDebitAmount);
                        cardMode = 2;
                        break;
                    // 离线交易调整
                    case 16:
                        abrOfflineAmount -= record.getOriginalAmount();
                        abrOfflineAmount += record.getTransAmount();
                        abrDebitAmount -= record.getOriginalAmount();
                        abrDebitAmount += record.getTransAmount();
                        editor.putLong("abrOfflineAmount", abrOfflineAmount);
                        editor.putLong("abrDebitAmount", abrDebitAmount);
                        cardMode = 2;
                        break;
                    // 代金券
                    case 35:
                        abrCashCount++;
                        abrCashAmount += record.getTransAmount();
                        editor.putInt("abrCashCount", abrCashCount);
                        editor.putLong("abrCashAmount", abrCashAmount);
                        break;
                    // 圈存
                    case 37:
                    case 42:
                        abrLoadCount++;
                        abrLoadAmount += record.getTransAmount();
                        editor.putInt("abrLoadCount", abrLoadCount);
                        editor.putLong("abrLoadAmount", abrLoadAmount);
                        cardMode = 1;
                        break;
                    // 其他交易只计入未结算笔数
                    default:
                        cardMode = 2;
                        ++unsettleCount;
                        editor.putInt("unsettleCount", unsettleCount);
                        break;
                }
            }

            // 根据借贷标志统计
            switch (cardMode) {
                // cardMode 2 has no case, so those records add nothing here. The organization is
                // tested again with the same "CUP" rule as above.
                case 0:
                    if (record.getCardOrganization().equals("CUP")) {
                        // 银联借记卡
                        cupDebitCount++;
                        cupDebitAmount += record.getTransAmount();
                        editor.putInt("cupDebitCount", cupDebitCount);
                        editor.putLong("cupDebitAmount", cupDebitAmount);
                    }
                    else {
                        // 非银联借记卡
                        abrDebitCount++;
                        abrDebitAmount += record.getTransAmount();
                        editor.putInt("abrDebitCount", abrDebitCount);
                        editor.putLong("abrDebitAmount", abrDebitAmount);
                    }
                    break;
                case 1:
                    if (record.getCardOrganization().equals("CUP")) {
                        // 银联贷记卡
                        cupCreditCount++;
                        cupCreditAmount += record.getTransAmount();
                        editor.putInt("cupCreditCount", cupCreditCount);
                        editor.putLong("cupCreditAmount", cupCreditAmount);
                    }
                    else {
                        // 非银联贷记卡
                        abrCreditCount++;
                        abrCreditAmount += record.getTransAmount();
                        editor.putInt("abrCreditCount", abrCreditCount);
                        editor.putLong("abrCreditAmount", abrCreditAmount);
                    }
                    break;
            }
        }
        // Runs on every call, including skipped flag-2 records, for which no new value was staged.
        editor.commit();
    }

    /**
     * Stores only the settlement header; totals are untouched. The byte flag is widened with its
     * sign, so (byte)0x80 is stored and returned as -128.
     */
    public void saveSettlementInfo(String settlementDate, String settlementTime, byte settlementFlag, String merchantId, String terminalId, String operatorNo) {
        batchDate = settlementDate;
        editor.putString("batchDate", settlementDate);
        batchTime = settlementTime;
        editor.putString("batchTime", settlementTime);
        mid = merchantId;
        editor.putString("mid", merchantId);
        tid = terminalId;
        editor.putString("tid", terminalId);
        operator = operatorNo;
        editor.putString("operator", operatorNo);
        settleFlag = settlementFlag;
        editor.putInt("settleFlag", settlementFlag);
        editor.commit();
    }

    public String getBatchDate() {
        return batchDate;
    }

    public String getBatchTime() {
        return batchTime;
    }

    public int getSettleFlag() {
        return settleFlag;
    }

    public String getTid() {
        return tid;
    }

    public String getMid() {
        return mid;
    }

    public String getOperator() {
        return operator;
    }
}
