package com.brarovik.fuyou.flow.emv;

import com.brarovik.fuyou.service.EMVFunction;

public class EmvAidFlow extends CardFlow {
    @Override
    protected void initTransaction(boolean refreshDate, boolean skipCheck, int transCode, int transType, int recordType) {
        // The caller's flags and transType are ignored; transCode is passed twice, and 71 as the
        // last argument.
        super.initTransaction(false, false, transCode, transCode, 71);
        app.currentTrans.initPacket((byte)2, 0);
    }

    @Override
    protected void onClearTable() {
        // Stored rows and the kernel's AID list are cleared together.
        app.dbHelper.clearTable(app.db, "aid");
        EMVFunction.emv_aidparam_clear();
    }

    @Override
    protected void onAddTable() {
        // Each entry is saved before it is handed to the kernel.
        app.aidDao.insert(app.emvParam);
        byte[] arrTemp = app.emvParam.toTlvBytes();
        EMVFunction.emv_aidparam_add(arrTemp, arrTemp.length);
    }
}
