/*
 * Picks one group of transaction codes by action id and pages through it as supported/unsupported
 * flags. A change is not written to the bit directly. applyOption stores the code, the new value
 * and the list position in appState as a type 0 pending parameter, then runs direct action 2381.
 */
package com.brarovik.fuyou.action.optionselect;

import com.brarovik.util.ActionIndexer;

/**
 * 交易设置
 */
public class TransactionOptionAction extends SupportOptionAction {
    private static final String logTag = TransactionOptionAction.class.getSimpleName();
    
    /**
     * ids[i] selects optionGroups[i]; 250 comes before 240 here, so 250 gets the fourth group.
     */
    private int[] ids = {210, 220, 230, 250, 240, 260, 270, 280};
    
    private int [][] optionGroups = {
            {1, 13, 3, 0, 4, 5, 7, 6, 8, 9, 10},
            {35, 39, 40, 37, 38, 36},
            {17, 18},
            {46, 47, 48, 49, 50, 51, 53, 52, 54},
            {20, 21, 22, 23},
            {24, 25},
            {26, 27, 28, 29, 30, 31, 33, 32},
            {42, 44},
    };

    @Override
    public void onCreate() {
        super.start(logTag);
    }
    
    @Override
    public int[] loadOptions() {
        int index = ActionIndexer.indexOf(getId(), ids);
        // An unknown id yields an empty list, and OptionListAction.start then skips the action.
        return index < 0 ? new int[0] : optionGroups[index];
    }

    @Override
    public int applyOption(int index, boolean newValue) {
        appState.pendingParamType = 0;
        appState.pendingParamKey = options[index];
        appState.pendingParamValue = (newValue ? "1" : "0");
        // pendingIndex lets a later OptionListAction.start resume at this option.
        appState.pendingIndex = index;
        appState.pendingParamSet = true;

        business.runDirectAction(2381, false);
        // Returning 4 makes OptionListAction.onEnter stop without advancing to the next option.
        return 4;
    }
}
