/*
 * Closes the contact reader on a worker thread. It first waits while an open is in progress, then
 * closes only a reader that is open, passing through CLOSING so concurrent requests see the
 * change. A reader already closed or closing is left alone and nothing is posted.
 */
package com.brarovik.fuyou.service;

import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_CLOSED;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_CLOSING;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_OPENED;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_OPENING;

import android.util.Log;

import com.brarovik.jni.EMVKernelInterface;

public class EMVCardService$DoCloseContactCard implements Runnable {

    final EMVCardService service;

    public EMVCardService$DoCloseContactCard(EMVCardService svc) {
        this.service = svc;
    }

    @Override
    public void run() {
        service.waitForCardState((byte) 1, DEVICE_OPENING);
        if (EMVCardService.contactCardState == DEVICE_OPENED) {
            EMVCardService.contactCardState = DEVICE_CLOSING;
            EMVKernelInterface.close_reader(1);
            EMVCardService.contactCardState = DEVICE_CLOSED;
            Log.d(EMVCardService.TAG, "closeContactCard completed");
        }
    }

}
