/*
 * Holds one application's terminal parameters and turns them into a run of tag, length and value
 * with toTlvBytes. reset sets every string to empty, every number to zero and recordId to -1, so a
 * fresh object serializes only the tags that are written without a check. Setters store values as
 * given. Format checks happen only during serialization, where a field of the wrong length is left
 * out rather than rejected.
 */
package com.brarovik.fuyou.db;

import com.brarovik.util.ByteUtils;
import com.brarovik.util.HexUtils;

/**
 * 终端参数数据表操作
 */
public class EmvParam{
	
	private int recordId; //记录ID
	private String aid; //应用标识
	private String label; //应用卡别名
	private String preferredName; //应用首选名称
	private byte priority; //应用选择指示器
	/**
	 * Serialized as 4 bytes from ByteUtils.intToBytes under tag 9F1B.
	 */
	private int floorLimit; //终端最低限额
	/**
	 * Each of the three action codes must be exactly 10 hex characters (5 bytes), or toTlvBytes
	 * omits its tag.
	 */
	private String tacDefault; //终端行为代码-缺省
	private String tacOnline; //终端行为代码-联机
	private String tacDenial; //终端行为代码-拒绝
	private byte targetPercent; //偏度随机选择的目标百分率
	private int thresholdValue; //偏度随机选择的阈值
	private byte maxTargetPercent; //最大目标百分率
	/**
	 * Read as hex digits, passed through padLeft to 12 characters, and sent as 6 bytes.
	 */
	private String acquirerId; //收单行标识
	/**
	 * Must be exactly 4 hex characters to be written, giving 2 bytes.
	 */
	private String merchantCategory; //商户类别码
	/**
	 * Sent as text through padRight to 15 characters, not as hex.
	 */
	private String merchantId; //商家标识
	/**
	 * Must be exactly 4 hex characters, or tag 9F08 is left out.
	 */
	private String appVersion; //应用版本号
	private byte posEntryMode; //终端输入能力
	/**
	 * Any non-empty code is passed through padLeft to 4 characters and sent as 2 bytes.
	 */
	private String refCurrencyCode; //参考货币代码
	private byte refCurrencyExponent; //参考货币指数
	private String defaultDdol; //缺省DDOL
	private String terminalRiskData; //终端风险管理数据
	private byte onlinePinSupport; //终端联机PIN支持能力
	private byte completeMatching; //应用选择指示符(是否完全匹配)
	/**
	 * The four contactless limits each go out as 6 bytes from intToBytes(value, 6), unlike the
	 * 4-byte floor limit.
	 */
	private int ctlsTransLimit; //非接触交易限额
	private int ctlsCvmLimit; //非接触CVM限额
	private int ctlsOfflineLimit; //非接触脱机交易限额
	private int ctlsEcLimit; //电子现金交易限额
	
	public EmvParam(){
		reset();
	}
	
