package com.brarovik.fuyou.service;

import android.util.Log;

import com.brarovik.jni.EMVKernelInterface;

public class EMVCardService$DoCloseContactCard implements Runnable {

    final EMVCardService service;

    public EMVCardService$DoCloseContactCard(EMVCardService svc) {
        this.service = svc;
    }

    @Override
    public void run() {
        service.waitForCardState((byte) 1, (byte) 3);
        if (EMVCardService.contactCardState == 1) {
            EMVCardService.contactCardState = 2;
            EMVKernelInterface.close_reader(1);
            EMVCardService.contactCardState = 0;
            Log.d(EMVCardService.TAG, "closeContactCard completed");
        }
    }

}
