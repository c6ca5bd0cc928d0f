/*
 * Maps two-character host response codes to ResponseCode objects that carry Chinese and English
 * text. Callers pass a code to findByCode and get back the matching entry, or null. Display text
 * then comes from getDescription on that entry.
 */
package com.brarovik.fuyou.iso8583;

public class ResponseCodes {

    /**
     * Codes are two characters: two digits, or "A" followed by a digit, listed in ascending order.
     * No code appears twice. Several codes, such as 10, 11, A1, A2, A4, A5 and A6, share the same
     * text. The lookup is a linear scan, so the order of entries does not affect results as long
     * as codes stay unique.
     */
    static public ResponseCode[] responses = {
            new ResponseCode("00", "交易成功", "transaction completed"),
            new ResponseCode("01", "请持卡人与发卡银行联系", "please have the cardholder contact the issuer"),
            new ResponseCode("03", "无效商户", "invalid merchant"),
            new ResponseCode("04", "此卡为无效卡", "invalid card"),
            new ResponseCode("05", "持卡人认证失败", "cardhold verification failed"),

            new ResponseCode("10", "交易失败，请联系客服", "transaction failed, please contact Customer Service"),
            new ResponseCode("11", "交易失败，请联系客服", "transaction failed, please contact Customer Service"),
            new ResponseCode("12", "无效交易", "invalid transaction"),
            new ResponseCode("13", "无效金额", "invalid amount"),
            new ResponseCode("14", "无效卡号", "invalid card number"),
            new ResponseCode("15", "此卡无对应发卡方", "no corresponding issuer"),

            new ResponseCode("21", "该卡未初始化或睡眠卡", "card not initialized or sleep card"),
            new ResponseCode("22", "操作有误，或超出交易允许天数", "operation error, or exceed the transaction date"),
            new ResponseCode("25", "无原始交易,请联系发卡方", "original transaction not found, please contact issuer"),
            new ResponseCode("30", "请重试", "please retry"),
            new ResponseCode("34", "作弊卡", "fraud card"),

            new ResponseCode("38", "密码错误次数超限，请与发卡方联系", "password error exceed the limit, please contact the issuer"),

            new ResponseCode("40", "发卡方不支持的交易", "transaction not supported by issuer"),
            new ResponseCode("41", "挂失卡", "this card has been reported loss"),
            new ResponseCode("43", "被窃卡", "this card has been stolen"),
            new ResponseCode("45", "请使用芯片", "please use chip card"),
            new ResponseCode("51", "可用余额不足", "balance is not enough"),
            new ResponseCode("54", "该卡已过期", "card expired"),

            new ResponseCode("55", "密码错", "password error"),
            new ResponseCode("57", "不允许此卡交易", "transaction not allowed"),
            new ResponseCode("58", "发卡方不允许该卡在本终端进行此交易", "transaction on this terminal is not allowed by the issuer"),
            new ResponseCode("59", "卡片校验错", "card verification error"),
            new ResponseCode("61", "交易金额超限", "exceed the transaction amout limit"),

            new ResponseCode("62", "受限制的卡", "limited card"),
            new ResponseCode("64", "交易金额与原交易不匹配", "the amout does not match the original transaction"),
            new ResponseCode("65", "超出消费次数限制", "exceed the transaction limit"),
            new ResponseCode("68", "交易超时,请重试", "transaction timeout, please try again"),
            new ResponseCode("75", "密码错误次数超限", "exceed the password attempt limit, please try again later"),
            new ResponseCode("77", "请重新签到", "please login"),

            new ResponseCode("90", "系统日切，请稍后重试", "system in switch, please try again later"),
            new ResponseCode("91", "发卡方状态不正常,请稍后重试", "issuing bank abnormal, please try again later"),
            new ResponseCode("92", "发卡方线路异常,请稍后重试", "issuing bank communication error, please try again late"),
            new ResponseCode("94", "拒绝,重复交易,请稍后重试", "denied, duplicate transaction, please try again later"),

            new ResponseCode("96", "拒绝,交换中心异常,请稍后重试", "denied, processor abnormal, please try again later"),
            new ResponseCode("97", "终端号未登记", "terminal ID not registered"),
            new ResponseCode("98", "发卡方超时", "issuer timeout"),
            new ResponseCode("99", "PIN格式错,请重新签到", "PIN format error, please login again"),
            new ResponseCode("A0", "MAC校验错,请重新签到", "MAC error, please login again"),

            new ResponseCode("A1", "交易失败，请联系客服", "transaction failed, please contact Customer Service"),
            new ResponseCode("A2", "交易失败，请联系客服", "transaction failed, please contact Customer Service"),
            new ResponseCode("A3", "资金到账行账号不正确", "acquiring bank acount is incorrect"),
            new ResponseCode("A4", "交易失败，请联系客服", "transaction failed, please contact Customer Service"),
            new ResponseCode("A5", "交易失败，请联系客服", "transaction failed, please contact Customer Service"),
            new ResponseCode("A6", "交易失败，请联系客服", "transaction failed, please contact Customer Service"),
            new ResponseCode("A7", "安全处理失败", "security processing failed"),
    };

    /**
     * Returns null both for a null code and for a code missing from the table. The match is exact
     * and case-sensitive. For example, "A0" finds the MAC entry, but "a0" or " 00" with a leading
     * space returns null. Callers must handle null before calling getDescription.
     */
    static public ResponseCode findByCode(String code) {
        if (code != null)
            for (ResponseCode responseCode : responses) {
                // Every entry is built with a literal code, so getCode is never null here. An
                // entry made with the no-argument constructor would throw a NullPointerException
                // at this call.
                if (responseCode.getCode().equals(code))
                    return responseCode;
            }
        return null;
    }
}
