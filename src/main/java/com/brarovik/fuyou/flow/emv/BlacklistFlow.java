package com.brarovik.fuyou.flow.emv;

public class BlacklistFlow extends CardFlow {

    @Override
    protected void initTransaction(boolean refreshDate, boolean skipCheck, int transCode, int transType, int recordType) {
        // The stored blacklist is rebuilt from scratch each run, but only once the host has
        // answered (IsoPackager.storeBlacklist), so a download that fails keeps it.
        super.initTransaction(false, false, transCode, transCode, 69);
        app.currentTrans.initPacket((byte)3, 50);
    }

    @Override
    protected int checkResult() {
        int i = 0;
        if (app.currentTrans.isMacIncluded()) {
            if (app.currentTrans.getType() == 69) {
                if (app.currentTrans.getHeaderFlag() == 48) {
                    ++i;
                } else if (app.currentTrans.getHeaderFlag() == 49) {
                    app.currentTrans.setHeaderFlag((byte) 48);
                }
            }
        } else {
            ++i;
        }
        return i;
    }
}
