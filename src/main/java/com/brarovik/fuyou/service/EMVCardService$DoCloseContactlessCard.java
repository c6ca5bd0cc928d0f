package com.brarovik.fuyou.service;

import static com.brarovik.fuyou.controller.ControllerProtocol.EMV_C_CLOSE_CONTACTLESS_COMPLETED;

import com.brarovik.jni.EMVKernelInterface;

public class EMVCardService$DoCloseContactlessCard implements Runnable {

    final EMVCardService service;

    public EMVCardService$DoCloseContactlessCard(EMVCardService svc) {
        this.service = svc;
    }

    @Override
    public synchronized void run() {
        service.waitForCardState((byte) 2, (byte) 3);
        if (EMVCardService.contactlessCardState == 1) {
            EMVCardService.contactlessCardState = 2;
            EMVKernelInterface.close_reader(2);
            EMVCardService.contactlessCardState = 0;
        }
        BasicService.notifyOutbox(EMV_C_CLOSE_CONTACTLESS_COMPLETED);
    }

}
