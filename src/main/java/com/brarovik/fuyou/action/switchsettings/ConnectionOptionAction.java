/*
 * Maps an action id to a configuration switch through id/switch pairs in ids. It then shows a
 * yes/no toggle for that switch, with the matching label as title.
 */
package com.brarovik.fuyou.action.switchsettings;

import com.brarovik.util.ActionIndexer;

/**
 * 是/否型参数设置（开关）
 */
public class ConnectionOptionAction extends ToggleAction {
    private static final String logTag = ConnectionOptionAction.class.getSimpleName();

    private int[] ids = {
            4250, 80,
            4155, 85,
            4260, 22,
            4320, 90,
            4390, 62,
            4450, 54,
            4460, 52,
            4510, 95,
            4541, 96,
        };

    private String[] labels = {
            "是否为长连接: ",
            "是否加密磁道信息: ",
            "是否允许手输卡号: ",
            "是否支持小额代授权功能: ",
            "签购单是否打英文: ",
            "电子签名是否提示输入手机号: ",
            "是否支持电子签名: ",
            "是否支持小费: ",
            "是否全包加密:",
        };
    
    @Override
    public void onCreate() {
        // Pairs make the label index half the match position. For example, 4260 at position 4
        // gives switch 22 and label 2.
        int index = ActionIndexer.indexOf(getId(), 2, ids);
        if (index < 0) {
            // An id not in the table skips the action.
            skipAction();
        } else {
            int labelIndex = index / 2 * 1;
            super.start(ids[index + 1], logTag, labels[labelIndex], "1-是　　 0-否");
        }
    }
}
