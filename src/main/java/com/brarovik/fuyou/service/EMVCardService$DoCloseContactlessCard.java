/*
 * Closes the contactless reader the same way: waits out an open in progress, closes only an open
 * reader and steps the shared state through CLOSING to CLOSED. Unlike the contact close, it always
 * posts EMV_C_CLOSE_CONTACTLESS_COMPLETED, even when nothing was closed.
 */
package com.brarovik.fuyou.service;

import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_CLOSED;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_CLOSING;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_OPENED;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_OPENING;
import static com.brarovik.fuyou.controller.ControllerProtocol.EMV_C_CLOSE_CONTACTLESS_COMPLETED;

import com.brarovik.jni.EMVKernelInterface;

public class EMVCardService$DoCloseContactlessCard implements Runnable {

    final EMVCardService service;

    public EMVCardService$DoCloseContactlessCard(EMVCardService svc) {
        this.service = svc;
    }

    @Override
    public synchronized void run() {
        service.waitForCardState((byte) 2, DEVICE_OPENING);
        if (EMVCardService.contactlessCardState == DEVICE_OPENED) {
            EMVCardService.contactlessCardState = DEVICE_CLOSING;
            EMVKernelInterface.close_reader(2);
            EMVCardService.contactlessCardState = DEVICE_CLOSED;
        }
        BasicService.notifyOutbox(EMV_C_CLOSE_CONTACTLESS_COMPLETED);
    }

}
