package com.brarovik.fuyou.flow.emv;

public class PassthroughFlow extends EmvInitFlow {
    @Override
    protected void initTransaction(boolean refreshDate, boolean skipCheck, int transCode, int transType, int recordType) {
        // The caller's flags are kept; transCode replaces both transType and recordType.
        super.initTransaction(refreshDate,  skipCheck, transCode, transCode, transCode);
    }

}
