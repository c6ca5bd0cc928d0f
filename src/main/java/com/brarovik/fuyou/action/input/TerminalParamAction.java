/*
 * Edits one terminal parameter chosen by the action id. onCreate finds the id in fieldParams,
 * which holds rows of five values, and takes the label, lengths and flags from that row; an
 * unknown id skips. keyIndex points at the row's config key, which getDefaultValue reads and
 * checkValue writes. checkValue checks the TPDU prefix and holds server addresses as pending
 * values. It puts the merchant and terminal numbers on the current transaction and saves
 * everything else to config.
 */
package com.brarovik.fuyou.action.input;

import com.brarovik.util.ActionIndexer;

/**
 * 存储终端参数
 */
public class TerminalParamAction extends InputPromptAction {
    private static final String TAG = TerminalParamAction.class.getSimpleName();

    /**
     * Set to the row start plus 1. For id 4490, whose row starts at 10, keyIndex is 11, which
     * gives config key 2, length 8 to 8 and flag 4208.
     */
    private int keyIndex = 0;
    // 每组5项：Action ID、参数键、最小长度、最大长度、输入标志
    private int[] fieldParams = {
            4180, 3, 0, 30, 5168,
            4190, 4, 0, 30, 5168,
            4490, 2, 8, 8, 4208,
            4290, 1, 15, 15, 4208,
            4300, 0, 1, 30, 4336,
            4410, 6, 1, 30, 4336,
            4520, 5, 10, 10, 4112,
    };

    private String[] fieldLabels = {
            "服务器IP:", null,
            "备份服务器IP:", null,
            "请输入终端编号:", null,
            "请输入商户编号:", null,
            "请输入商户名称:", null,
            "请输入签购单抬头:", null,
            "设置 TPDU:", null,
    };

    @Override
    public void onCreate() {
        int index = ActionIndexer.indexOf(getId(), 5, fieldParams);
        if (index < 0) {
            skipAction();
        } else {
            keyIndex = index + 1;
            // Row start 10 gives label index (10/5)*2 = 4. Its paired null becomes the shown
            // default, so sendAmountRequest falls back to the saved value.
            int labelIndex = (index / 5) * 2;
            super.sendInput(true, TAG, fieldLabels[labelIndex], fieldLabels[labelIndex + 1], fieldParams[index + 2], fieldParams[index + 3], fieldParams[index + 4]);
        }
    }

    /**
     * 获取当前保存的参数值
     *
     * @return
     */
    @Override
    protected String getDefaultValue() {
        // onEnter calls this before checkValue, so the pending flag is cleared first. It is set
        // again only for the server ids.
        appState.pendingParamSet = false;

        return appState.config.getString(fieldParams[keyIndex]);
    }

    @Override
    protected int checkValue(String value) {
        String errMsg = null;
        switch (getId()) {
            case 4520:
                // An entry such as "6000000000" passes. Any other entry shows the message, returns
                // 4 and saves nothing.
                if (!value.startsWith("60")) {
                    errMsg = "TPDU前两位必须是60";
                }
                break;
            case 4180:
            case 4190: {
                // 服务器地址暂存，不直接写入参数
                appState.pendingParamType = 3;
                appState.pendingParamKey = fieldParams[keyIndex];
                appState.pendingParamValue = value;
                appState.pendingParamSet = true;
                return 3;
            }
            case 4290: {
                // 直接保存商户号
                appState.currentTrans.setMid(value);
                return 3;
            }

            case 4490: {
                // 直接保存终端号
                appState.currentTrans.setTid(value);
                return 3;
            }

            // Marks the header as changed and then falls through to the normal save under config
            // key 0.
            case 4300: {
                appState.slipHeadChanged = true;

            }
            break;
            default:
                break;
        }

        if (errMsg != null) {
            setUIDispData(errMsg);
            return 4;
        }
        appState.config.setString(fieldParams[keyIndex], value);
        return 3;
    }
}
