/*
 * Yes/no option page in which action id 400, 410 or 420 picks a row of option ids and the matching
 * prompts. loadOptions sets selectedIndex, so it must run before getOptionName. An unknown id
 * gives an empty list.
 */
package com.brarovik.fuyou.action.option;

import com.brarovik.util.ActionIndexer;

public class ConfirmOptionAction extends YesNoPromptAction {
    private static final String TAG = ConfirmOptionAction.class.getSimpleName();

    private int[] codes = {400, 410, 420};

    private int[][] idGroups = {
            {32, 34, 36, 38},
            {24, 26},
            {42, 44},
    };
    private String[][] promptTexts = {
            {"消费撤销是否输密", "预授权撤销是否输密", "预授权完成请求是否输密", "预授权完成撤销是否输密"},
            {"消费撤销是否刷卡 ", "预授权完成撤销是否刷卡"},
            {"结算是否自动签退 ", "结算是否提示打印明细"},
    };

    private int selectedIndex;

    @Override
    public void onCreate() {
        super.showYesNoPrompt(TAG);
    }

    @Override
    public int[] loadOptions() {
        selectedIndex = ActionIndexer.indexOf(getId(), codes);
        if (selectedIndex < 0) return new int[0]; // Action的ID不在选定范围之内时返回空数组
        return idGroups[selectedIndex];
    }

    @Override
    public String getOptionName(int index) {
        // Indexes the row chosen by the last loadOptions call.
        return promptTexts[selectedIndex][index];
    }
}
