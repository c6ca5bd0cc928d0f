/*
 * Plain holder of terminal parameters. Every setter stores its argument as given with no range or
 * format check, and every getter returns the last stored value.
 */
package com.brarovik.fuyou.api;

/**
 * 终端参数视图。setParam 跳过空字符串和负数（端口、超时为0也跳过），所以数值项默认为 -1，即不修改。
 */
public class ParamInfo {
	/**
	 * The String fields start as null, not as empty strings.
	 */
	private String mid;
	private String tid;
	private String merchantName;
	/**
	 * A fresh instance leaves all six int items at -1. Passing it after setting only mid and tid
	 * therefore changes no numeric parameter.
	 */
	private int cardInVoidSale = -1;
	private int pinInVoidSale = -1;
	private int keyIndex = -1;
	private String serverIP;
	private int serverPort = -1;
	private String tpdu;
	private int commTimeout = -1;
	/**
	 * signOn has no -1 style marker: as a boolean it always holds a value, which is false on a new
	 * instance.
	 */
	private boolean signOn;
	private String termCap;
	/**
	 * trace starts at -1 like the other ints, so a trace of 0 has to be set explicitly.
	 */
	private int trace = -1;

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

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public int getCardInVoidSale() {
		return cardInVoidSale;
	}

	public void setCardInVoidSale(int cardInVoidSale) {
		this.cardInVoidSale = cardInVoidSale;
	}

	public int getPinInVoidSale() {
		return pinInVoidSale;
	}

	public void setPinInVoidSale(int pinInVoidSale) {
		this.pinInVoidSale = pinInVoidSale;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getTpdu() {
		return tpdu;
	}

	public void setTpdu(String tpdu) {
		this.tpdu = tpdu;
	}

	public int getCommTimeout() {
		return commTimeout;
	}

	public void setCommTimeout(int commTimeout) {
		this.commTimeout = commTimeout;
	}

	public boolean getSignOn() {
		return signOn;
	}

	public void setSignOn(boolean signOn) {
		this.signOn = signOn;
	}

	public String getTermCap() {
		return termCap;
	}

	public void setTermCap(String termCap) {
		this.termCap = termCap;
	}

	public int getTrace() {
		return trace;
	}

	public void setTrace(int trace) {
		this.trace = trace;
	}
}
