package com.brarovik.fuyou.service;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.fuyou.iso8583.IsoPackager;

public class DataCommunicationService$PackTask implements Runnable {

    final DataCommunicationService service;

    public DataCommunicationService$PackTask(DataCommunicationService dcs) {
        this.service = dcs;
    }

    @Override
    public void run() {
        service.waitAndSetState(StepState.START_PACK, StepState.ADD_MAC);
        if (pack8583()) {
            service.waitAndSetState(StepState.ADD_MAC, StepState.RESUME_SOCK);
        }
    }

    // Returns false when the MAC is requested asynchronously and the state is advanced later
    private boolean pack8583() {
        Log.i(DataCommunicationService.TAG, "Pack8583Thread start");
        service.packStatus = 1;
        boolean bErrorFlag = true;

        try {
            if (IsoPackager.packAndCheck()) {
                service.dataLength = IsoPackager.getPackedLength();
                service.sendBuffer = IsoPackager.getPackedMessage();
                if (BasicService.settings.currentTrans.isMacIncluded()) {
                    bErrorFlag = false;
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("aInput", service.sendBuffer);
                    bundle.putInt("iRequester", 6);

                    bundle.putInt("iInputOffset",
                            18 + (BasicService.settings.emvDone ? 43 : 0));

                    bundle.putInt("iInputLength",
                            service.dataLength
                                    - 18
                                    - (BasicService.settings.emvDone ? 43 : 0));

                    BasicService.notifyOutbox(103040, bundle);
                } else {
                    service.packStatus = 2;
                }
            } else {
                Log.e(DataCommunicationService.TAG, "Pack8583 Failed");
                service.packStatus = 3;
                BasicService.notifyOutbox(701030);
            }
        } catch (Exception e) {
            Log.e(DataCommunicationService.TAG, "Pack8583 Exception");
            service.packStatus = 3;
            BasicService.notifyOutbox(701030);
            e.printStackTrace();
        }
        return bErrorFlag;
    }
}
