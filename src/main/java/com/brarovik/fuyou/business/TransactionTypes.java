/*
 * Maps integer transaction codes to fixed TransactionType descriptors held in one static array
 * built when the class loads. Each entry carries a code, a group byte, a sub-code byte, Chinese
 * and English labels and an int of flags, passed positionally to the TransactionType constructor.
 * Lookups go through findByCode, which scans that array and hands back the shared entry itself.
 * The codes run 0 to 76 and then jump to 135 and upward with gaps, so the table is sparse. Several
 * entries share the same group and sub-code pair (codes 0, 34, 41 and 54 all use group 0, sub-code
 * 1) or the same English label (VOID for codes 2, 13, 18, 21 and others), so only the code field
 * tells entries apart.
 */
package com.brarovik.fuyou.business;

import com.brarovik.fuyou.app.ByteConstants;

/**
 * Transaction types
 * 
 */
public class TransactionTypes implements ByteConstants {

	// code, group, sub-code, Chinese name, English name, flags
	private static TransactionType[] TYPES = {
			new TransactionType(0, (byte) 0, (byte) 1,
					"查询余额", "BALANCE", 70),
			new TransactionType(1, (byte) 0, (byte) 34, "消费", "SALE", 96),
			new TransactionType(2, (byte) 0, (byte) 0,
					"撤销", "VOID", 32),
			new TransactionType(3, (byte) 0, (byte) 37, "退货", "REFUND",
					0),
			new TransactionType(4, (byte) 6, (byte) 16, "预授权", "AUTH", 96),
			new TransactionType(5, (byte) 6, (byte) 17, "预授权撤销", "CANCEL", 32),
			new TransactionType(6, (byte) 6, (byte) 36, "预授权完成（通知）",
					"AUTH SETTLEMENT", 0),
			new TransactionType(7, (byte) 6, (byte) 32, "预授权完成（请求）", "AUTH COMPLETE", 32),
			new TransactionType(8, (byte) 6, (byte) 33, "预授权完成撤销",
					"COMPLETE VOID", 32),
			new TransactionType(9, (byte) 0, (byte) 48, "离线结算",
					"OFFLINE", 1800),
			new TransactionType(10, (byte) 0, (byte) 0, "结算调整", "ADJUST",
					1800),
			new TransactionType(11, (byte) 0, (byte) 0, "签到", "LOGIN", 3094),
			new TransactionType(12, (byte) 0, (byte) 0, "签退", "LOGOUT",
					3094),
			new TransactionType(13, (byte) 0, (byte) 35, "消费撤销", "VOID", 32),
			new TransactionType(14, (byte) 0, (byte) 0,
					"离线撤销", "OFFLINE VOID", 8),
			new TransactionType(15, (byte) 0, (byte) 52,
					"结算调整", "ADJUST", 8),
			new TransactionType(16, (byte) 0, (byte) 50, "结算调整",
					"ADJUST", 8),
			// 分期付款
			new TransactionType(17, (byte) 100, (byte) 34, "分期付款消费", "INSTALLMENT",
					1120),
			new TransactionType(18, (byte) 100, (byte) 35, "分期付款消费撤销", "VOID", 1056),
			new TransactionType(19, (byte) 100, (byte) 37, "分期付款退货", "REFUND",
					1024),
			// 积分
			new TransactionType(20, (byte) 101, (byte) 34,
					"积分消费", "BONUS", 1120),
			new TransactionType(21, (byte) 101, (byte) 35, "积分消费撤销", "VOID", 1056),
			new TransactionType(22, (byte) 101, (byte) 3, "联盟积分查询", "", 1030),
			new TransactionType(23, (byte) 0, (byte) 37, "联盟积分退货",
					"REFUND", 1024),
			// 预约消费
			new TransactionType(24, (byte) 103, (byte) 84, "预约消费",
					"RESERVATION SALE", 1056),
			new TransactionType(25, (byte) 103, (byte) 83, "预约消费撤销", "VOID",
					1056),
			// 订购交易
			new TransactionType(26, (byte) 8, (byte) 34, "订购消费", "MOTO SALE", 1824),
			new TransactionType(27, (byte) 8, (byte) 35, "订购消费撤销", "VOID", 1824),
			new TransactionType(28, (byte) 8, (byte) 37, "订购退货", "REFUND", 1792),
			new TransactionType(29, (byte) 24, (byte) 16, "订购预授权", "AUTH", 1824),
			new TransactionType(30, (byte) 24, (byte) 17, "订购预授权撤销", "CANCEL", 1824),
			new TransactionType(31, (byte) 24, (byte) 32, "订购预授权完成请求",
					"AUTH COMPLETE", 1824),
			new TransactionType(32, (byte) 24, (byte) 33, "订购预授权完成撤销",
					"COMPLETE VOID", 1824),
			new TransactionType(33, (byte) 24, (byte) 36, "订购预授权完成通知",
					"AUTH SETTLEMENT", 1792),
			// 持卡认证
			new TransactionType(34, (byte) 0, (byte) 1,
					"持卡人身份验证", "", 1798),
			// 电子现金消费
			new TransactionType(35, (byte) 0, (byte) 54, "电子现金消费", "EC SALE", 480),
			new TransactionType(36, (byte) 0, (byte) 39, "电子现金退货", "EC REFUND", 256),
			// 电子现金圈存
			new TransactionType(37, (byte) -111, (byte) 70, "电子现金现金充值", "EC LOAD", 1344),
			new TransactionType(38, (byte) -111, (byte) 81, "电子现金现金充值撤销", "EC LOAD VOID",
					1376),
			new TransactionType(39, (byte) -111, (byte) 69, "电子现金指定账户圈存", "EC LOAD",
					1344),
			new TransactionType(40, (byte) -111, (byte) 71, "电子现金非指定账户圈存",
					"EC LOAD", 1344),
			// 磁条卡圈存
			new TransactionType(41, (byte) 0, (byte) 1,
					"磁条卡现金充值", "", 1542),
			new TransactionType(42, (byte) 0, (byte) 72, "磁条卡现金充值", "CASH LOAD", 1536),
			new TransactionType(43, (byte) 0, (byte) 72, "磁条卡现金充值", "", 1536),
			new TransactionType(44, (byte) 102, (byte) 73, "磁条卡账户充值", "ACCOUNT LOAD", 1024),
			new TransactionType(45, (byte) 0, (byte) 0,
					"收银员积分签到", "BONUS LOGIN", 3078),
			// 手机支付
			new TransactionType(46, (byte) 0, (byte) 34,
					"手机消费", "SALE", 800),
			new TransactionType(47, (byte) 0, (byte) 35,
					"手机消费撤销", "VOID", 800),
			new TransactionType(48, (byte) 0, (byte) 37, "手机芯片退货", "REFUND", 768),
			new TransactionType(49, (byte) 6, (byte) 16,
					"手机芯片预授权", "AUTH", 800),
			new TransactionType(50, (byte) 6, (byte) 17, "手机预授权撤销", "CANCEL", 800),
			new TransactionType(51, (byte) 6, (byte) 32, "手机预授权完成请求",
					"AUTH COMPLETE", 800),
			new TransactionType(52, (byte) 6, (byte) 33, "手机预授权完成撤销",
					"COMPLETE VOID", 800),
			new TransactionType(53, (byte) 6, (byte) 36, "手机预授权完成通知",
					"AUTH SETTLEMENT", 768),
			// 余额查询
			new TransactionType(54, (byte) 0, (byte) 1,
					"查询余额", "BALANCE", 774),
			// 上送离线交易、上送电子签名、批开头的
			new TransactionType(55, (byte) 0, (byte) 0,
					"上送离线交易", "UPLOAD OFFLINE", 6),
			new TransactionType(56, (byte) 0, (byte) 0,
					"上送离线交易", "UPLOAD OFFLINE", 6),
			new TransactionType(57, (byte) 0, (byte) 0,
					"上送离线交易", "UPLOAD OFFLINE", 6),
			new TransactionType(58, (byte) 0, (byte) 7, "上送电子签名", "UPLOAD SINGNATURE",
					6),
			new TransactionType(59, (byte) 0, (byte) 0, "批处理",
					"Batch Process", 2),
			new TransactionType(60, (byte) 0, (byte) 0,
					"批上送", "Batch Upload", 6),
			new TransactionType(61, (byte) 0, (byte) 0, "批上送",
					"Batch Upload", 6),
			new TransactionType(62, (byte) 0, (byte) 0, "批上送",
					"Batch Upload", 6),
			new TransactionType(63, (byte) 0, (byte) 0, "批上送",
					"Batch Upload", 6),
			new TransactionType(64, (byte) 0, (byte) 0,
					"批上送", "Batch Upload", 6),
			new TransactionType(65, (byte) 0, (byte) 0, "批上送",
					"Batch Upload", 6),
			new TransactionType(66, (byte) 0, (byte) 0, "批上送",
					"Batch Upload", 6),
			new TransactionType(67, (byte) 0, (byte) 0, "批上送",
					"Batch Upload", 6),
			new TransactionType(68, (byte) 0, (byte) 0, "批上送处理",
					"Batch Upload", 6),
			new TransactionType(69, (byte) 0, (byte) 0,
					"POS参数传递", "", 2070),
			new TransactionType(70, (byte) 0, (byte) 0,
					"回响测试", "", 2070),
			new TransactionType(71, (byte) 0, (byte) 0,
					"POS状态上送", "", 2070),
			new TransactionType(72, (byte) 0, (byte) 0,
					"公钥下载", "", 2070),
			new TransactionType(73, (byte) 0, (byte) 0,
					"IC参数下载", "", 2070),
			new TransactionType(74, (byte) 0, (byte) 0,
					"黑名单下载", "", 2070),
			new TransactionType(76, (byte) 0, (byte) 0,
					"主密钥下载", "", 2070),
			new TransactionType(75, (byte) 0, (byte) 34, "消费",
					"SALE", 1376),
			// 签到
			new TransactionType(135, (byte) 0, (byte) 0,
					"操作员签到", "OPERATOR LOGIN", 30),
			new TransactionType(136, (byte) 0, (byte) 0,
					"操作员签到", "OPERATOR LOGIN", 30),
			// 查询PBOC卡明细
			new TransactionType(137, (byte) 0, (byte) 0,
					"查询PBOC卡明细", "PBOC DETAIL", 286),
			new TransactionType(138, (byte) 0, (byte) 0,
					"查询PBOC卡明细", "PBOC DETAIL", 286),
			// 查询电子现金余额
			new TransactionType(139, (byte) 0, (byte) 0,
					"查询电子现金余额", "EC BALANCE", 278),
			new TransactionType(143, (byte) 0, (byte) 0,
					"查询指定交易", "QUERY THE TRANS", 30),
			new TransactionType(144, (byte) 0, (byte) 0, "查询交易记录",
					"QUERY TRANS RECORD", 30),
			new TransactionType(145, (byte) 0, (byte) 0, "交易汇总", "TRANS TOTAL", 30),
			new TransactionType(146, (byte) 0, (byte) 0, "查PBOC上笔信息", "LAST POBC", 30),
			new TransactionType(147, (byte) 0, (byte) 0, "重打最后一笔", "PRINT LAST", 26),
			new TransactionType(152, (byte) 0, (byte) 0, "重打任意一笔", "PRINT ANY", 26),
			new TransactionType(153, (byte) 0, (byte) 0, "打印交易明细", "PRINT DETAIL", 26),
			new TransactionType(154, (byte) 0, (byte) 0, "打印交易汇总", "PRINT TOTAL", 26),
			new TransactionType(155, (byte) 0, (byte) 0, "打印结算单", "PRINT SETTLE", 26),
			new TransactionType(156, (byte) 0, (byte) 0, "锁定终端", "LOCK TERMINAL", 30),
			new TransactionType(157, (byte) 0, (byte) 0, "软件版本信息", "VERSION", 30),
			new TransactionType(162, (byte) 0, (byte) 0,
					"商户参数设置", "", 30),
			new TransactionType(164, (byte) 0, (byte) 0,
					"通讯参数设置", "", 30),
			new TransactionType(166, (byte) 0, (byte) 0,
					"系统参数设置", "", 30),
			new TransactionType(171, (byte) 0, (byte) 0,
					"传统类交易开关", "", 30),
			new TransactionType(172, (byte) 0, (byte) 0, "电子现金类开关",
					"", 30),
			new TransactionType(173, (byte) 0, (byte) 0, "分期付款类开关", "", 30),
			new TransactionType(174, (byte) 0, (byte) 0, "积分类交易开关", "", 30),
			new TransactionType(175, (byte) 0, (byte) 0, "手机芯片类开关", "", 30),
			new TransactionType(176, (byte) 0, (byte) 0, "预约类交易开关", "",
					30),
			new TransactionType(177, (byte) 0, (byte) 0, "订购类交易开关", "", 30),
			new TransactionType(178, (byte) 0, (byte) 0, "其他类交易开关", "", 30),
			new TransactionType(182, (byte) 0, (byte) 0, "交易输密控制", "", 30),
			new TransactionType(183, (byte) 0, (byte) 0, "交易刷卡控制", "", 30),
			new TransactionType(184, (byte) 0, (byte) 0, "结算交易控制", "", 30),
			new TransactionType(185, (byte) 0, (byte) 0, "离线交易控制", "", 30),
			new TransactionType(186, (byte) 0, (byte) 0, "其他交易控制", "", 30),
			new TransactionType(192, (byte) 0, (byte) 0, "手工输入主密钥明文", "", 22),
			new TransactionType(194, (byte) 0, (byte) 0, "主密钥索引号", "", 30),
			new TransactionType(195, (byte) 0, (byte) 0, "手工输入主密钥密文", "", 22),
			new TransactionType(196, (byte) 0, (byte) 0, "从IC卡输入密钥", "", 22),
			new TransactionType(201, (byte) 0, (byte) 0, "修改管理员密码", "", 30),
			new TransactionType(202, (byte) 0, (byte) 0, "修改安全密码", "", 30),
			new TransactionType(204, (byte) 0, (byte) 0, "清除交易流水",
					"", 30),
			new TransactionType(206, (byte) 0, (byte) 0,
					"参数打印", "", 26),
			new TransactionType(210, (byte) 0, (byte) 0, "修改主管密码", "", 30),
			new TransactionType(212, (byte) 0, (byte) 0, "修改操作员密码", "", 30),
			new TransactionType(214, (byte) 0, (byte) 0, "增加操作员", "", 30),
			new TransactionType(216, (byte) 0, (byte) 0, "删除操作员",
					"", 30),
			new TransactionType(218, (byte) 0, (byte) 0, "操作员查询", "",
					30) };

	/**
	 * Find the TransactionType by code
	 * 
	 * @param code
	 *            the code
	 * @return the TransactionType
	 */
	public static TransactionType findByCode(int code) {
		// A linear scan is used because an array index cannot stand in for a code. Past 76 the
		// codes skip values, so code 135 sits nowhere near index 135. Even in the low range the
		// array holds 76 before 75, so index 75 holds code 76. Comparing the code field makes
		// findByCode(75) still return the SALE entry regardless of where it sits. Each call costs
		// up to one comparison per entry. The array is private and only read here, so its order
		// matters only for which match comes first.
		for (TransactionType type : TYPES) {
			// The first entry whose code equals the argument wins, and the loop stops there. No
			// two entries in the table share a code, so at most one entry can match. The method
			// returns the same object stored in TYPES, not a copy. Its fields are public and
			// non-final, so a caller that changes code on a returned entry alters what later
			// lookups find for both the old and new value.
			if (type.code == code)
				return type;
		}
		// Reached only when no entry matches, for example 77, 140, 220 or any negative number,
		// since none of those codes are in the table. Callers must check for null before reading
		// fields such as chineseName or flags, or they will get a NullPointerException.
		return null;
	}

}
