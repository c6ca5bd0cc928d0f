/*
 * Shows one numeric terminal setting, chosen by action id, in a read-only input page, and writes
 * the entered value back. onCreate finds the id in paramRows, a table of five-int rows (id, config
 * key, lower limit, upper limit, filter), and picks a title and prompt pair from paramLabels.
 * getDefaultValue and validateInt then use the key at keyIndex, so onCreate must run first. Id
 * 4110 reads and writes the current batch number instead of the config. Ids 4200 and 4210 stage
 * the new value in appState rather than writing it.
 */
package com.brarovik.fuyou.action.amountsettings;

import com.brarovik.util.ActionIndexer;

/**
 * 读取或设置整数型终端参数
 */
public class TerminalParamAction extends NumericInputAction {
    private static final String logTag = TerminalParamAction.class.getSimpleName();

    /**
     * Position of the matched row's config key in paramRows; the limits and filter follow at
     * keyIndex+1 to keyIndex+3.
     */
    private int keyIndex = 0;
    
    /**
     * Key -1 for 4110 never reaches the config, because getDefaultValue returns early and
     * validateInt turns applyNow off for that id.
     */
    private int[] paramRows = {
        4270, 15, 0, 999999999, 784,
        4265, 26, 0, 999999999, 784,
        4200, 18, 1, 65535, 4368,
        4210, 19, 1, 65535, 4368,
        4470, 20, 1, 999, 4368,
        4110, -1, 0, 999999, 272,
        4140, 12, 1, 9, 272,
        4150, 13, 1, 999, 272,
        4152, 25, 0, 1, 272,
        4165, 3, 0, 1, 272,
        4230, 14, 0, 9, 272,
        4280, 16, 1, 1000, 272,
        4310, 17, 0, 999, 272,
        4380, 6, 1, 3, 272,
        4500, 21, 0, 99, 272,
        4530, 22, 1, 999999, 272,
        4540, 11, 1, 3, 272,
        4542, 27, 0, 1, 272,
    };
    /**
     * Two entries per row: a title and an optional prompt. A null prompt makes NumericInputAction
     * show the current value as the prompt; otherwise the value is appended to the title.
     */
    private String[] paramLabels = {
        "请输入最大退货金额:", null,
        "请输入最大非接小额免密金额:", null,
        "服务器端口:", null,
        "备份服务器端口: ", null,
        "等待签字输入超时时间(秒)", null,
        "当前批次号:", null,
        "通讯重试次数:", null,
        "通讯等待时间(秒):", null,
        "非接交易通道开关:", "0-联机借贷记账户优先\n1-电子现金账户优先",
        "默认交易设置:", "1-消费　 0-预授权",
        "请输入主密钥索引号(0-9):", null,
        "最大交易笔数设置:", null, 
        "自动上送累计笔数:", null,
        "打印联数(1-3):", null,
        "小费比例:", null,
        "当前流水号:", null,
        "交易重发次数设置(1-3):", null,
        "调用模式:", "0-普通  1-AIDL调用",
    };
    
    /**
     * 根据id来确认所读取或设置的具体数据项
     */
    @Override
    public void onCreate() {
        int matchedIndex = ActionIndexer.indexOf(getId(), 5, paramRows);
        // An id with no row skips this action, so no page is shown.
        if (matchedIndex < 0) {
            skipAction();
        } else {
            // matchedIndex is the position of the id within paramRows. For example, 4200 at
            // position 10 gives the key at 11, limits 1 and 65535, filter 4368, and labels 4 and
            // 5.
            keyIndex = matchedIndex + 1;  // 跳过paramRows的id字段
            int offset = matchedIndex / 5 * 2;
            super.startWithValue(true, logTag, 
                paramLabels[offset], paramLabels[offset + 1],
                paramRows[keyIndex + 1], paramRows[keyIndex + 2], paramRows[keyIndex + 3]);
        }
    }

    /**
     * @return 当前交易有效的默认参数值
     */
    @Override
    protected int getDefaultValue() {
        switch (getId()) {
        case 4110:
            return appState.getCurrentBatch().getBatchNumber();
        case 4270:
            setTransType("最大退货金额设置");
            break;
        case 4265:
            setTransType("最大非接小额免密金额设置");
            break;
        }
        // Every config-backed read clears the pending flag that validateInt sets for 4200 and
        // 4210; the 4110 branch returns before this line.
        appState.pendingParamSet = false;
        return appState.config.getInt(paramRows[keyIndex]);
    }

    @Override
    protected int validateInt(int param) {
        boolean applyNow = true;
        switch (getId()) {
        case 4110:
            applyNow = false;
            appState.getCurrentBatch().setBatchNumber(param);
            break;
        case 4200:
        case 4210: {
            // Ports are staged as a type 2 pending parameter, with the key and the value as text,
            // instead of going through config.setInt.
            appState.pendingParamType = 2;
            appState.pendingParamKey = paramRows[keyIndex];
            appState.pendingParamValue = "" + param;
            appState.pendingParamSet = true;
            return 3;
        }
        }
        if (applyNow) {
            appState.config.setInt(paramRows[keyIndex], param);
        }
        // Every branch reports 3, the same result ToggleAction and OptionListAction return after a
        // write.
        return 3;
    }
}
