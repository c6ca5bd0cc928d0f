package com.brarovik.fuyou.flow.emv;

public class BlacklistFlow extends CardFlow {

    @Override
    protected void initTransaction(boolean openFlags, boolean openPrint, int transCode, int cardType, int resultCode) {
        // The stored blacklist is cleared on every start, so the list is rebuilt from scratch each
        // run.
        super.initTransaction(false, false, transCode, transCode, 69);
        app.currentTrans.setResult((byte)3, 50);
        app.dbHelper.clearTable(app.db, "blacklist");
    }

    @Override
    protected int checkResult() {
        int i = 0;
        if (app.currentTrans.isOnline()) {
            if (app.currentTrans.getStatus() == 69) {
                if (app.currentTrans.getResult() == 48) {
                    ++i;
                } else if (app.currentTrans.getResult() == 49) {
                    app.currentTrans.setResult((byte) 48);
                }
            }
        } else {
            ++i;
        }
        return i;
    }
}
