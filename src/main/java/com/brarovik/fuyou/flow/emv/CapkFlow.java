/*
 * CardFlow for a CAPK table download. It starts the transaction with record type 71 and packet
 * kind 1, then supplies the clear and add hooks that CardFlow.checkResult calls. Clearing empties
 * both the capk database table and the EMV kernel's CAPK list, and adding writes app.capkInfo to
 * both.
 */
package com.brarovik.fuyou.flow.emv;

import android.text.TextUtils;

import com.brarovik.fuyou.service.EMVFunction;

public class CapkFlow extends CardFlow {
    @Override
    protected void initTransaction(boolean refreshDate, boolean skipCheck, int transCode, int transType, int recordType) {
        // The caller's flags and transType are ignored; transCode is passed twice, and 71 as the
        // last argument.
        super.initTransaction(false, false, transCode, transCode, 71);
        app.currentTrans.initPacket((byte)1, 0);
    }

    @Override
    protected void onClearTable() {
        app.dbHelper.clearTable(app.db, "capk");
        EMVFunction.emv_capkparam_clear();
    }

    @Override
    protected void onAddTable() {
        // TextUtils.isEmpty is true for both null and empty strings. A record without an AID is
        // therefore skipped, and neither store receives it.
        if (!TextUtils.isEmpty(app.capkInfo.getAid())) {
            app.capkDao.insert(app.capkInfo);
            byte[] data = app.capkInfo.toTlvBytes();
            EMVFunction.emv_capkparam_add(data, data.length);
        }
    }

}
