package com.brarovik.fuyou.action.input2;

/**
 * 可输入的Action
 */

public class DefaultInputAction extends InputPromptAction {
}