	public void reset() {
		recordId = -1;
		aid = "";
		label = "";
		preferredName = "";
		priority = 0;
		floorLimit = 0;
		tacDefault = "";
		tacOnline = "";
		tacDenial = "";
		targetPercent = 0;
		thresholdValue = 0;
		maxTargetPercent = 0;
		acquirerId = ""; 
		merchantCategory = ""; 
		merchantId = ""; 
		appVersion = ""; 
		posEntryMode = 0;
		refCurrencyCode = "";
		refCurrencyExponent = 0;
		defaultDdol = "";
		terminalRiskData = "";
		onlinePinSupport = 0;
		completeMatching = 0;
		ctlsTransLimit = 0;
		ctlsCvmLimit = 0;
		ctlsOfflineLimit = 0;
		ctlsEcLimit = 0;
	}
	
	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}
	
	public String getAid() {
		return aid;
	}
	
	public void setAid(String aid) {
		this.aid = aid;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getPreferredName() {
		return preferredName;
	}
	
	public void setPreferredName(String preferredName) {
		this.preferredName = preferredName;
	}
	
	public byte getPriority() {
		return priority;
	}
	
	public void setPriority(byte priority) {
		this.priority = priority;
	}
	
	public int getFloorLimit() {
		return floorLimit;
	}
	
	public void setFloorLimit(int floorLimit) {
		this.floorLimit = floorLimit;
	}
	
	public String getTacDefault() {
		return tacDefault;
	}
	
	public void setTacDefault(String tacDefault) {
		this.tacDefault = tacDefault;
	}
	
	public String getTacOnline() {
		return tacOnline;
	}
	
	public void setTacOnline(String tacOnline) {
		this.tacOnline = tacOnline;
	}
	
	public String getTacDenial() {
		return tacDenial;
	}
	
	public void setTacDenial(String tacDenial) {
		this.tacDenial = tacDenial;
	}
	
	public byte getTargetPercent() {
		return targetPercent;
	}
	
	public void setTargetPercent(byte targetPercent) {
		this.targetPercent = targetPercent;
	}
	
	public int getThresholdValue() {
		return thresholdValue;
	}
	
	public void setThresholdValue(int thresholdValue) {
		this.thresholdValue = thresholdValue;
	}
	
	public byte getMaxTargetPercent() {
		return maxTargetPercent;
	}

	public void setMaxTargetPercent(byte maxTargetPercent) {
		this.maxTargetPercent = maxTargetPercent;
	}

	public String getAcquirerId() {
		return acquirerId;
	}

	public void setAcquirerId(String acquirerId) {
		this.acquirerId = acquirerId;
	}

	public String getMerchantCategory() {
		return merchantCategory;
	}

	public void setMerchantCategory(String merchantCategory) {
		this.merchantCategory = merchantCategory;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public byte getPosEntryMode() {
		return posEntryMode;
	}
	
	public void setPosEntryMode(byte posEntryMode) {
		this.posEntryMode = posEntryMode;
	}
	
	public String getRefCurrencyCode() {
		return refCurrencyCode;
	}
	
	public void setRefCurrencyCode(String refCurrencyCode) {
		this.refCurrencyCode = refCurrencyCode;
	}
	
	public byte getRefCurrencyExponent() {
		return refCurrencyExponent;
	}
	
	public void setRefCurrencyExponent(byte refCurrencyExponent) {
		this.refCurrencyExponent = refCurrencyExponent;
	}
	
	public String getDefaultDdol() {
		return defaultDdol;
	}
	
	public void setDefaultDdol(String defaultDdol) {
		this.defaultDdol = defaultDdol;
	}
	
	public String getTerminalRiskData() {
		return terminalRiskData;
	}

	public void setTerminalRiskData(String terminalRiskData) {
		this.terminalRiskData = terminalRiskData;
	}

	public byte getOnlinePinSupport() {
		return onlinePinSupport;
	}
	
	public void setOnlinePinSupport(byte onlinePinSupport) {
		this.onlinePinSupport = onlinePinSupport;
	}
	
	public byte getCompleteMatching() {
		return completeMatching;
	}
	
	public void setCompleteMatching(byte completeMatching) {
		this.completeMatching = completeMatching;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	public int getCtlsTransLimit() {
		return ctlsTransLimit;
	}

	public void setCtlsTransLimit(int ctlsTransLimit) {
		this.ctlsTransLimit = ctlsTransLimit;
	}

	public int getCtlsCvmLimit() {
		return ctlsCvmLimit;
	}

	public void setCtlsCvmLimit(int ctlsCvmLimit) {
		this.ctlsCvmLimit = ctlsCvmLimit;
	}
	
	public int getCtlsOfflineLimit() {
		return ctlsOfflineLimit;
	}

	public void setCtlsOfflineLimit(int ctlsOfflineLimit) {
		this.ctlsOfflineLimit = ctlsOfflineLimit;
	}
	
	public int getCtlsEcLimit() {
		return ctlsEcLimit;
	}

	public void setCtlsEcLimit(int ctlsEcLimit) {
		this.ctlsEcLimit = ctlsEcLimit;
	}

	/**
	 * Builds the parameters as a run of tag, one-byte length and value. The matching flag, floor
	 * limit, threshold, maximum and target percent, online PIN support, priority, entry mode, currency
	 * exponent and the four contactless limits are always written. The other tags are written only
	 * when their field passes its check. Hex-string fields take half their character count in
	 * bytes.
	 */
	public byte[] toTlvBytes(){
		
		// The buffer has a fixed 512 bytes and pos is the next free index. Each tag block advances
		// pos by its tag, length and value sizes, and the final copy keeps bytes 0 to pos-1.
		byte[] tlvBuf = new byte[512];
		int pos = 0;
		
		// Half the hex string sets the length, so a 14-character AID gives length 7.
		if(aid != null && aid.length() > 0){   // 交易应用标识 AID
			tlvBuf[pos++] = (byte)0x9F;
			tlvBuf[pos++] = (byte)0x06;
			tlvBuf[pos++] = (byte)(aid.length() / 2);
			System.arraycopy(HexUtils.hexToBytes(aid), 0, tlvBuf, pos, aid.length() / 2);
			pos += aid.length() / 2;
		}
		
		// Written whether or not the AID was, as one raw byte.
		tlvBuf[pos++] = (byte)0xDF;// 应用选择指示符
		tlvBuf[pos++] = (byte)0x01;
		tlvBuf[pos++] = (byte)0x01;
		tlvBuf[pos++] = completeMatching; 
		
		// A version string of any length other than 4 is neither padded nor trimmed; tag 9F08 is
		// dropped.
		if(appVersion != null && appVersion.length() == 4){   // 应用版本号
			tlvBuf[pos++] = (byte)0x9F;
			tlvBuf[pos++] = (byte)0x08;
			tlvBuf[pos++] = (byte)0x02;
			System.arraycopy(HexUtils.hexToBytes(appVersion), 0, tlvBuf, pos, 2);
			pos += 2;
		}
		
		// Each action code is checked on its own, so a bad value drops only its own tag. The
		// written order is default, denial, online, which differs from the field order.
		if(tacDefault != null && tacDefault.length() == 10){   // 终端行为代码-缺省
			tlvBuf[pos++] = (byte)0xDF;
			tlvBuf[pos++] = (byte)0x11;
			tlvBuf[pos++] = (byte)0x05;
			System.arraycopy(HexUtils.hexToBytes(tacDefault), 0, tlvBuf, pos, 5);
			pos += 5;
		}
		
		if(tacDenial != null && tacDenial.length() == 10){   // 终端行为代码-拒绝
			tlvBuf[pos++] = (byte)0xDF;
			tlvBuf[pos++] = (byte)0x12;
			tlvBuf[pos++] = (byte)0x05;
			System.arraycopy(HexUtils.hexToBytes(tacDenial), 0, tlvBuf, pos, 5);
			pos += 5;
		}

		if(tacOnline != null && tacOnline.length() == 10){   // 终端行为代码-联机
			tlvBuf[pos++] = (byte)0xDF;
			tlvBuf[pos++] = (byte)0x13;
			tlvBuf[pos++] = (byte)0x05;
			System.arraycopy(HexUtils.hexToBytes(tacOnline), 0, tlvBuf, pos, 5);
			pos += 5;
		}
		
		// Floor limit and threshold are always written as 4 bytes, even when zero.
		tlvBuf[pos++] = (byte)0x9F;// 终端最低限额
		tlvBuf[pos++] = (byte)0x1B;
		tlvBuf[pos++] = (byte)0x04;
		System.arraycopy(ByteUtils.intToBytes(floorLimit), 0, tlvBuf, pos, 4);
		pos += 4;
		
		tlvBuf[pos++] = (byte)0xDF;// 偏度随机选择的阈值
		tlvBuf[pos++] = (byte)0x15;
		tlvBuf[pos++] = (byte)0x04;
		System.arraycopy(ByteUtils.intToBytes(thresholdValue), 0, tlvBuf, pos, 4);
		pos += 4;
		
		// Both percentages are copied as single raw bytes. Values above 127 show as negative Java
		// bytes but keep their bit pattern.
		tlvBuf[pos++] = (byte)0xDF;// 最大目标百分率
		tlvBuf[pos++] = (byte)0x16;
		tlvBuf[pos++] = (byte)0x01;
		tlvBuf[pos++] = maxTargetPercent;
		
		tlvBuf[pos++] = (byte)0xDF;// 偏度随机选择的目标百分率
		tlvBuf[pos++] = (byte)0x17;
		tlvBuf[pos++] = (byte)0x01;
		tlvBuf[pos++] = targetPercent;
		
		// DDOL length varies: half its hex length, so a 6-character DDOL gives 3 bytes.
		if(defaultDdol != null && defaultDdol.length() > 0){   // 缺省DDOL
			tlvBuf[pos++] = (byte)0xDF;
			tlvBuf[pos++] = (byte)0x14;
			tlvBuf[pos++] = (byte)(defaultDdol.length() / 2);
			System.arraycopy(HexUtils.hexToBytes(defaultDdol), 0, tlvBuf, pos, defaultDdol.length() / 2);
			pos += (defaultDdol.length() / 2);
		}
		
		// Online PIN support is always written, as one raw byte.
		tlvBuf[pos++] = (byte)0xDF;// 终端联机PIN支持能力
		tlvBuf[pos++] = (byte)0x18;
		tlvBuf[pos++] = (byte)0x01;
		tlvBuf[pos++] = onlinePinSupport;
		
		if(label != null && label.length() > 0){   // 应用标签
			tlvBuf[pos++] = (byte)0x50;
			// Label and preferred name go out as text bytes from getBytes, not as hex. Their
			// length byte is the count of those bytes.
			byte labelLen = (byte)label.getBytes().length;
			tlvBuf[pos++] = labelLen;
			System.arraycopy(label.getBytes(), 0, tlvBuf, pos, labelLen);
			pos += labelLen;
		}
		
		if(preferredName != null && preferredName.length() > 0){   // 应用首选名称
			tlvBuf[pos++] = (byte)0x9F;
			tlvBuf[pos++] = (byte)0x12;
			byte nameLen = (byte)preferredName.getBytes().length;
			tlvBuf[pos++] = nameLen;
			System.arraycopy(preferredName.getBytes(), 0, tlvBuf, pos, nameLen);
			pos += nameLen;
		}
		
		// Priority has no check and goes out as one byte under tag 87.
		tlvBuf[pos++] = (byte)0x87;// 应用选择指示器
		tlvBuf[pos++] = (byte)0x01;
		tlvBuf[pos++] = priority;
		
		// Merchant id is not decoded from hex. padRight to 15 characters, then getBytes, and
		// exactly 15 bytes are copied.
		if(merchantId != null && merchantId.length() > 0 ){   //商家标识(Merchant Identifier )
			tlvBuf[pos++] = (byte)0x9F;
			tlvBuf[pos++] = (byte)0x16;
			tlvBuf[pos++] = (byte)15;
			byte[] tmp = HexUtils.padRight(merchantId, 15).getBytes();
			System.arraycopy(tmp, 0, tlvBuf, pos, 15);
			pos += 15;
		}
		
		// The padded 12-character string is decoded and its first 6 bytes copied. A 10-digit id
		// gets 2 characters of padding to fill 6 bytes.
		if(acquirerId != null && acquirerId.length() > 0){   // 收单行标识
			tlvBuf[pos++] = (byte)0x9F;
			tlvBuf[pos++] = (byte)0x01;
			tlvBuf[pos++] = (byte)0x06;
			byte[] tmp = HexUtils.hexToBytes(HexUtils.padLeft(acquirerId, 12));
			System.arraycopy(tmp, 0, tlvBuf, pos, 6);
			pos += 6;
		}
		
		// The category must be exactly 4 hex characters, giving 2 bytes; any other length omits
		// tag 9F15.
		if(merchantCategory != null && merchantCategory.length() == 4){   // 商家类别
			tlvBuf[pos++] = (byte)0x9F;
			tlvBuf[pos++] = (byte)0x15;
			tlvBuf[pos++] = (byte)0x02;
			System.arraycopy(HexUtils.hexToBytes(merchantCategory), 0, tlvBuf, pos, 2);
			pos += 2;
		}

		// Entry capability is always written as one raw byte.
		tlvBuf[pos++] = (byte)0x9F;// 终端输入能力
		tlvBuf[pos++] = (byte)0x39;
		tlvBuf[pos++] = (byte)0x01;
		tlvBuf[pos++] = posEntryMode;
		
		// Unlike appVersion, this code is not length-checked before padding; it only has to be
		// non-empty.
		if(refCurrencyCode != null && refCurrencyCode.length() > 0){  // 参考货币代码
			tlvBuf[pos++] = (byte)0x9F;
			tlvBuf[pos++] = (byte)0x3C;
			tlvBuf[pos++] = (byte)0x02;
			System.arraycopy(HexUtils.hexToBytes(HexUtils.padLeft(refCurrencyCode, 4)), 0, tlvBuf, pos, 2);
			pos += 2;
		}
		
		tlvBuf[pos++] = (byte)0x9F;// 参考货币指数
		tlvBuf[pos++] = (byte)0x3D;
		tlvBuf[pos++] = (byte)0x01;
		tlvBuf[pos++] = refCurrencyExponent;
		
		// Risk data has variable length, half the hex string.
		if(terminalRiskData != null && terminalRiskData.length() > 0){   // 终端风险管理数据
			tlvBuf[pos++] = (byte)0xDF;
			tlvBuf[pos++] = (byte)0x22;
			tlvBuf[pos++] = (byte)(terminalRiskData.length() / 2);
			System.arraycopy(HexUtils.hexToBytes(terminalRiskData), 0, tlvBuf, pos, terminalRiskData.length() / 2);
			pos += (terminalRiskData.length() / 2);
		}
				
		// The four contactless limits are always present at 6 bytes each, and tmp is reused for
		// each of them.
		tlvBuf[pos++] = (byte)0xDF;// 非接触脱机交易限额
		tlvBuf[pos++] = (byte)0x19;
		tlvBuf[pos++] = (byte)0x06;
		byte[] tmp = ByteUtils.intToBytes(ctlsOfflineLimit, 6);
		System.arraycopy(tmp, 0, tlvBuf, pos, 6);
		pos += 6;
		
		tlvBuf[pos++] = (byte)0xDF;// 非接触交易限额
		tlvBuf[pos++] = (byte)0x20;
		tlvBuf[pos++] = (byte)0x06;
		tmp = ByteUtils.intToBytes(ctlsTransLimit, 6);
		System.arraycopy(tmp, 0, tlvBuf, pos, 6);
		pos += 6;
			
		tlvBuf[pos++] = (byte)0xDF;// 非接触CVM限额
		tlvBuf[pos++] = (byte)0x21;
		tlvBuf[pos++] = (byte)0x06;
		tmp = ByteUtils.intToBytes(ctlsCvmLimit, 6);
		System.arraycopy(tmp, 0, tlvBuf, pos, 6);
		pos += 6;
		
		tlvBuf[pos++] = (byte)0x9F;// 电子现金交易限额
		tlvBuf[pos++] = (byte)0x7B;
		tlvBuf[pos++] = (byte)0x06;
		tmp = ByteUtils.intToBytes(ctlsEcLimit, 6);
		System.arraycopy(tmp, 0, tlvBuf, pos, 6);
		pos += 6;
		
		// The caller gets a copy sized to pos, holding only the written tags.
		byte[] result = new byte[pos];
		System.arraycopy(tlvBuf, 0, result, 0, result.length);
		return result;
	}
}
