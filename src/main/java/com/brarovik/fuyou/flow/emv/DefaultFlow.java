package com.brarovik.fuyou.flow.emv;

public class DefaultFlow extends EmvInitFlow {

    @Override
    protected void initTransaction(boolean openFlags, boolean openPrint, int transCode, int cardType, int resultCode) {
        // Both open flags are always cleared and 41 is passed as the last argument, whatever the
        // caller gave.
        super.initTransaction(false, false, transCode, cardType, 41);
    }

}
