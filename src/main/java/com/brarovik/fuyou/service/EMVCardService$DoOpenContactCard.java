package com.brarovik.fuyou.service;

import static com.brarovik.fuyou.controller.ControllerProtocol.EMV_C_CARD_EVENT;

import com.brarovik.jni.EMVKernelInterface;

public class EMVCardService$DoOpenContactCard implements Runnable {

    final EMVCardService service;

    public EMVCardService$DoOpenContactCard(EMVCardService svc) {
        this.service = svc;
    }

    @Override
    public void run() {
        service.waitForCardState((byte) 1, (byte) 2);
        if (EMVCardService.contactCardState == 0) {
            EMVCardService.contactCardState = 3;
            int mode = BasicService.appState.currentTrans.getReaderMode();

            if ((mode == 0 && EMVKernelInterface.open_reader(1) < 0)
                    || (mode == 1 && EMVKernelInterface.open_reader_ex(1, mode) < 0)) {
                EMVCardService.contactCardState = 0;
            } else {
                EMVCardService.contactCardState = 1;
                if (mode == 1) {
                    BasicService.notifyOutbox(EMV_C_CARD_EVENT, 0);
                }
            }
        }
    }
}
