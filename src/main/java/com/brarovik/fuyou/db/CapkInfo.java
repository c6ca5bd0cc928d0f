/*
 * Holds one CA public key record (AID, index, algorithm indicators, modulus, exponent, checksum
 * and expiry) and serializes it with toTlvBytes into a run of tag, length and value. Hex-string
 * fields become half as many bytes, while the expiry goes out as its text bytes. reset gives every
 * field an empty default, so a new record starts with recordId -1, zero bytes and empty strings.
 */
package com.brarovik.fuyou.db;

import android.text.TextUtils;

import com.brarovik.util.HexUtils;

/**
 * 公钥参数表操作
 */
public class CapkInfo{
	
	private int recordId; //记录ID
	private String aid; //应用标识
	private byte capkIndex; //CA公钥索引
	private byte hashAlgorithmIndicator; //哈希算法标识
	private byte keyAlgorithmIndicator; //公钥算法标识
	private String modulus; //公钥模数
	private String exponent; //公钥指数
	private String checksum; //校验和
	private String expiryDate; //公钥失效期
	
	public CapkInfo(){
		reset();
	}
	
	/**
	 * Called by the constructor. toTlvBytes reads the lengths of aid, expiryDate and exponent with
	 * no null check, so those fields must hold strings, never null.
	 */
	public void reset(){
		recordId = -1;
		aid = "";
		capkIndex = 0;
		hashAlgorithmIndicator = 0;
		keyAlgorithmIndicator = 0;
		modulus = "";
		exponent = "";
		checksum = "";
		expiryDate = "";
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
	
	public byte getCapkIndex() {
		return capkIndex;
	}
	
	public void setCapkIndex(byte capkIndex) {
		this.capkIndex = capkIndex;
	}

	public byte getHashAlgorithmIndicator() {
		return hashAlgorithmIndicator;
	}

	public void setHashAlgorithmIndicator(byte hashAlgorithmIndicator) {
		this.hashAlgorithmIndicator = hashAlgorithmIndicator;
	}

	public byte getKeyAlgorithmIndicator() {
		return keyAlgorithmIndicator;
	}

	public void setKeyAlgorithmIndicator(byte keyAlgorithmIndicator) {
		this.keyAlgorithmIndicator = keyAlgorithmIndicator;
	}

	public String getModulus() {
		return modulus;
	}

	public void setModulus(String modulus) {
		this.modulus = modulus;
	}

	public String getExponent() {
		return exponent;
	}

	public void setExponent(String exponent) {
		this.exponent = exponent;
	}

	public String getChecksum() {
		return checksum;
	}
	
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getExpiryDate() {
		return expiryDate;
	}
	
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	
    /**
     * Fills a 512-byte scratch buffer in a fixed tag order, with pos marking the next free byte.
     * It returns a copy trimmed to the bytes written, with no outer wrapper or total length.
     */
    public byte[] toTlvBytes(){
		
		byte[] tlvBuf = new byte[512];
		int pos = 0;
		
		tlvBuf[pos++] = (byte)0x9F;   // 交易应用标识 AID
		tlvBuf[pos++] = (byte)0x06;
		// AID length is half its hex character count; a 14-character AID gives length byte 7 and 7
		// value bytes.
		tlvBuf[pos++] = (byte)(aid.length() / 2);
		System.arraycopy(HexUtils.hexToBytes(aid), 0, tlvBuf, pos, aid.length() / 2);
		pos += aid.length() / 2;
		
		tlvBuf[pos++] = (byte)0x9F;   // 公钥索引
		tlvBuf[pos++] = (byte)0x22;
		tlvBuf[pos++] = (byte)0x01;
		tlvBuf[pos++] = capkIndex; 
		
		tlvBuf[pos++] = (byte)0xDF;   // 公钥失效期
		tlvBuf[pos++] = (byte)0x05;
		// Here the length is the character count and the characters themselves are copied, so an
		// 8-character expiry gives length 8 and 8 value bytes.
		tlvBuf[pos++] = (byte)expiryDate.length();
		System.arraycopy(expiryDate.getBytes(), 0, tlvBuf, pos, expiryDate.length());
		pos += expiryDate.length();
		
		tlvBuf[pos++] = (byte)0xDF;   // 哈希算法标识
		tlvBuf[pos++] = (byte)0x06;
		tlvBuf[pos++] = (byte)0x01;
		tlvBuf[pos++] = hashAlgorithmIndicator; 
		
		tlvBuf[pos++] = (byte)0xDF;   // 公钥算法标识
		tlvBuf[pos++] = (byte)0x07;
		tlvBuf[pos++] = (byte)0x01;
		tlvBuf[pos++] = keyAlgorithmIndicator; 
		
		// Skipped when null or empty. The 0x81 byte says a one-byte length follows, so a
		// 496-character modulus becomes length byte 0xF8 and 248 value bytes.
		if(!TextUtils.isEmpty(modulus)){   // 公钥模数
			tlvBuf[pos++] = (byte)0xDF;
			tlvBuf[pos++] = (byte)0x02;
			tlvBuf[pos++] = (byte)0x81;
			tlvBuf[pos++] = (byte)(modulus.length() / 2 & 0xFF);
			System.arraycopy(HexUtils.hexToBytes(modulus), 0, tlvBuf, pos, modulus.length() / 2);
			pos += modulus.length() / 2;
		}
		
		// Unlike modulus and checksum, the exponent has no emptiness check before it is written.
		tlvBuf[pos++] = (byte)0xDF;   // 公钥指数
		tlvBuf[pos++] = (byte)0x04;
		tlvBuf[pos++] = (byte)(exponent.length() / 2);
		System.arraycopy(HexUtils.hexToBytes(exponent), 0, tlvBuf, pos, exponent.length() / 2);
		pos += (exponent.length() / 2);
		
		if(checksum != null && checksum.length() > 0){   // 校验和
			tlvBuf[pos++] = (byte)0xDF;
			tlvBuf[pos++] = (byte)0x03;
			tlvBuf[pos++] = (byte)(checksum.length() / 2);
			System.arraycopy(HexUtils.hexToBytes(checksum), 0, tlvBuf, pos, checksum.length() / 2);
			pos += (checksum.length() / 2);
		}
				
		// Copies only the written prefix out of the scratch buffer.
		byte[] result = new byte[pos];
		System.arraycopy(tlvBuf, 0, result, 0, result.length);
		return result;
	}
}
