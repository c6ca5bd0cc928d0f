package com.brarovik.fuyou.action.input;

/**
 * 可输入的Action
 */

public class DefaultInputAction extends InputPromptAction {
}
