/*
 * Maps step codes 1 to 15 to prompt text, and getMessage finds a text by a linear scan over
 * values().
 */
package com.brarovik.fuyou.api;

/**
 * 流程进度码（小于100的步骤码）及其提示，由 CupApi.progress 报给 TradeListener.onProgress。
 */
public enum EnumProgressCode {
	ConfirmAmount(1, "确认金额"),
	CardNumber(2, "确认卡号"),
	Password(3, "输入密码"),
	AuthCode(4, "输入授权码"),
	ExpiryDate(5, "输入卡有效期"),
	OldBatch(6, "输入原批次号"),
	Pin(7, "输入密码"),
	OldRRN(8, "输入原参考号"),
	OldTrace(9, "输入原凭证号"),
	OldTransDate(10, "输入原交易日期"),
	TransAmount(11, "输入金额"),
	ReadCard(12, "请刷卡或插卡"),
	Online(13, "联机处理中"),
	SettleTotals(14, "结算统计"),
	OriginalTrans(15, "确认原交易");

	private final int code;
	private final String message;

	EnumProgressCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public static String getMessage(int code) {
		for (EnumProgressCode e : values()) {
			if (e.code == code)
				return e.message;
		}
		// Any code outside 1 to 15, such as 0 or 16, yields an empty string and never null.
		return "";
	}
}
