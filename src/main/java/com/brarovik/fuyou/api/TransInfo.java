/*
 * Plain bean that passes one transaction to and from the caller. The first eight fields are inputs
 * such as card number and original-transaction keys, and the rest are results filled after
 * processing. It has no reset and no logic, so ints start at 0 and strings at null. An instance
 * reused for a second transaction keeps every field the first one set.
 */
package com.brarovik.fuyou.api;

/**
 * 交易信息：调用方传入的输入项（卡号、授权码、有效期、原交易信息、金额）和交易结果。
 */
public class TransInfo {
	/**
	 * Names and types differ from TransactionDetail in places: authCode versus authorizationCode,
	 * and oldRRN and oldTID versus oldRrn and oldTid. Several int fields here are byte or long
	 * there, so copying between the two is field by field with conversions.
	 */
	private String pan;
	private String authCode;
	private String expiryDate;
	/**
	 * oldBatch and oldTrace start at 0 here, whereas TransactionDetail.reset starts its matching
	 * fields at -1. The two classes therefore disagree on what an unset original number looks
	 * like.
	 */
	private int oldBatch;
	private int oldTrace;
	private String oldTransDate;
	private String oldRRN;
	/**
	 * transAmount is an int, so its largest value is 2147483647 in whatever unit the caller uses.
	 */
	private int transAmount;
	private String acquirerCode;
	private int batchNumber;
	private String issuerCode;
	private String merchantName;
	private String mid;
	private String oldAuthCode;
	private String oldTID;
	/**
	 * respCode and respDesc are independent strings, and nothing here ties respDesc to respCode or
	 * to EnumTransErrCode.
	 */
	private String respCode;
	private String respDesc;
	private String rrn;
	private String tid;
	private int trace;
	/**
	 * balance is an int, while TransactionDetail.balanceAmount is a long starting at
	 * Long.MIN_VALUE. An (int) cast of that start value yields 0, so an unset balance would read
	 * as zero here.
	 */
	private int balance;
	private String transDate;
	private String transTime;
	/**
	 * transType, entryMode and offlineFlag are ints here, and widening a byte such as
	 * TransactionDetail.offlineFlag keeps its sign.
	 */
	private int transType;
	private int entryMode;
	private int offlineFlag;
	private String issuerName;
	private String acquirerName;
	/**
	 * csn is an int, while TransactionDetail stores csn as a byte starting at (byte) 0xFF.
	 * Widening that byte gives -1, and only masking with 0xFF gives 255.
	 */
	private int csn;
	/**
	 * The string fields from here to atc hold whatever text the setter receives, with no length or
	 * hex check.
	 */
	private String unpredictableNumber;
	private String tc;
	private String arqc;
	private String tvr;
	private String aid;
	private String tsi;
	private String appLabel;
	private String appName;
	private String aip;
	private String iad;
	private String atc;

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public int getOldBatch() {
		return oldBatch;
	}

	public void setOldBatch(int oldBatch) {
		this.oldBatch = oldBatch;
	}

	public int getOldTrace() {
		return oldTrace;
	}

	public void setOldTrace(int oldTrace) {
		this.oldTrace = oldTrace;
	}

	public String getOldTransDate() {
		return oldTransDate;
	}

	public void setOldTransDate(String oldTransDate) {
		this.oldTransDate = oldTransDate;
	}

	public String getOldRRN() {
		return oldRRN;
	}

	public void setOldRRN(String oldRRN) {
		this.oldRRN = oldRRN;
	}

	public int getTransAmount() {
		return transAmount;
	}

	public void setTransAmount(int transAmount) {
		this.transAmount = transAmount;
	}

	public String getAcquirerCode() {
		return acquirerCode;
	}

	public void setAcquirerCode(String acquirerCode) {
		this.acquirerCode = acquirerCode;
	}

	public int getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(int batchNumber) {
		this.batchNumber = batchNumber;
	}

	public String getIssuerCode() {
		return issuerCode;
	}

	public void setIssuerCode(String issuerCode) {
		this.issuerCode = issuerCode;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getOldAuthCode() {
		return oldAuthCode;
	}

	public void setOldAuthCode(String oldAuthCode) {
		this.oldAuthCode = oldAuthCode;
	}

	public String getOldTID() {
		return oldTID;
	}

	public void setOldTID(String oldTID) {
		this.oldTID = oldTID;
	}

	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public String getRespDesc() {
		return respDesc;
	}

	public void setRespDesc(String respDesc) {
		this.respDesc = respDesc;
	}

	public String getRrn() {
		return rrn;
	}

	public void setRrn(String rrn) {
		this.rrn = rrn;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public int getTrace() {
		return trace;
	}

	public void setTrace(int trace) {
		this.trace = trace;
	}

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public String getTransDate() {
		return transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public String getTransTime() {
		return transTime;
	}

	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}

	public int getTransType() {
		return transType;
	}

	public void setTransType(int transType) {
		this.transType = transType;
	}

	public int getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(int entryMode) {
		this.entryMode = entryMode;
	}

	public int getOfflineFlag() {
		return offlineFlag;
	}

	public void setOfflineFlag(int offlineFlag) {
		this.offlineFlag = offlineFlag;
	}

	public String getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public String getAcquirerName() {
		return acquirerName;
	}

	public void setAcquirerName(String acquirerName) {
		this.acquirerName = acquirerName;
	}

	public int getCsn() {
		return csn;
	}

	public void setCsn(int csn) {
		this.csn = csn;
	}

	public String getUnpredictableNumber() {
		return unpredictableNumber;
	}

	public void setUnpredictableNumber(String unpredictableNumber) {
		this.unpredictableNumber = unpredictableNumber;
	}

	public String getTc() {
		return tc;
	}

	public void setTc(String tc) {
		this.tc = tc;
	}

	public String getArqc() {
		return arqc;
	}

	public void setArqc(String arqc) {
		this.arqc = arqc;
	}

	public String getTvr() {
		return tvr;
	}

	public void setTvr(String tvr) {
		this.tvr = tvr;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getTsi() {
		return tsi;
	}

	public void setTsi(String tsi) {
		this.tsi = tsi;
	}

	public String getAppLabel() {
		return appLabel;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAip() {
		return aip;
	}

	public void setAip(String aip) {
		this.aip = aip;
	}

	public String getIad() {
		return iad;
	}

	public void setIad(String iad) {
		this.iad = iad;
	}

	public String getAtc() {
		return atc;
	}

	public void setAtc(String atc) {
		this.atc = atc;
	}
}
