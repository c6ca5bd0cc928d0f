/*
 * Lists transaction options as 1/0 supported flags in switch group 0, naming each one by the
 * transaction type whose code equals the option.
 */
package com.brarovik.fuyou.action.optionselect;

import com.brarovik.fuyou.business.TransactionType;
import com.brarovik.fuyou.business.TransactionTypes;
import com.brarovik.fuyou.action.optionsettings.OptionListAction;

/**
 * 以"支持/不支持"方式设置的列表选项
 */
abstract public class SupportOptionAction extends OptionListAction {

    public void start(String tag) {
        super.start(tag, "1-支持      0-不支持", 0);
    }

    @Override
    public String getOptionName(int index) {
        // A code with no matching transaction type falls back to the generic unknown-transaction
        // name.
        TransactionType found = TransactionTypes.findByCode(options[index]);
        return found == null ? super.getOptionName(index) : found.chineseName; 
    }
}
