/*
 * Shows a 0/1 toggle for switch 64. The transaction type is set first so the input page built in
 * start carries it.
 */
package com.brarovik.fuyou.action.switchsettings;

/**
 * 签购单抬头设置（开关）
 */
public class SignatureHeaderAction extends ToggleAction {
    private static final String logTag = SignatureHeaderAction.class.getSimpleName();

    @Override
    public void onCreate() {
        setTransType("签购单抬头设置");
        super.start(64, logTag, 
            "抬头内容选择: ", "0-输入      1-默认");
    }
}
