/*
 * Opens the contactless reader on a worker thread: it waits while a close is in progress, then,
 * only from CLOSED, marks OPENING, calls open_reader(2) and settles on OPENED, or back on CLOSED
 * when the call returns a negative value. No completion message is posted.
 */
package com.brarovik.fuyou.service;

import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_CLOSED;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_CLOSING;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_OPENED;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_OPENING;

import com.brarovik.jni.EMVKernelInterface;

public class EMVCardService$DoOpenContactlessCard implements Runnable {

    final EMVCardService service;

    public EMVCardService$DoOpenContactlessCard(EMVCardService svc) {
        this.service = svc;
    }

    @Override
    public synchronized void run() {
        service.waitForCardState((byte) 2, DEVICE_CLOSING);
        if (EMVCardService.contactlessCardState == DEVICE_CLOSED) {
            EMVCardService.contactlessCardState = DEVICE_OPENING;
            int i = EMVKernelInterface.open_reader(2);
            if (i < 0) {
                EMVCardService.contactlessCardState = DEVICE_CLOSED;
            } else {
                EMVCardService.contactlessCardState = DEVICE_OPENED;
            }
        }
    }

}
