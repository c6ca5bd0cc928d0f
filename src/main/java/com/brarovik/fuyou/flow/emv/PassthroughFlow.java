package com.brarovik.fuyou.flow.emv;

public class PassthroughFlow extends EmvInitFlow {
    @Override
    protected void initTransaction(boolean openFlags, boolean openPrint, int transCode, int cardType, int resultCode) {
        // The caller's flags are kept; transCode replaces both cardType and resultCode.
        super.initTransaction(openFlags,  openPrint, transCode, transCode, transCode);
    }

}
