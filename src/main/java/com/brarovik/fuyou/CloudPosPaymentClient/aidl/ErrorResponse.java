/*
 * Maps the service's response codes to description text used for RespDesc; the table is filled
 * once when the class loads.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import java.util.HashMap;
import java.util.Map;

public class ErrorResponse {

	private static Map responseDescs;

	static {
		if (responseDescs == null) {
			responseDescs = new HashMap();
		}

		responseDescs.put("00", "交易成功");
		responseDescs.put("100", "上一笔交易未完成");
		responseDescs.put("101", "请求报文数据格式错误");
		responseDescs.put("102", "支付调用取消");
		responseDescs.put("103", "支付应用未启动或未登录");
		responseDescs.put("104", "未找到交易类型");
		responseDescs.put("105", "未知错误，交易失败");
		responseDescs.put("106", "查询超时");
		responseDescs.put("107", "操作员不存在");
		responseDescs.put("108", "密码错");
		responseDescs.put("109", "操作员不是当前操作员");
		responseDescs.put("110", "通讯失败");
		responseDescs.put("111", "密钥校验错");
		responseDescs.put("112", "工作密钥不存在");
		responseDescs.put("113", "没有交易流水");
		responseDescs.put("114", "没有必备数据");

		responseDescs.put("200", "该卡不受理");
	}

	/**
	 * For an unknown code, returns that same String object, which finishResponse checks by
	 * reference to detect codes missing from the table.
	 */
	public static String getResponseDesc(String respCode) {
		String desc = (String) responseDescs.get(respCode);
		if (desc == null)
			return respCode;
		return desc;
	}
}
