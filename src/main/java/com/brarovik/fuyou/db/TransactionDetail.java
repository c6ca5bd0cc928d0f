/*
 * Holds every field of one card transaction in memory, with defaults that reset() assigns and the
 * constructor applies. Most setters store their argument as given, but a few do more. setType
 * keeps typeSpec in step with the type code through TransactionTypes.findByCode, and setOperatorNo
 * replaces an empty value. The byte-slice setters copy part of a buffer into track2, track3,
 * iccData or scriptIccData, and getImage decodes the stored image bytes each time. Nothing here is
 * synchronized, so an instance shared between threads needs outside locking.
 */
package com.brarovik.fuyou.db;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.business.TransactionType;
import com.brarovik.fuyou.business.TransactionTypes;
import com.brarovik.util.ByteCodec;
import com.brarovik.util.HexUtils;

import java.io.UnsupportedEncodingException;

/**
 * Mutable holder for one transaction's fields, most of them named after the trans_detail column
 * that stores them. reset() puts every field back to its default, so an instance can be reused for
 * the next transaction without building a new one.
 */
public class TransactionDetail implements ByteConstants {
	private int bonus = 0;
	private int selfPayAmount = 0;
	private String arpc; // ARPC
	private String transCurrencyCode; // 交易货币代码
	private String scriptIccData; // 脚本结果的IC卡数据
	private String idNumber; // 证件号码
	private String cvn; // CVN
	/**
	 * reset sets offlineFlag to 0x01, unlike the other flags, which start at 0x00 or (byte) 0xFF.
	 */
	private byte offlineFlag; // 脱机交易标识
	private byte batchFlag;
	private String termCap; // 终端能力
	/**
	 * uploadTransFlag starts at 0x00, while uploadSignFlag, uploadRiskFlag and scriptUploadFlag
	 * start at (byte) 0xFF, which their getters return as -1.
	 */
	private byte uploadTransFlag; // 交易上送标识
	private byte uploadSignFlag; // 签名上送标识
	private String productIdentity; // 产品标识
	/**
	 * An int in 分 tops out at 2147483647, that is 21474836.47 yuan.
	 */
	private int transAmount; // 交易金额(分)
	private int tipAmount; // 小费金额
	private String pan; // 卡号
	private int trace; // 交易流水号
	private String settleDate; // 清算日期
	private String panIn; // 转入卡卡号
	/**
	 * Protected, as are acquirerId and typeSpec, so a subclass can assign them without going
	 * through the setters.
	 */
	protected String issuerId; // 发卡行标识
	private String authorizationCode; // 授权码
	private String mid; // 商户号
	private String atc; // ATC
	private String oldTransDate; // 原交易日期
	private String oldRrn; // 原交易参考号
	private String oldAuthCode; // 原交易授权码
	private String authBankCode; // 授权行代码
	private String oldTid; // 原交易终端号
	private String rrn; // 交易参考号
	protected String acquirerId; // 收单行标识
	private String acquirerCode; // 收单行代码
	/**
	 * Filled either as a string or from a byte slice through HexUtils.bytesToString in
	 * setTrack2Data.
	 */
	private String track2; // 二磁道
	private String track3; // 三磁道
	// 公共部分
	private String appLabel; // 应用标签
	/**
	 * Two setters fill it: one stores a string as given, the other reads a slice of a byte buffer
	 * through ByteCodec.readString.
	 */
	private String iccData; // IC卡数据(55域)
	private byte adjustFlag; // 调整标识
	private byte voidFlag;
	private String merchantName; // 商户名称
	private String tid; // 终端号
	/**
	 * The year is kept apart in transYear, and all three date and time strings start empty.
	 */
	private String transDate; // 交易日期(MMDD)
	private String transYear; // 交易年份
	private String transTime; // 交易时间(hhmmss)
	private String tsi; // TSI
	private String aid; // AID

