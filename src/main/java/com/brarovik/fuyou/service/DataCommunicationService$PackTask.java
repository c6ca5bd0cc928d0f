/*
 * Builds the outgoing ISO 8583 request on a worker thread and, when the transaction carries a MAC,
 * hands the MAC computation to the pinpad. It waits for the START_PACK step that SockTask sets,
 * then moves the shared step on to RESUME_SOCK so SockTask may send. packStatus on the service
 * records the outcome that SockTask checks later.
 */
package com.brarovik.fuyou.service;

import static com.brarovik.fuyou.controller.ControllerProtocol.C_PINPAD_MAC;
import static com.brarovik.fuyou.controller.ControllerProtocol.DC_C_PACK_8583_ERROR;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_DATA_COMM;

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
        // Blocks until SockTask has released START_PACK, so packing overlaps the connection
        // attempt.
        service.waitAndSetState(StepState.START_PACK, StepState.ADD_MAC);
        if (pack8583()) {
            service.waitAndSetState(StepState.ADD_MAC, StepState.RESUME_SOCK);
        }
    }

    // Returns false when the MAC is requested asynchronously and the state is advanced later
    private boolean pack8583() {
        Log.i(DataCommunicationService.TAG, "Pack8583Thread start");
        // 1 marks packing in progress; SockTask treats anything but 2 as a failed pack.
        service.packStatus = 1;
        boolean advanceNow = true;

        try {
            if (IsoPackager.packAndCheck()) {
                service.dataLength = IsoPackager.getPackedLength();
                service.sendBuffer = IsoPackager.getPackedMessage();
                if (BasicService.appState.currentTrans.isMacIncluded()) {
                    // The step stays at ADD_MAC; handleDataMessage appends the MAC and advances it
                    // when the pinpad answers.
                    advanceNow = false;
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("aInput", service.sendBuffer);
                    bundle.putInt("iRequester", DEVICE_DATA_COMM);

                    // The MAC covers the message after an 18-byte head, 43 bytes further with
                    // emvDone; e.g. a 120-byte message with emvDone gives offset 61 and length 59.
                    bundle.putInt("iInputOffset",
                            18 + (BasicService.appState.emvDone ? 43 : 0));

                    bundle.putInt("iInputLength",
                            service.dataLength
                                    - 18
                                    - (BasicService.appState.emvDone ? 43 : 0));

                    BasicService.notifyOutbox(C_PINPAD_MAC, bundle);
                } else {
                    service.packStatus = 2;
                }
            } else {
                Log.e(DataCommunicationService.TAG, "Pack8583 Failed");
                // Returning true still advances the step, so SockTask can report the failure.
                service.packStatus = 3;
                BasicService.notifyOutbox(DC_C_PACK_8583_ERROR);
            }
        } catch (Exception e) {
            Log.e(DataCommunicationService.TAG, "Pack8583 Exception");
            service.packStatus = 3;
            BasicService.notifyOutbox(DC_C_PACK_8583_ERROR);
            e.printStackTrace();
        }
        return advanceNow;
    }
}
