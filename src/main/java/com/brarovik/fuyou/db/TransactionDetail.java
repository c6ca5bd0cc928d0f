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
 * Mutable holder for one transaction's fields. reset() puts every field back to its default, so an
 * instance can be reused for the next transaction without building a new one.
 */
public class TransactionDetail implements ByteConstants {
	private int pageCount = 0;
	private int pageNo = 0;
	private String packetHead; // 报文头
	private String countryCode; // 国家代码
	private String pinBlockData; // 密码数据
	private String bankName; // 银行名称
	private String bankCode; // 银行代码
	private byte macFlag; // MAC标识
	private byte pinFlag; // PIN标识
	private String track2Data; // 二磁道数据
	private byte entryMode;// 服务点输入方式码
	private byte panSeq;// 卡片序列号
	private String track3Data;// 三磁道数据
	private int retries; // 重试次数
	private int maxRetries; // 最大重试次数
	private String message; // 错误信息
	private int resultCode; // 错误代码
	private String bankMsg; // 银行错误信息
	private String bankHint; // 银行错误提示
	protected String reference; // 参考号
	private String cardNo; // 卡号
	private String cardSn; // 卡序号
	private String cardAid; // 卡AID
	private String batchNo; // 批次号
	private String voucherNo; // 凭证号
	private String invoiceNo; // 发票号
	private String authCode; // 授权号
	private String oldRef; // 原参考号
	private String expiry; // 有效期
	protected String amount; // 金额（字符）
	private String amountText; // 金额（字符）
	private String track2; // 二磁道
	private String track3; // 三磁道
	// 公共部分
	private String pinBlock; // PIN块
	private String pinKey; // PIN密钥
	private byte keyIndex; // 密钥索引
	private byte keyType;
	private String orderNo; // 订单号
	private String terminalSn; // 终端序列号
	private String terminalId; // 终端号
	private String merchantId; // 商户号
	private String operatorId; // 操作员号
	private String signature; // 电子签名
	private String balance; // 余额

	private int type; // 交易类型
	private int status; // 交易状态
	private int slot; // 交易序号
	private byte reprintCount; // 重打次数
	private byte sendCount; // 已发送打印次数
	private byte sendFlag; // 已发送打印标志
	private byte recvFlag; // 已接收打印标志
	private int slotCount; // 总的交易条数
	private String hint;

	private byte[] image;

	private int menuIndex = 0;
	protected TransactionType cardInfo;
	private byte flag;
	private byte delimiter;
	private String header;
	private byte state;
	private int offset;
	private int pageIndex;
	private String branch;
	private String cardHolder;
	private String phone;
	private int retryCount;
	private String extra;
	private byte language;
	private int seqNo; // 交易序号
	private int year;
	private int month;
	private int day;
	private byte retryFlag; // 是否重试
	private long timestamp = Long.MIN_VALUE;
	private byte printFlag;
	private String remark;
	private String receipt;
	private String voucher;
	private String reversal;
	private String rawCode; // 返回码
	private int errorCode = -1;
	private byte settleFlag; // 交易是否已圈
	private byte settleCount; // 圈结算总笔数
	private String tip;
	private String track1;

	/**
	 * All defaults come from reset(), so field initializers and reset must agree for a new record
	 * and a reset one to match.
	 */
	public TransactionDetail() {
		this.reset();
	}