	private int type; // 交易类型
	private int recordId; // 记录ID(_id)
	private int oldTrace; // 原交易流水号
	private byte uploadTransTimes; // 交易上送次数
	private byte uploadSignTimes; // 签名上送次数
	private byte uploadRiskFlag; // 风险交易上送标识
	private byte uploadBatchFlag; // 批上送标识
	private int oldBatch; // 原交易批次号
	private String aip;

	/**
	 * Raw image bytes, which getImage turns into a Bitmap on demand.
	 */
	private byte[] image;

	private int batchNumber = 0;
	/**
	 * No accessor for typeSpec exists in this class, and setType is the only method that assigns
	 * it. A direct write from a subclass can leave it out of step with type.
	 */
	protected TransactionType typeSpec;
	private byte posEntryMode;
	private byte pinMode;
	private String expiryDate;
	private byte authType;
	private int hostTextPrintOpt;
	private int idType;
	private String mobileNumber;
	private String signMobile;
	private String rsvNumber;
	/**
	 * The installment fields are plain ints that reset zeroes. Nothing here checks that
	 * firstTermAmount, fee, firstTermFee and perTermFee agree with installment or transAmount.
	 */
	private int installment;
	private String goodsCode;
	private byte feePayType;
	private int firstTermAmount; // 首期金额
	private int fee;
	private int firstTermFee;
	private int perTermFee;
	private byte bonusType; // 积分类型
	/**
	 * Long.MIN_VALUE differs from every ordinary balance, including 0, so comparing with it tells
	 * a record whose balance was never set from one set to 0.
	 */
	private long balanceAmount = Long.MIN_VALUE;
	private byte csn;
	private String appName;
	private String unpredictableNumber;
	private String arqc;
	private String tc;
	private String iad; // 发卡行应用数据
	/**
	 * ecBalance starts at -1 rather than 0, in both the initializer and reset.
	 */
	private int ecBalance = -1;
	private byte scriptUploadFlag; // 脚本结果上送标识
	private byte scriptUploadTimes; // 脚本结果上送次数
	private String tvr;
	/**
	 * Empty after reset, and it has no byte[] setter, unlike appName.
	 */
	private String cardHolderName;

	/**
	 * All defaults come from reset(), so field initializers and reset must agree for a new record
	 * and a reset one to match.
	 */
	public TransactionDetail() {
		// Field initializers run before this body, so reset's assignments replace them. bonus,
		// selfPayAmount, batchNumber, balanceAmount and ecBalance all end with reset's values.
		this.reset();
	}

