package com.brarovik.fuyou.flow.emv;

public class BlacklistFlow extends CardFlow {

    @Override
    protected void initTransaction(boolean openFlags, boolean openPrint, int transCode, int cardType, int resultCode) {
        // The stored blacklist is cleared on every start, so the list is rebuilt from scratch each
        // run.
        super.initTransaction(false, false, transCode, transCode, 69);
        session.cardState.setResult((byte)3, 50);
        session.database.clearTable(session.context, "blacklist");
    }

    @Override
    protected int checkResult() {
        int i = 0;
        if (session.isOnline()) {
            if (session.cardState.getStatus() == 69) {
                if (session.cardState.getResult() == 48) {
                    ++i;
                } else if (session.cardState.getResult() == 49) {
                    session.cardState.setResult((byte) 48);
                }
            }
        } else {
            ++i;
        }
        return i;
    }
}
