/*
 * Opens the contact reader on a worker thread after any close in progress has ended, and only from
 * the CLOSED state, marking OPENING while the call runs.
 */
package com.brarovik.fuyou.service;

import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_CLOSED;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_CLOSING;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_OPENED;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_OPENING;
import static com.brarovik.fuyou.controller.ControllerProtocol.EMV_C_CARD_EVENT;

import com.brarovik.jni.EMVKernelInterface;

public class EMVCardService$DoOpenContactCard implements Runnable {

    final EMVCardService service;

    public EMVCardService$DoOpenContactCard(EMVCardService svc) {
        this.service = svc;
    }

    @Override
    public void run() {
        service.waitForCardState((byte) 1, DEVICE_CLOSING);
        if (EMVCardService.contactCardState == DEVICE_CLOSED) {
            EMVCardService.contactCardState = DEVICE_OPENING;
            // Mode 0 opens with open_reader, mode 1 with open_reader_ex; a negative result returns
            // the state to CLOSED.
            int mode = BasicService.appState.currentTrans.getReaderMode();

            if ((mode == 0 && EMVKernelInterface.open_reader(1) < 0)
                    || (mode == 1 && EMVKernelInterface.open_reader_ex(1, mode) < 0)) {
                EMVCardService.contactCardState = DEVICE_CLOSED;
            } else {
                EMVCardService.contactCardState = DEVICE_OPENED;
                if (mode == 1) {
                    // Only a successful mode 1 open posts EMV_C_CARD_EVENT with argument 0.
                    BasicService.notifyOutbox(EMV_C_CARD_EVENT, 0);
                }
            }
        }
    }
}
