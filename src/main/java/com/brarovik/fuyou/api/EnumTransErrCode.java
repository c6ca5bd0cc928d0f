/*
 * Fifty-six constants with codes 1 to 56 in declaration order, each pairing a code with its
 * Chinese prompt. The instance getters read one constant, while the static getMessage(int) turns a
 * raw code back into text by scanning values().
 */
package com.brarovik.fuyou.api;

/**
 * 交易错误码：每个错误一个正整数码和提示信息，0 表示没有错误。
 */
public enum EnumTransErrCode {
	UnknownError(1, "未知错误"),
	Busy(2, "正在处理其他交易"),
	ParaError(3, "参数错误"),
	NotSupport(4, "不支持该交易"),
	PrinterNoPaper(5, "打印机缺纸"),
	LoginFirst(6, "请先签到"),
	AidlModeOnly(7, "只能通过收银调用该交易"),
	TransFull(8, "交易笔数已满,请先结算"),
	SettleFirst(9, "请先结算"),
	UserCancelled(10, "交易已取消"),
	CannotChangeMID(11, "有交易流水,不能修改商户号"),
	CannotChangeTID(12, "有交易流水,不能修改终端号"),
	ConnectFailed(13, "连接主机失败"),
	CommReadTimeout(14, "接收数据超时"),
	Pack8583Error(15, "打包失败"),
	Unpack8583Error(16, "解包失败"),
	UnpackMsgtypeError(17, "消息类型不符"),
	UnpackProcessCodeError(18, "处理码不符"),
	UnpackAmountError(19, "金额不符"),
	UnpackPanError(20, "卡号不符"),
	UnpackTraceError(21, "流水号不符"),
	UnpackTidError(22, "终端号不符"),
	UnpackMidError(23, "商户号不符"),
	UnpackSettleFlagError(24, "结算标志错误"),
	MacCheckError(25, "MAC校验错"),
	KeyCheckError(26, "密钥校验错"),
	PinpadError(27, "密码键盘错误"),
	PinTimeout(28, "输入密码超时"),
	UpdateTMKError(29, "更新主密钥失败"),
	LoadTMKError(30, "下载主密钥失败"),
	OpenMsrError(31, "打开磁卡读卡器失败"),
	ReadIcError(32, "读IC卡失败"),
	NoApp(33, "没有可用的应用"),
	TryOtherCard(34, "请使用其他卡"),
	MoreCard(35, "检测到多张卡,请只放一张卡"),
	IcParamNotDownload(36, "IC卡参数未下载"),
	IcAuthError(37, "IC卡认证失败"),
	GenAcError(38, "IC卡交易失败"),
	CardBlocked(39, "卡片已锁"),
	AppBlocked(40, "应用已锁"),
	ExpiryCard(41, "卡片已过期"),
	NotAccepted(42, "该卡不受理"),
	DataMissing(43, "卡片数据缺失"),
	BlackCard(44, "黑名单卡"),
	InsufficientBalance(45, "余额不足"),
	TransDeclined(46, "交易拒绝"),
	OirCardNumMismatch(47, "与原交易卡号不符"),
	RefundOverLimit(48, "退货金额超限"),
	TipOverLimit(49, "小费金额超限"),
	TipNotSupport(50, "不支持小费"),
	CupNoTip(51, "银联卡不支持小费"),
	TransNotFound(52, "原交易不存在"),
	TransAdjusted(53, "原交易已调整"),
	TransEmpty(54, "交易为空"),
	NoTransInTerminal(55, "终端无交易"),
	NoTransInCard(56, "卡内无交易");

	/**
	 * Fixed per constant and never changed after construction, and getCode returns it unchanged.
	 */
	private final int code;
	private final String message;

	EnumTransErrCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * An unknown code gives UnknownError's message.
	 */
	public static String getMessage(int code) {
		// Codes are unique, so the scan returns the first and only match, a plain linear search on
		// every call.
		for (EnumTransErrCode e : values()) {
			if (e.code == code)
				return e.message;
		}
		// Code 0, the no-error value, matches no constant either, so getMessage(0) returns the
		// UnknownError text. Test for 0 before looking up a message.
		return UnknownError.message;
	}
}
