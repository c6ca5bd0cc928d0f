package com.brarovik.fuyou.service;

import com.brarovik.jni.EMVKernelInterface;

public class EMVCardService$DoOpenContactlessCard implements Runnable {

    final EMVCardService service;

    public EMVCardService$DoOpenContactlessCard(EMVCardService svc) {
        this.service = svc;
    }

    @Override
    public synchronized void run() {
        service.waitForCardState((byte) 2, (byte) 2);
        if (EMVCardService.contactlessCardState == 0) {
            EMVCardService.contactlessCardState = 3;
            int i = EMVKernelInterface.open_reader(2);
            if (i < 0) {
                EMVCardService.contactlessCardState = 0;
            } else {
                EMVCardService.contactlessCardState = 1;
            }
        }
    }

}