	/**
	 * Every field is assigned here, including type through setType so typeSpec follows it. A field
	 * added later needs a line here, or a reused record carries it over from the previous
	 * transaction.
	 */
	public void reset() {
		// getRecordId returns -1 until setRecordId is called.
		this.recordId = -1;
		this.trace = 0;
		this.pan = "";
		this.posEntryMode = 0;
		// 0x20 is the ASCII space character.
		this.pinMode = (byte) 0x20;
		this.expiryDate = "";
		// On a reused record of type 5 this sets type to -1 and nulls typeSpec. If type is already
		// -1, the call changes nothing.
		this.setType(-1);
		this.transYear = "";
		this.transDate = "";
		this.transTime = "";
		this.authorizationCode = "";
		this.rrn = "";
		// Assigned directly, bypassing setOperatorNo, so right after reset getOperatorNo returns
		// "" rather than "01".
		this.operatorNo = "";
		// cardOrganization defaults to "CUP", not an empty string, so a record that never sets it
		// still reports that value.
		this.cardOrganization = "CUP";
		this.acquirerCode = "";
		this.acquirerId = "";
		this.issuerId = "";
		// As a signed byte, 0xFF reads back from getAuthType as -1.
		this.authType = (byte) 0xFF;
		this.authBankCode = "";
		this.transAmount = 0;
		this.tipAmount = 0;
		this.hostText1 = "";
		this.hostText2 = "";
		this.hostText3 = "";
		this.hostTextPrintOpt = 0;
		this.idType = 0;
		this.idNumber = "";
		this.cvn = "";
		this.mobileNumber = "";
		this.signMobile = "";
		this.rsvNumber = "";
		this.installment = 0;
		this.goodsCode = "";
		this.feePayType = 0;
		this.firstTermAmount = 0;
		this.fee = 0;
		this.firstTermFee = 0;
		this.perTermFee = 0;
		this.bonusType = 0;
		this.bonus = 0;
		this.selfPayAmount = 0;
		// Same starting value as the field initializer, so a reused record matches a new one.
		this.balanceAmount = Long.MIN_VALUE;
		// Read back through getCsn as -1.
		this.csn = (byte) 0xFF;
		this.unpredictableNumber = "";
		this.tc = "";
		this.arqc = "";
		this.tvr = "";
		this.aid = "";
		this.tsi = "";
		this.appLabel = "";
		this.appName = "";
		this.aip = "";
		this.iad = "";
		this.ecBalance = -1;
		// Like operatorNo, cardOrganization and hostText1 to hostText3, scriptResult is declared
		// further down without an initializer, so this line is its only default.
		this.scriptResult = "";
		this.atc = "";
		this.iccData = "";
		// 0xFF cast to byte is -1, then widened to int as -1, so oldTrace and oldBatch start at -1.
		this.oldTrace = (byte) 0xFF;
		this.oldBatch = (byte) 0xFF;
		this.oldTransDate = "";
		this.oldRrn = "";
		this.oldAuthCode = "";
		this.oldTid = "";
		this.voidFlag = 0x00;
		this.adjustFlag = 0x00;
		this.offlineFlag = 0x01;
		this.batchFlag = 0x00;
		this.track2 = "";
		this.track3 = "";
		this.uploadTransFlag = 0x00;
		this.uploadSignFlag = (byte) 0xFF;
		this.uploadTransTimes = 0;
		this.uploadSignTimes = 0;
		// With image null, both getImage and getImageBytes return null.
		this.image = null;
		this.cardHolderName = "";
		this.tid = "";
		this.mid = "";
		this.batchNumber = 0;
		this.merchantName = "";
		this.termCap = "";
		this.productIdentity = "";
		this.settleDate = "";
		this.panIn = "";
		this.uploadRiskFlag = (byte) 0xFF;
		this.uploadBatchFlag = 0x00;
		this.arpc = "";
		// The only currency-related field, and it defaults to the string "156" rather than empty.
		// A record keeps this code unless setTransCurrencyCode replaces it.
		this.transCurrencyCode = "156";
		this.scriptIccData = "";
		this.scriptUploadFlag = (byte) 0xFF;
		this.scriptUploadTimes = 0;
	}

	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public int getTrace() {
		return trace;
	}

