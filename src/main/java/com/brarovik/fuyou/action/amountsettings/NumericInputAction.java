package com.brarovik.fuyou.action.amountsettings;

import com.brarovik.fuyou.action.settings.AmountAction;

/**
 * 用于读取或设置整数型基本参数
 */
abstract public class NumericInputAction extends AmountAction {

    /**
     * @param setting   界面参数设置标识
     * @param title     界面标题
     * @param prompt    界面提示
     * @param lowerLimit   最小值
     * @param upperLimit   最大值
     */
    public void start(boolean readOnly, String setting, String title, String prompt, int lowerLimit, int upperLimit) {
        startWithValue(readOnly, setting, title, prompt, lowerLimit, upperLimit, 272);
    }

    /**
     * @param setting  界面参数设置标识
     * @param title    界面标题
     * @param prompt   界面提示
     * @param lowerLimit   最小值
     * @param upperLimit   最大值
     * @param filter   字符过滤器
     */
    public void startWithValue(boolean readOnly, String setting, String title, String prompt, int lowerLimit, int upperLimit, int filter) {
        // With no prompt, the current value becomes the prompt; otherwise it is appended to the
        // title after a space.
        String value = Integer.toString(getDefaultValue());
        if (prompt == null) {
            prompt = value;
        } else {
            title = title + " " + value;
        }
        super.start(readOnly, setting, title, prompt, value, lowerLimit, upperLimit, filter);
    }

    /**
     * 用于获得参数默认值(至当前时刻为止有效的值)
     */
    protected abstract int getDefaultValue();

    /**
     * 用于更新int型参数
     */
    protected int validateInt(int value) {
        // INVALID_RET means not handled; onEnter then tries the next validator.
        return INVALID_RET;
    }

    /**
     * 用于更新byte型参数
     */
    protected int validateByte(byte value) {
        return INVALID_RET;
    }

    /**
     * 用于更新布尔型参数
     */
    protected int validateBoolean(boolean value) {
        return INVALID_RET;
    }
    
    /**
     * 用于更新参数值
     * @param value    整数参数及布尔型参数
     */
    @Override
    public int onEnter(int value) {
        // Unchanged input returns INVALID_RET and calls no validator. Otherwise the int, byte and
        // boolean validators run in that order, stopping at the first result other than
        // INVALID_RET. The byte form keeps only the low 8 bits, so 257 becomes 1.
        int result = INVALID_RET;
        if (value != getDefaultValue()) {
            if (INVALID_RET == (result = validateInt(value))
                && INVALID_RET == (result = validateByte((byte) value))) {
                result = validateBoolean(value != 0);
            }
        }
        return result;
    }
}
