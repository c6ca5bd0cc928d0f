/*
 * Steps through a list of option codes, one input page at a time. Each page shows the option's bit
 * in config group groupId as 0 or 1. start loads the list and shows the first option. onEnter
 * applies a changed value, then moves forward. onBack moves back. Both return 1 once the index
 * leaves the list at either end. lastValue holds the value shown and serves as the default.
 */
package com.brarovik.fuyou.action.optionsettings;

import android.util.Log;

import com.brarovik.fuyou.action.amountsettings.NumericInputAction;

/**
 * 对选项列表顺序循环多次进行参数改写
 */
abstract public class OptionListAction extends NumericInputAction {
    
    public abstract int[] loadOptions();
    
    protected int[] options;
    private int groupId;
    
    private String tag;
    private String prompt;
    private int lastValue;
    /**
     * index may end outside 0..count-1 after a failed advance, since the step is added before the
     * bounds check.
     */
    private int count;
    private int index;
    
    public void start(String tag, String prompt, int groupId) {
        this.tag = tag;
        this.prompt = prompt;
        this.groupId = groupId;
        
        options = loadOptions();
        count = options.length;
        index = 0;

        Log.i("BasicSetSwitchers", "onCreate");        
        // Starts at appState.pendingIndex rather than 0, so a list left for another action resumes
        // at that option. An out-of-range index or an empty option list skips the action.
        if (!advance(appState.pendingIndex)) {
            skipAction();
        }
    }

    @Override
    public int onBack() {
        if (advance(-1)) {
            return 4;
        } else {
            return 1;
        }
    }
    
    @Override
    public int onEnter(int param) {
        int result = INVALID_RET;
        if (param != lastValue) {
            result = applyOption(index, param != 0);
        }
        // A result of 4 means applyOption has handed off, so the list does not move; otherwise a
        // failed advance, such as index 2 with count 2, ends the list with 1.
        if (result == 4 || advance(1)) {
             return 4;
        } else {
            return 1;
        }
    }

    public boolean advance(int step) {
        // Clears any staged parameter each time the page moves, including when it moves off the
        // list.
        appState.pendingParamSet = false;
        if ((index += step) >= 0 && count > index) {
            int nextOption = options[index];
            lastValue = appState.config.isBitSet(groupId, nextOption) ? 1 : 0;
            String valueText = Integer.toString(lastValue);
            String optionLine = getOptionName(index) + ": " + valueText;
            // Refreshes the page in place with limits 0 and 1, without calling start again.
            sendAmountRequest(this.tag, optionLine, prompt, valueText, 0, 1, 272);
            setTimer(true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getDefaultValue() {
        return lastValue;
    }

    public int applyOption(int index, boolean newValue) {
        appState.config.setBit(groupId, options[index], newValue);
        return 3;
    }
    
    public String getOptionName(int index) {
        return "<未知交易>";
    }
}
