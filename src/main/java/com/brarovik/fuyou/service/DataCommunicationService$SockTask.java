/*
 * Drives one host exchange: it opens the connection, waits for PackTask to finish the request,
 * sends it, reads the reply and unpacks it, optionally asking the pinpad to check the response
 * MAC. It releases START_PACK to start packing, waits for RESUME_SOCK before sending, and finally
 * returns the shared step to UNSTARTED so the next C_DC_SEND can begin. The errorFlag on the
 * shared app state and the service's packStatus decide which error notice is posted.
 */
package com.brarovik.fuyou.service;

import static com.brarovik.fuyou.controller.ControllerProtocol.C_PINPAD_MAC;
import static com.brarovik.fuyou.controller.ControllerProtocol.DC_C_CONNECT_ERROR;
import static com.brarovik.fuyou.controller.ControllerProtocol.DC_C_HOST_CONNECTED;
import static com.brarovik.fuyou.controller.ControllerProtocol.DC_C_READ_DATA_COMPLETED;
import static com.brarovik.fuyou.controller.ControllerProtocol.DC_C_READ_ERROR;
import static com.brarovik.fuyou.controller.ControllerProtocol.DC_C_UNPACK_8583_ERROR;
import static com.brarovik.fuyou.controller.ControllerProtocol.DEVICE_DATA_COMM;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.iso8583.IsoPackager;
import com.brarovik.util.ByteCodec;

import java.util.Arrays;

public class DataCommunicationService$SockTask implements Runnable {

    final DataCommunicationService service;

    public DataCommunicationService$SockTask(DataCommunicationService dcs) {
        this.service = dcs;
    }

    @Override
    public void run() {
        // Releasing START_PACK first lets PackTask build the message while connect() runs.
        service.waitAndSetState(StepState.START_SOCK, StepState.START_PACK);
        if (doRun()) {
            // On success onResult, or the MAC handler after it, has already moved the step to
            // OVER.
            service.waitAndSetState(StepState.OVER, StepState.UNSTARTED);
        } else {
            // On failure onResult never ran, so the step is still at CHECK_MAC.
            service.waitAndSetState(StepState.CHECK_MAC, StepState.UNSTARTED);
        }
    }

    public boolean doRun() {
        BasicService.appState.errorFlag = false;
        boolean bErrorFlag = true;
        service.recvBuffer = null;

        service.connect();

        // Always taken, even after a failed connect, so the step sequence stays in order for the
        // final reset.
        service.waitAndSetState(StepState.RESUME_SOCK, StepState.CHECK_MAC);

        if (service.isSocketConnected()) {
            Log.d(DataCommunicationService.TAG, "Connected");
            BasicService.notifyOutbox(DC_C_HOST_CONNECTED);
            BasicService.appState.finishTrans();
            // Any pack result other than 2 counts as an error, including a MAC the pinpad refused.
            BasicService.appState.errorFlag |= (service.packStatus != 2);
            if (BasicService.appState.errorFlag) {
                Log.d(DataCommunicationService.TAG, "package8583 error");
                BasicService.notifyOutbox(DC_C_CONNECT_ERROR);
            } else {
                Log.d(DataCommunicationService.TAG, "package8583 OK");
                // The reply is read into the same array as the request, so the request bytes are
                // overwritten and the reply may be at most that array's length.
                service.recvBuffer = service.sendBuffer;
                try {
                    bErrorFlag = service.sendAndReceive();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            // bErrorFlag stays true when sendAndReceive threw, which forces the socket closed;
            // otherwise closeSocket decides by configuration.
            service.closeSocket(bErrorFlag);
        } else {
            BasicService.appState.errorFlag = true;
        }

        if (BasicService.appState.errorFlag) {
            BasicService.notifyOutbox(DC_C_CONNECT_ERROR);
        } else if (bErrorFlag) {
            BasicService.notifyOutbox(DC_C_READ_ERROR);
        } else {
            onResult(0, null, null);
        }

        // True only when connect, pack, send and read all succeeded, which is also the only case
        // where onResult ran.
        return (!bErrorFlag && !BasicService.appState.errorFlag);
    }

    public void onResult(int resultCode, String str, byte[] aByteRet) {
        Log.i(DataCommunicationService.TAG, "onResult: resultCode = " + resultCode);
        int errorcode;
        // Bytes before index 16 are left out of the transformation below.
        int offset = 16;
        boolean macRequested = false;

        Log.d(DataCommunicationService.TAG, ByteCodec.dump("Recv Data: ", service.recvBuffer, 0, service.dataLength));

        try {
            if (BasicService.appState.config.isSwitcherSet(96) &&
                    !BasicService.appState.currentTrans.hasFlag(2048)) {

                // With config switcher 96 set and transaction flag 2048 clear, bytes 16 up to
                // dataLength are replaced by the PinpadService.encryptDataECB result, and
                // dataLength changes by the difference in size.
                byte[] src = Arrays.copyOfRange(service.recvBuffer, offset, service.dataLength);
                byte[] dst = PinpadService.encryptDataECB(src);
                service.dataLength += (dst.length - src.length);
                System.arraycopy(dst, 0, service.recvBuffer, offset, dst.length);
            }

            errorcode = IsoPackager.unpackMessage(service.recvBuffer, service.dataLength);

            if (0 != errorcode) {
                BasicService.notifyOutbox(DC_C_UNPACK_8583_ERROR, errorcode);
            } else {
                if (BasicService.appState.currentTrans.isMacIncluded() && BasicService.appState.isResponseAccepted()) {
                    // The response MAC is checked asynchronously; the state is advanced there
                    macRequested = true;
                    // Must be set before the request is posted, so handleDataMessage routes the
                    // pinpad's answer to the compare branch.
                    service.phase = 1;
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("aInput", service.recvBuffer);
                    bundle.putInt("iRequester", DEVICE_DATA_COMM);
                    bundle.putInt("iInputOffset", 0);
                    bundle.putInt("iInputLength", IsoPackager.getBitmapSize() - 8);
                    BasicService.notifyOutbox(C_PINPAD_MAC, bundle);
                } else {
                    BasicService.notifyOutbox(DC_C_READ_DATA_COMPLETED);
                }
            }
        } catch (Exception e) {
            BasicService.notifyOutbox(DC_C_UNPACK_8583_ERROR, EnumTransErrCode.Unpack8583Error.getCode());
            Log.d(DataCommunicationService.TAG, "ISOPackager.unpack Exception");
            e.printStackTrace();
        } finally {
            if (!macRequested) {
                // When a MAC check is pending, handleDataMessage moves CHECK_MAC to OVER instead.
                service.waitAndSetState(StepState.CHECK_MAC, StepState.OVER);
            }
        }
    }
}
