package com.brarovik.fuyou.flow.emv;

public class DefaultFlow extends EmvInitFlow {

    @Override
    protected void initTransaction(boolean refreshDate, boolean skipCheck, int transCode, int transType, int recordType) {
        // Both flags are always cleared and 41 is passed as the last argument, whatever the
        // caller gave.
        super.initTransaction(false, false, transCode, transType, 41);
    }

}