	/**
	 * Every field is assigned here, including type through setType so cardInfo follows it. A field
	 * added later needs a line here, or a reused record carries it over from the previous
	 * transaction.
	 */
	public void reset() {
		this.status = -1;
		this.resultCode = 0;
		this.message = "";
		this.flag = 0;
		// 0x20 is the ASCII space character.
		this.delimiter = (byte) 0x20;
		this.header = "";
		this.setType(-1);
		this.merchantId = "";
		this.terminalId = "";
		this.operatorId = "";
		this.cardNo = "";
		this.expiry = "";
		// Assigned directly, bypassing setServiceCode, so right after reset getServiceCode returns
		// "" rather than "01".
		this.serviceCode = "";
		this.currencyCode = "CUP";
		this.amountText = "";
		this.amount = "";
		this.reference = "";
		// As a signed byte, 0xFF reads back from getState as -1.
		this.state = (byte) 0xFF;
		this.authCode = "";
		this.retries = 0;
		this.maxRetries = 0;
		this.issuer = "";
		this.acquirer = "";
		this.region = "";
		this.offset = 0;
		this.pageIndex = 0;
		this.bankName = "";
		this.bankCode = "";
		this.branch = "";
		this.cardHolder = "";
		this.phone = "";
		this.retryCount = 0;
		this.extra = "";
		this.language = 0;
		this.seqNo = 0;
		this.year = 0;
		this.month = 0;
		this.day = 0;
		this.retryFlag = 0;
		this.pageCount = 0;
		this.pageNo = 0;
		// Same starting value as the field initializer, so a reused record matches a new one.
		this.timestamp = Long.MIN_VALUE;
		this.printFlag = (byte) 0xFF;
		this.receipt = "";
		this.reversal = "";
		this.voucher = "";
		this.tip = "";
		this.balance = "";
		this.signature = "";
		this.pinBlock = "";
		this.remark = "";
		this.hint = "";
		this.rawCode = "";
		this.errorCode = -1;
		this.cardSeq = "";
		this.cardAid = "";
		this.pinKey = "";
		// 0xFF cast to byte is -1, then widened to int as -1, so slot and slotCount start at -1.
		this.slot = (int) (byte) 0xFF;
		this.slotCount = (int) (byte) 0xFF;
		this.batchNo = "";
		this.voucherNo = "";
		this.invoiceNo = "";
		this.oldRef = "";
		this.keyType = 0x00;
		this.keyIndex = 0x00;
		this.macFlag = 0x01;
		this.pinFlag = 0x00;
		this.track2 = "";
		this.track3 = "";
		this.entryMode = 0x00;
		this.panSeq = (byte) 0xFF;
		this.reprintCount = 0;
		this.sendCount = 0;
		this.image = null;
		this.track1 = "";
		this.terminalSn = "";
		this.cardSn = "";
		this.menuIndex = 0;
		this.orderNo = "";
		this.track2Data = "";
		this.track3Data = "";
		this.bankMsg = "";
		this.bankHint = "";
		this.sendFlag = (byte) 0xFF;
		this.recvFlag = 0x00;
		this.packetHead = "";
		this.countryCode = "156";
		this.pinBlockData = "";
		this.settleFlag = (byte) 0xFF;
		this.settleCount = 0;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public byte getFlag() {
		return flag;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public byte getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(byte delimiter) {
		this.delimiter = delimiter;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		// cardInfo is recomputed only when the type actually changes, and any negative type clears
		// it to null. The field starts at 0, so the constructor's reset() call to setType(-1)
		// always counts as a change and leaves cardInfo null.
		if (this.type != type) {
			this.type = type;
			// TransactionTypes is consulted only for types of zero or more.
			cardInfo = this.type > -1 ? TransactionTypes.findByCode(type) : null;
		}
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	private String serviceCode;

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		// 01即使收到的是空， 必须是01
		this.serviceCode = TextUtils.isEmpty(serviceCode) ? "01" : serviceCode;
	}

	private String currencyCode;

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getAmountText() {
		return amountText;
	}

	public void setAmountText(String amountText) {
		this.amountText = amountText;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	private String issuer; // 发卡行

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	private String acquirer; // 收单行

	public String getAcquirer() {
		return acquirer;
	}

	public void setAcquirer(String acquirer) {
		this.acquirer = acquirer;
	}

	private String region;

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public String getCardHolder() {
		return cardHolder;
	}

	public void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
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
			byte[] buffer = new byte[length];

			System.arraycopy(data, start, buffer, 0, length);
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
		if (null != data && data.length > 0 && (start + length) <= data.length) {
			byte[] buffer = new byte[length];

			System.arraycopy(data, start, buffer, 0, length);
			this.track3 = HexUtils.bytesToString(buffer);
		}

	}



	public byte getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(byte entryMode) {
		this.entryMode = entryMode;
	}

	public byte getPanSeq() {
		return panSeq;
	}

	public void setPanSeq(byte panSeq) {
		this.panSeq = panSeq;
	}

	public byte getReprintCount() {
		return reprintCount;
	}

	public void setReprintCount(byte reprintCount) {
		this.reprintCount = reprintCount;
	}
	
	public void incrementReprintCount() {
		// The counter is a byte, so after 127 the next increment wraps to -128.
		this.reprintCount++;
	}
	
	public byte getSendCount() {
		return sendCount;
	}

	public void setSendCount(byte sendCount) {
		this.sendCount = sendCount;
	}
	
	public void incrementSendCount() {
		// Byte counter: wraps from 127 to -128.
		this.sendCount++;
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
	
	public byte[] getImageBytes() {
		return image;
	}

	public void setImage(byte[] data) {
		// Stores the caller's array reference; later changes to that array show through
		// getImageBytes and getImage.
		image = data;
	}
	
	public String getTrack1() {
		return track1;
	}

	public void setTrack1(String track1) {
		this.track1 = track1;
	}

	public String getTerminalSn() {
		return terminalSn;
	}

	public void setTerminalSn(String terminalSn) {
		this.terminalSn = terminalSn;
	}
	

	public String getCardSn() {
		return cardSn;
	}

	public void setCardSn(String cardSn) {
		this.cardSn = cardSn;
	}
	
	public int getMenuIndex() {
    	return menuIndex;
    }
	
    public void setMenuIndex(int index) {
    	menuIndex = index;
    }
    
    public String getOrderNo() {
    	return orderNo;
    }
    
    public void setOrderNo(String orderNo) {
    	this.orderNo = orderNo;
    }


	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public byte getLanguage() {
		return language;
	}

	public void setLanguage(byte language) {
		this.language = language;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public byte getRetryFlag() {
		return retryFlag;
	}

	public void setRetryFlag(byte retryFlag) {
		this.retryFlag = retryFlag;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public byte getPrintFlag() {
		return printFlag;
	}

	public void setPrintFlag(byte printFlag) {
		this.printFlag = printFlag;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	public String getReversal() {
		return reversal;
	}

	public void setReversal(String reversal) {
		this.reversal = reversal;
	}

	public String getVoucher() {
		return voucher;
	}

	public void setVoucher(String voucher) {
		this.voucher = voucher;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getPinBlock() {
		return pinBlock;
	}

	public void setPinBlock(String pinBlock) {
		this.pinBlock = pinBlock;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(byte[] data) {
		try {
			// Decodes as GB2312 and trims surrounding whitespace.
			this.remark = new String(data, "GB2312").trim();
		} catch (UnsupportedEncodingException e) {
			// 编码不可用时保留原值
		}
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getRawCode() {
		return rawCode;
	}

	public void setRawCode(String rawCode) {
		this.rawCode = rawCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	
	private String cardSeq;

	public String getCardSeq() {
		return cardSeq;
	}

	public void setCardSeq(String cardSeq) {
		this.cardSeq = cardSeq;
	}

	public String getCardAid() {
		return cardAid;
	}

	public void setCardAid(String cardAid) {
		this.cardAid = cardAid;
	}
	

	/**
	 * Reads track3Data, not the oldRef field. oldRef is reached only through
	 * getOldRefAlt/setOldRefAlt, so the two pairs hold separate values.
	 */
	public String getOldRef() {
		return track3Data;
	}

	/**
	 * Writes track3Data. setTrack3Data and setTrack3 write track3, a different field, so they
	 * never change this value.
	 */
	public void setOldRef(String oldRef) {
		this.track3Data = oldRef;
	}
	


	public String getPinKey() {
		return pinKey;
	}

	public void setPinKey(String pinKey) {
		this.pinKey = pinKey;
	}
	

	public void setPinKeyData(byte[] data, int start, int length) {
		// Unlike the track setters, this check uses <=, so a slice ending exactly at data.length
		// is accepted. Otherwise pinKey keeps its previous value.
		if (null != data && (start + length) <= data.length) {
			this.pinKey = ByteCodec.readString(data, start, length);
		}

	}
	
	/*
	 * 小票流水号
	 */
	public String getVoucherNo() {
		// Reads track2Data, not the voucherNo field. voucherNo backs getInvoiceNo instead.
		return track2Data;
	}
	
	/**
	 * Writes track2Data. setTrack2Data fills track2, so the two never overwrite each other.
	 */
	public void setVoucherNo(String no) {
		track2Data = no;
	}
	
	public int getSlot() {
		return slot;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public int getSlotCount() {
		return slotCount;
	}

	public void setSlotCount(int slotCount) {
		this.slotCount = slotCount;
	}	

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	/**
	 * 取票据号
	 */
	public String getInvoiceNo() {
		// Reads voucherNo, not invoiceNo. The invoiceNo field is reached only through
		// getInvoiceNoAlt.
		return voucherNo;
	}
	
	/**
	 * 设置票据号
	 */
	public void setInvoiceNo(String no) {
		voucherNo = no;
	}

	/**
	 * The invoiceNo field, independent of getInvoiceNo/setInvoiceNo.
	 */
	public String getInvoiceNoAlt() {
		return invoiceNo;
	}

	public void setInvoiceNoAlt(String invoiceNoAlt) {
		this.invoiceNo = invoiceNoAlt;
	}

	/**
	 * The oldRef field, independent of getOldRef/setOldRef.
	 */
	public String getOldRefAlt() {
		return oldRef;
	}

	public void setOldRefAlt(String oldRefAlt) {
		this.oldRef = oldRefAlt;
	}

	public byte getKeyType() {
		return keyType;
	}

	public void setKeyType(byte keyType) {
		this.keyType = keyType;
	}

	public byte getKeyIndex() {
		return keyIndex;
	}

	public void setKeyIndex(byte keyIndex) {
		this.keyIndex = keyIndex;
	}

	public byte getMacFlag() {
		return macFlag;
	}

	public void setMacFlag(byte macFlag) {
		this.macFlag = macFlag;
	}

	public byte getPinFlag() {
		return pinFlag;
	}

	public void setPinFlag(byte pinFlag) {
		this.pinFlag = pinFlag;
	}

	public String getBankMsg() {
		return bankMsg;
	}

	public void setBankMsg(String bankMsg) {
		this.bankMsg = bankMsg;
	}

	public String getBankHint() {
		return bankHint;
	}

	public void setBankHint(String bankHint) {
		this.bankHint = bankHint;
	}

	public byte getSendFlag() {
		return sendFlag;
	}

	public void setSendFlag(byte sendFlag) {
		this.sendFlag = sendFlag;
	}

	public byte getRecvFlag() {
		return recvFlag;
	}

	public void setRecvFlag(byte recvFlag) {
		this.recvFlag = recvFlag;
	}

	public String getPacketHead() {
		return packetHead;
	}

	public void setPacketHead(String packetHead) {
		this.packetHead = packetHead;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getPinBlockData() {
		return pinBlockData;
	}

	public void setPinBlockData(String pinBlockData) {
		this.pinBlockData = pinBlockData;
	}

	public void setPinBlockBytes(byte[] data, int start, int length) {
		// Same <= rule as setPinKeyData. An out-of-range slice leaves pinBlockData unchanged.
		if (null != data && (start + length) <= data.length) {
			this.pinBlockData = ByteCodec.readString(data, start, length);
		}

	}

	public byte getSettleFlag() {
		return settleFlag;
	}

	public void setSettleFlag(byte settleFlag) {
		this.settleFlag = settleFlag;
	}

	public byte getSettleCount() {
		return settleCount;
	}

	public void setSettleCount(byte settleCount) {
		this.settleCount = settleCount;
	}
	
	public void incrementSettleCount() {
		// Byte counter: wraps from 127 to -128.
		this.settleCount++;
	}	
}
