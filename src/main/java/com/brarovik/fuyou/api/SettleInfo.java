/*
 * Plain bean carrying one batch's settlement figures. It has header fields (settleFlag,
 * batchNumber, mid, tid, batchDate, batchTime) and then two parallel groups, cup and abr. Each
 * group holds sale, refund, debit and credit totals as an amount and a count. No method adds or
 * checks anything: each setter stores its argument and each getter returns it, so totals must be
 * computed before they are set.
 */
package com.brarovik.fuyou.api;

/**
 * 结算信息：当前批次的内卡、外卡统计。
 */
public class SettleInfo {
	/**
	 * Any int is accepted, this class defines no flag values, and a new instance holds 0.
	 */
	private int settleFlag;
	private int batchNumber;
	private String mid;
	private String tid;
	/**
	 * batchDate and batchTime are free-form strings here, null until set.
	 */
	private String batchDate;
	private String batchTime;
	/**
	 * Amounts are long while counts are int, so a group total can exceed 2147483647 even though
	 * TransInfo and TransactionDetail hold a single transAmount as int.
	 */
	private long cupSaleAmount;
	private int cupSaleCount;
	private long cupRefundAmount;
	private int cupRefundCount;
	/**
	 * Debit and credit totals are stored apart from sale and refund totals, and nothing here
	 * derives one from another or checks that they add up.
	 */
	private long cupDebitAmount;
	private int cupDebitCount;
	private long cupCreditAmount;
	private int cupCreditCount;
	/**
	 * The abr fields mirror the cup fields name for name. A field added to one group needs its
	 * partner in the other to keep the groups aligned.
	 */
	private long abrSaleAmount;
	private int abrSaleCount;
	private long abrRefundAmount;
	private int abrRefundCount;
	private long abrDebitAmount;
	private int abrDebitCount;
	private long abrCreditAmount;
	private int abrCreditCount;

	public int getSettleFlag() {
		return settleFlag;
	}

	public void setSettleFlag(int settleFlag) {
		this.settleFlag = settleFlag;
	}

	public int getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(int batchNumber) {
		this.batchNumber = batchNumber;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(String batchDate) {
		this.batchDate = batchDate;
	}

	public String getBatchTime() {
		return batchTime;
	}

	public void setBatchTime(String batchTime) {
		this.batchTime = batchTime;
	}

	public long getCupSaleAmount() {
		return cupSaleAmount;
	}

	public void setCupSaleAmount(long cupSaleAmount) {
		this.cupSaleAmount = cupSaleAmount;
	}

	public int getCupSaleCount() {
		return cupSaleCount;
	}

	public void setCupSaleCount(int cupSaleCount) {
		this.cupSaleCount = cupSaleCount;
	}

	public long getCupRefundAmount() {
		return cupRefundAmount;
	}

	public void setCupRefundAmount(long cupRefundAmount) {
		this.cupRefundAmount = cupRefundAmount;
	}

	public int getCupRefundCount() {
		return cupRefundCount;
	}

	public void setCupRefundCount(int cupRefundCount) {
		this.cupRefundCount = cupRefundCount;
	}

	public long getCupDebitAmount() {
		return cupDebitAmount;
	}

	public void setCupDebitAmount(long cupDebitAmount) {
		this.cupDebitAmount = cupDebitAmount;
	}

	public int getCupDebitCount() {
		return cupDebitCount;
	}

	public void setCupDebitCount(int cupDebitCount) {
		this.cupDebitCount = cupDebitCount;
	}

	public long getCupCreditAmount() {
		return cupCreditAmount;
	}

	public void setCupCreditAmount(long cupCreditAmount) {
		this.cupCreditAmount = cupCreditAmount;
	}

	public int getCupCreditCount() {
		return cupCreditCount;
	}

	public void setCupCreditCount(int cupCreditCount) {
		this.cupCreditCount = cupCreditCount;
	}

	public long getAbrSaleAmount() {
		return abrSaleAmount;
	}

	public void setAbrSaleAmount(long abrSaleAmount) {
		this.abrSaleAmount = abrSaleAmount;
	}

	public int getAbrSaleCount() {
		return abrSaleCount;
	}

	public void setAbrSaleCount(int abrSaleCount) {
		this.abrSaleCount = abrSaleCount;
	}

	public long getAbrRefundAmount() {
		return abrRefundAmount;
	}

	public void setAbrRefundAmount(long abrRefundAmount) {
		this.abrRefundAmount = abrRefundAmount;
	}

	public int getAbrRefundCount() {
		return abrRefundCount;
	}

	public void setAbrRefundCount(int abrRefundCount) {
		this.abrRefundCount = abrRefundCount;
	}

	public long getAbrDebitAmount() {
		return abrDebitAmount;
	}

	public void setAbrDebitAmount(long abrDebitAmount) {
		this.abrDebitAmount = abrDebitAmount;
	}

	public int getAbrDebitCount() {
		return abrDebitCount;
	}

	public void setAbrDebitCount(int abrDebitCount) {
		this.abrDebitCount = abrDebitCount;
	}

	public long getAbrCreditAmount() {
		return abrCreditAmount;
	}

	public void setAbrCreditAmount(long abrCreditAmount) {
		this.abrCreditAmount = abrCreditAmount;
	}

	public int getAbrCreditCount() {
		return abrCreditCount;
	}

	public void setAbrCreditCount(int abrCreditCount) {
		this.abrCreditCount = abrCreditCount;
	}
}
