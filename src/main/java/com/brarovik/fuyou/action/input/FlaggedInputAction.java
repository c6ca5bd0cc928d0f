/*
 * Input whose onEmpty returns 3 and whose flags always gain bit 0x1000.
 */
package com.brarovik.fuyou.action.input;

public class FlaggedInputAction extends InputPromptAction {
    @Override
    public void start(boolean auto, String type, String prompt, String defaultVal, String realInputVal, int minLength, int maxLength, int flag) {
        // The OR keeps the caller's bits, so 240 (0xF0) becomes 0x10F0, which is 4336.
        flag |= 0x1000;
        super.start(auto, type, prompt, defaultVal, realInputVal, minLength, maxLength, flag);
    }

    /**
     * 空输入直接返回
     */
    @Override
    protected int onEmpty() {
        return 3;
    }
}
