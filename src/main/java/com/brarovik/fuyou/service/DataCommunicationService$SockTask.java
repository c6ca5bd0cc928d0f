package com.brarovik.fuyou.service;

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
        service.waitAndSetState(StepState.START_SOCK, StepState.START_PACK);
        if (doRun()) {
            service.waitAndSetState(StepState.OVER, StepState.UNSTARTED);
        } else {
            service.waitAndSetState(StepState.CHECK_MAC, StepState.UNSTARTED);
        }
    }

    public boolean doRun() {
        BasicService.settings.errorFlag = false;
        boolean bErrorFlag = true;
        service.recvBuffer = null;

        service.connect();

        service.waitAndSetState(StepState.RESUME_SOCK, StepState.CHECK_MAC);

        if (service.isSocketConnected()) {
            Log.d(DataCommunicationService.TAG, "Connected");
            BasicService.notifyOutbox(701010);
            BasicService.settings.finishTrans();
            BasicService.settings.errorFlag |= (service.packStatus != 2);
            if (BasicService.settings.errorFlag) {
                Log.d(DataCommunicationService.TAG, "package8583 error");
                BasicService.notifyOutbox(701050);
            } else {
                Log.d(DataCommunicationService.TAG, "package8583 OK");
                service.recvBuffer = service.sendBuffer;
                try {
                    bErrorFlag = service.sendAndReceive();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            service.closeSocket(bErrorFlag);
        } else {
            BasicService.settings.errorFlag = true;
        }

        if (BasicService.settings.errorFlag) {
            BasicService.notifyOutbox(701050);
        } else if (bErrorFlag) {
            BasicService.notifyOutbox(701060);
        } else {
            onResult(0, null, null);
        }

        return (!bErrorFlag && !BasicService.settings.errorFlag);
    }

    public void onResult(int resultCode, String str, byte[] aByteRet) {
        Log.i(DataCommunicationService.TAG, "onResult: resultCode = " + resultCode);
        int errorcode;
        int offset = 16;
        boolean flag = false;

        Log.d(DataCommunicationService.TAG, ByteCodec.dump("Recv Data: ", service.recvBuffer, 0, service.dataLength));

        try {
            if (BasicService.settings.config.isSwitcherSet(96) &&
                    !BasicService.settings.currentTrans.hasFlag(2048)) {

                byte[] src = Arrays.copyOfRange(service.recvBuffer, offset, service.dataLength);
                byte[] dst = PinpadService.encryptDataECB(src);
                service.dataLength += (dst.length - src.length);
                System.arraycopy(dst, 0, service.recvBuffer, offset, dst.length);
            }

            errorcode = IsoPackager.unpackMessage(service.recvBuffer, service.dataLength);

            if (0 != errorcode) {
                BasicService.notifyOutbox(701040, errorcode);
            } else {
                if (BasicService.settings.currentTrans.isOnline() && BasicService.settings.isResponseAccepted()) {
                    // The response MAC is checked asynchronously; the state is advanced there
                    flag = true;
                    service.phase = 1;
                    Bundle bundle2 = new Bundle();
                    bundle2.putByteArray("aInput", service.recvBuffer);
                    bundle2.putInt("iRequester", 6);
                    bundle2.putInt("iInputOffset", 0);
                    bundle2.putInt("iInputLength", IsoPackager.getBitmapSize() - 8);
                    BasicService.notifyOutbox(103040, bundle2);
                } else {
                    BasicService.notifyOutbox(701020);
                }
            }
        } catch (Exception e) {
            BasicService.notifyOutbox(701040, EnumTransErrCode.Unpack8583Error.getCode());
            Log.d(DataCommunicationService.TAG, "ISOPackager.unpack Exception");
            e.printStackTrace();
        } finally {
            if (!flag) {
                service.waitAndSetState(StepState.CHECK_MAC, StepState.OVER);
            }
        }
    }
}