	public void setTrace(int trace) {
		this.trace = trace;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public byte getPosEntryMode() {
		return posEntryMode;
	}

	public void setPosEntryMode(byte posEntryMode) {
		this.posEntryMode = posEntryMode;
	}

	public byte getPinMode() {
		return pinMode;
	}

	public void setPinMode(byte pinMode) {
		this.pinMode = pinMode;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		// typeSpec is recomputed only when the type actually changes, and any negative type clears
		// it to null. The field starts at 0, so the constructor's reset() call to setType(-1)
		// always counts as a change and leaves typeSpec null.
		if (this.type != type) {
			this.type = type;
			// TransactionTypes is consulted only for types of zero or more.
			typeSpec = this.type > -1 ? TransactionTypes.findByCode(type) : null;
		}
	}

	public String getTransYear() {
		return transYear;
	}

	public void setTransYear(String transYear) {
		this.transYear = transYear;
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

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public String getRrn() {
		return rrn;
	}

	public void setRrn(String rrn) {
		this.rrn = rrn;
	}

	/**
	 * No initializer, so the constructor's reset gives it "", a value setOperatorNo can never
	 * store.
	 */
	private String operatorNo;

	public String getOperatorNo() {
		return operatorNo;
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so both store "01". A blank " " is not empty and
	 * is stored as is, and so is "02".
	 */
	public void setOperatorNo(String operatorNo) {
		// 01即使收到的是空， 必须是01
		this.operatorNo = TextUtils.isEmpty(operatorNo) ? "01" : operatorNo;
	}

	private String cardOrganization;

	public String getCardOrganization() {
		return cardOrganization;
	}

	public void setCardOrganization(String cardOrganization) {
		this.cardOrganization = cardOrganization;
	}

	/**
	 * acquirerCode and acquirerId are separate fields with separate setters, and setting one does
	 * not touch the other.
	 */
	public String getAcquirerCode() {
		return acquirerCode;
	}

	public void setAcquirerCode(String acquirerCode) {
		this.acquirerCode = acquirerCode;
	}

	public String getAcquirerId() {
		return acquirerId;
	}

	public void setAcquirerId(String acquirerId) {
		this.acquirerId = acquirerId;
	}

	public String getIssuerId() {
		return issuerId;
	}

	public void setIssuerId(String issuerId) {
		this.issuerId = issuerId;
	}

	public byte getAuthType() {
		return authType;
	}

	/**
	 * Storing (byte) 0xFF, which reads back as -1, restores the reset value.
	 */
	public void setAuthType(byte authType) {
		this.authType = authType;
	}

	public String getAuthBankCode() {
		return authBankCode;
	}

	public void setAuthBankCode(String authBankCode) {
		this.authBankCode = authBankCode;
	}

	public int getTransAmount() {
		return transAmount;
	}

	public void setTransAmount(int transAmount) {
		this.transAmount = transAmount;
	}

	/**
	 * tipAmount is kept apart from transAmount, and no method here adds the two.
	 */
	public int getTipAmount() {
		return tipAmount;
	}

	public void setTipAmount(int tipAmount) {
		this.tipAmount = tipAmount;
	}

	/**
	 * The three host texts and hostTextPrintOpt are stored separately, and no method here combines
	 * them.
	 */
	private String hostText1;

	public String getHostText1() {
		return hostText1;
	}

	public void setHostText1(String hostText1) {
		this.hostText1 = hostText1;
	}

	private String hostText2;

	public String getHostText2() {
		return hostText2;
	}

	public void setHostText2(String hostText2) {
		this.hostText2 = hostText2;
	}

	private String hostText3;

	public String getHostText3() {
		return hostText3;
	}

	public void setHostText3(String hostText3) {
		this.hostText3 = hostText3;
	}

	public int getHostTextPrintOpt() {
		return hostTextPrintOpt;
	}

	public void setHostTextPrintOpt(int hostTextPrintOpt) {
		this.hostTextPrintOpt = hostTextPrintOpt;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public int getIdType() {
		return idType;
	}

	public void setIdType(int idType) {
		this.idType = idType;
	}

	public String getCvn() {
		return cvn;
	}

	public void setCvn(String cvn) {
		this.cvn = cvn;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getSignMobile() {
		return signMobile;
	}

	public void setSignMobile(String signMobile) {
		this.signMobile = signMobile;
	}

	public String getRsvNumber() {
		return rsvNumber;
	}

	public void setRsvNumber(String rsvNumber) {
		this.rsvNumber = rsvNumber;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public void setTrack2Data(byte[] data, int start, int length) {
		// A slice may end exactly at the last byte: with data.length 10, start 2 and length 8,
		// 10 <= 10 holds. On null, empty or out-of-range input, track2 keeps its previous value.
		if (null != data && data.length > 0 && (start + length) <= data.length) {
			// A negative length passes the range check but makes this allocation throw
			// NegativeArraySizeException. A negative start also passes, and System.arraycopy then
			// throws IndexOutOfBoundsException.
			byte[] buffer = new byte[length];

			System.arraycopy(data, start, buffer, 0, length);
			// track2 is replaced only after the copy succeeds, so a throw leaves the old value in
			// place.
			this.track2 = HexUtils.bytesToString(buffer);
		}

	}

	public String getTrack3() {
		return track3;
	}

	public void setTrack3(String track3) {
		this.track3 = track3;
	}

	
	/**
	 * Same rule as setTrack2Data: the slice must end within the data, or track3 is left
	 * unchanged.
	 */
	public void setTrack3Data(byte[] data, int start, int length) {
		// The same negative start or length cases throw here as in setTrack2Data.
		if (null != data && data.length > 0 && (start + length) <= data.length) {
			byte[] buffer = new byte[length];

			System.arraycopy(data, start, buffer, 0, length);
			this.track3 = HexUtils.bytesToString(buffer);
		}

	}



	public byte getUploadTransFlag() {
		return uploadTransFlag;
	}

	public void setUploadTransFlag(byte uploadTransFlag) {
		this.uploadTransFlag = uploadTransFlag;
	}

	public byte getUploadSignFlag() {
		return uploadSignFlag;
	}

	public void setUploadSignFlag(byte uploadSignFlag) {
		this.uploadSignFlag = uploadSignFlag;
	}

	/**
	 * Counts are stored, not derived: setUploadTransTimes overwrites whatever the increment helper
	 * has accumulated.
	 */
	public byte getUploadTransTimes() {
		return uploadTransTimes;
	}

	public void setUploadTransTimes(byte uploadTransTimes) {
		this.uploadTransTimes = uploadTransTimes;
	}
	
	public void incrementUploadTransTimes() {
		// The counter is a byte, so after 127 the next increment wraps to -128.
		this.uploadTransTimes++;
	}
	
	public byte getUploadSignTimes() {
		return uploadSignTimes;
	}

	public void setUploadSignTimes(byte uploadSignTimes) {
		this.uploadSignTimes = uploadSignTimes;
	}
	
	public void incrementUploadSignTimes() {
		// Byte counter: wraps from 127 to -128.
		this.uploadSignTimes++;
	}
	
	public Bitmap getImage() {
		// With no image stored, null is returned without calling the decoder.
		if (null == image) {
			return null;
		}
		// Decodes a new Bitmap on every call. BitmapFactory returns null when the bytes are not a
		// decodable image.
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}
	
	/**
	 * Returns the stored array itself, so a caller that changes it also changes what getImage
	 * decodes.
	 */
	public byte[] getImageBytes() {
		return image;
	}

	public void setImage(byte[] data) {
		// Stores the caller's array reference; later changes to that array show through
		// getImageBytes and getImage.
		image = data;
	}
	
	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}
	

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}
	
	/**
	 * Starts at 0 after reset, unlike oldBatch, which starts at -1.
	 */
	public int getBatchNumber() {
    	return batchNumber;
    }
	
    public void setBatchNumber(int number) {
    	batchNumber = number;
    }
    
    public String getMerchantName() {
    	return merchantName;
    }
    
    public void setMerchantName(String merchantName) {
    	this.merchantName = merchantName;
    }


	public int getInstallment() {
		return installment;
	}

	public void setInstallment(int installment) {
		this.installment = installment;
	}

	public String getGoodsCode() {
		return goodsCode;
	}

	public void setGoodsCode(String goodsCode) {
		this.goodsCode = goodsCode;
	}

	public byte getFeePayType() {
		return feePayType;
	}

	public void setFeePayType(byte feePayType) {
		this.feePayType = feePayType;
	}

	public int getFirstTermAmount() {
		return firstTermAmount;
	}

	public void setFirstTermAmount(int firstTermAmount) {
		this.firstTermAmount = firstTermAmount;
	}

	public int getFee() {
		return fee;
	}

	public void setFee(int fee) {
		this.fee = fee;
	}

	public int getFirstTermFee() {
		return firstTermFee;
	}

	public void setFirstTermFee(int firstTermFee) {
		this.firstTermFee = firstTermFee;
	}

	public int getPerTermFee() {
		return perTermFee;
	}

	public void setPerTermFee(int perTermFee) {
		this.perTermFee = perTermFee;
	}

	public byte getBonusType() {
		return bonusType;
	}

	public void setBonusType(byte bonusType) {
		this.bonusType = bonusType;
	}

	public int getBonus() {
		return bonus;
	}

	public void setBonus(int bonus) {
		this.bonus = bonus;
	}

	public int getSelfPayAmount() {
		return selfPayAmount;
	}

	public void setSelfPayAmount(int selfPayAmount) {
		this.selfPayAmount = selfPayAmount;
	}

	public long getBalanceAmount() {
		return balanceAmount;
	}

	/**
	 * Passing Long.MIN_VALUE makes the record look as if no balance was ever set.
	 */
	public void setBalanceAmount(long balanceAmount) {
		this.balanceAmount = balanceAmount;
	}

	public byte getCsn() {
		return csn;
	}

	/**
	 * Takes a byte, so a sequence number above 127 must be cast in and comes out negative: (byte)
	 * 200 reads back as -56.
	 */
	public void setCsn(byte csn) {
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

	/**
	 * A literal null argument matches both setAppName overloads and does not compile. A null
	 * byte[] variable makes the String constructor throw NullPointerException.
	 */
	public void setAppName(byte[] data) {
		// trim removes every leading and trailing char up to U+0020, so a name padded with 0x00 or
		// 0x20 bytes comes back without the padding.
		try {
			// Decodes as GB2312 and trims surrounding whitespace.
			this.appName = new String(data, "GB2312").trim();
		} catch (UnsupportedEncodingException e) {
			// 编码不可用时保留原值
		}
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

	public int getEcBalance() {
		return ecBalance;
	}

	/**
	 * Passing -1 restores the reset value, which cannot be told apart from an unset balance.
	 */
	public void setEcBalance(int ecBalance) {
		this.ecBalance = ecBalance;
	}

	
	private String scriptResult;

	public String getScriptResult() {
		return scriptResult;
	}

	public void setScriptResult(String scriptResult) {
		this.scriptResult = scriptResult;
	}

	public String getAtc() {
		return atc;
	}

	public void setAtc(String atc) {
		this.atc = atc;
	}
	

	public String getProductIdentity() {
		return productIdentity;
	}

	public void setProductIdentity(String productIdentity) {
		this.productIdentity = productIdentity;
	}
	


	public String getIccData() {
		return iccData;
	}

	/**
	 * Stores the string as given, null included. Only the slice overload checks its input.
	 */
	public void setIccData(String iccData) {
		this.iccData = iccData;
	}
	

	public void setIccData(byte[] data, int start, int length) {
		// Unlike the track setters, this check uses <=, so a slice ending exactly at data.length
		// is accepted. Otherwise iccData keeps its previous value.
		if (null != data && (start + length) <= data.length) {
			// An empty array with start 0 and length 0 passes this check and is handed to
			// ByteCodec.readString. The track setters instead leave their field unchanged for an
			// empty array.
			this.iccData = ByteCodec.readString(data, start, length);
		}

	}
	
	public String getTermCap() {
		return termCap;
	}
	
	public void setTermCap(String cap) {
		termCap = cap;
	}
	
	/**
	 * Starts at -1 after reset, so a 0 here was set by a caller.
	 */
	public int getOldTrace() {
		return oldTrace;
	}

	public void setOldTrace(int oldTrace) {
		this.oldTrace = oldTrace;
	}

	public int getOldBatch() {
		return oldBatch;
	}

	public void setOldBatch(int oldBatch) {
		this.oldBatch = oldBatch;
	}	

	public String getOldTransDate() {
		return oldTransDate;
	}

	public void setOldTransDate(String oldTransDate) {
		this.oldTransDate = oldTransDate;
	}
	public String getOldRrn() {
		return oldRrn;
	}
	
	/**
	 * The parameter is named rrn, but only oldRrn changes and the rrn field is left as it was.
	 */
	public void setOldRrn(String rrn) {
		oldRrn = rrn;
	}

	public String getOldAuthCode() {
		return oldAuthCode;
	}

	public void setOldAuthCode(String oldAuthCode) {
		this.oldAuthCode = oldAuthCode;
	}

	public String getOldTid() {
		return oldTid;
	}

	public void setOldTid(String oldTid) {
		this.oldTid = oldTid;
	}

	public byte getVoidFlag() {
		return voidFlag;
	}

	public void setVoidFlag(byte voidFlag) {
		this.voidFlag = voidFlag;
	}

	public byte getAdjustFlag() {
		return adjustFlag;
	}

	public void setAdjustFlag(byte adjustFlag) {
		this.adjustFlag = adjustFlag;
	}

	public byte getOfflineFlag() {
		return offlineFlag;
	}

	/**
	 * Any byte is stored, and after reset it reads 1 until this is called.
	 */
	public void setOfflineFlag(byte offlineFlag) {
		this.offlineFlag = offlineFlag;
	}

	public byte getBatchFlag() {
		return batchFlag;
	}

	public void setBatchFlag(byte batchFlag) {
		this.batchFlag = batchFlag;
	}

	public String getSettleDate() {
		return settleDate;
	}

	public void setSettleDate(String settleDate) {
		this.settleDate = settleDate;
	}

	public String getPanIn() {
		return panIn;
	}

	public void setPanIn(String panIn) {
		this.panIn = panIn;
	}

	public byte getUploadRiskFlag() {
		return uploadRiskFlag;
	}

	public void setUploadRiskFlag(byte uploadRiskFlag) {
		this.uploadRiskFlag = uploadRiskFlag;
	}

	public byte getUploadBatchFlag() {
		return uploadBatchFlag;
	}

	public void setUploadBatchFlag(byte uploadBatchFlag) {
		this.uploadBatchFlag = uploadBatchFlag;
	}

	public String getArpc() {
		return arpc;
	}

	public void setArpc(String arpc) {
		this.arpc = arpc;
	}

	public String getTransCurrencyCode() {
		return transCurrencyCode;
	}

	/**
	 * Stores any string, including null, in place of the "156" default.
	 */
	public void setTransCurrencyCode(String transCurrencyCode) {
		this.transCurrencyCode = transCurrencyCode;
	}

	public String getScriptIccData() {
		return scriptIccData;
	}

	public void setScriptIccData(String scriptIccData) {
		this.scriptIccData = scriptIccData;
	}

	public void setScriptIccData(byte[] data, int start, int length) {
		// Same <= rule as setIccData. An out-of-range slice leaves scriptIccData unchanged.
		if (null != data && (start + length) <= data.length) {
			// The same negative start or length cases throw here as in the track setters, and the
			// text comes from ByteCodec.readString, not HexUtils.bytesToString.
			this.scriptIccData = ByteCodec.readString(data, start, length);
		}

	}

	public byte getScriptUploadFlag() {
		return scriptUploadFlag;
	}

	public void setScriptUploadFlag(byte scriptUploadFlag) {
		this.scriptUploadFlag = scriptUploadFlag;
	}

	public byte getScriptUploadTimes() {
		return scriptUploadTimes;
	}

	/**
	 * Overwrites the count that incrementScriptUploadTimes builds up, and setting 0 restarts it.
	 */
	public void setScriptUploadTimes(byte scriptUploadTimes) {
		this.scriptUploadTimes = scriptUploadTimes;
	}
	
	public void incrementScriptUploadTimes() {
		// Byte counter: wraps from 127 to -128.
		this.scriptUploadTimes++;
	}	
}
