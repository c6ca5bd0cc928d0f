package com.brarovik.fuyou.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovik.fuyou.controller.Controller;
import com.brarovik.util.ActionIndexer;
import com.brarovik.util.ByteCodec;
import com.brarovik.util.LengthCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

public class DataCommunicationService extends DeviceService implements Handler.Callback {

    static final String TAG = DataCommunicationService.class.getSimpleName();
    int packStatus = 0;
    int phase = 0;
    private Socket socket = null;
    private StepState state2 = StepState.UNSTARTED;
    private Runnable sockTask = new DataCommunicationService$SockTask(this);
    private Runnable packTask = new DataCommunicationService$PackTask(this);
    byte[] sendBuffer;
    byte[] recvBuffer;
    int dataLength;

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(TAG, "Received message: " + msg);
        switch (msg.what) {
            case 107010:
                startTransaction();
                break;
            case 107020:
                closeSocket(true);
                break;
            case 307010:
                handleDataMessage(msg);
                break;
        }
        return true;
    }

    private void startTransaction() {
        waitAndSetState(StepState.UNSTARTED, StepState.START_SOCK);
        packStatus = 0;
        phase = 0;
        Controller.run(sockTask);
        Controller.run(packTask);
    }

    // MAC result: in phase 0 it is appended to the request, otherwise it is checked against the response
    private void handleDataMessage(Message msg) {
        byte[] param = ((Bundle) msg.obj).getByteArray("aOutput");
        if (phase == 0) {
            packStatus = 3;
            if (msg.arg1 == 0) {
                ActionIndexer.appendBytes(sendBuffer, dataLength, param);
                dataLength += 8;
                packStatus = 2;
            }
            waitAndSetState(StepState.ADD_MAC, StepState.RESUME_SOCK);
        } else {
            int code = 701070;
            boolean flag = true;
            if (msg.arg1 == 0) {
                code = 701020;
                flag = ByteCodec.compare(param, BasicService.settings.currentTrans.getResponseMac()) != 0;
                if (flag) {
                    code = 701070;
                    if (BasicService.settings.getState() == 3) {
                        if (BasicService.settings.isFlagSet(32)) {
                            BasicService.settings.currentTrans.setOldTransDate(
                                    BasicService.settings.currentTrans.getTransDate()
                            );
                            BasicService.settings.saveReversal((byte) -96);
                        }
                    }
                    Log.d(TAG, "error_mac_check");
                }
            }
            notifyOutbox(code);
            closeSocket(flag);
            waitAndSetState(StepState.CHECK_MAC, StepState.OVER);
        }
    }

    synchronized void waitAndSetState(StepState waitState, StepState newState) {
        while (state2 != waitState) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        state2 = newState;
        this.notifyAll();
        Log.d(TAG, "proceed(): " + waitState + " to " + newState);
    }

    void connect() {
        int i, j;
        Log.d(TAG, "makeConnection " + settings.config.getString(3) + ":" + settings.config.getInt(18));
        i = settings.config.getInt(13);
        notifyOutbox(701080);
        j = i * 1000;
        if (!isSocketConnected()) {
            if (!connectSocket(settings.config.getString(3), settings.config.getInt(18), j)) {
                if (!settings.config.getString(4).equals("")) {
                    notifyOutbox(701080);
                    connectSocket(settings.config.getString(4), settings.config.getInt(19), j);
                }
            }
        }
    }

    boolean sendAndReceive() throws IOException {
        DataOutputStream outstr = null;
        DataInputStream instr = null;
        boolean bErrorFlag = true;
        int i = 0;

        outstr = new DataOutputStream(socket.getOutputStream());
        instr = new DataInputStream(socket.getInputStream());

        if (settings.config.isSwitcherSet(96) &&
                !settings.currentTrans.hasFlag(2048)) {
            int offset = 18 + (settings.emvDone ? 43 : 0);
            byte[] src = Arrays.copyOfRange(sendBuffer, offset, dataLength);

            byte[] dst = PinpadService.encryptDataECB(src);
            if (dst != null) {
                sendBuffer[17 + (settings.emvDone ? 43 : 0)] = 1;
                dataLength += dst.length - src.length;
                System.arraycopy(dst, 0, sendBuffer, offset, dst.length);
                byte[] temp = LengthCodec.toBytes((short) (dataLength - 2));
                System.arraycopy(temp, 0, sendBuffer, 0, 2);
            }
        }

        outstr.write(sendBuffer, 0, dataLength);
        Log.d(TAG, ByteCodec.dump("Send Data: ", sendBuffer, 0, dataLength));
        notifyOutbox(701090);
        ActionIndexer.fill((byte) 0, recvBuffer, 2);
        if ((2 == instr.read(recvBuffer, 0, 2)) &&
                ((dataLength = LengthCodec.fromBytes(recvBuffer)) > 0) &&
                (dataLength <= recvBuffer.length)) {
            bErrorFlag = false;
            while (i < dataLength) {
                int len = instr.read(recvBuffer, i, dataLength - i);
                if (len < 0) {
                    bErrorFlag = true;
                    break;
                }
                i += len;
            }
        }
        return bErrorFlag;
    }

    boolean connectSocket(String host, int port, int timeout) {
        try {
            socket = new Socket();
            socket.setSoTimeout(timeout);

            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            Log.d(TAG, "Connecting [" + host + ":" + port + "]");
            socket.connect(socketAddress, timeout);
        } catch (UnknownHostException e) {
        } catch (IOException e) {
        }
        return isSocketConnected();
    }

    void closeSocket(boolean force) {
        if (force || !settings.config.isSwitcherSet(80)) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            } finally {
                socket = null;
            }
        }
    }

    boolean isSocketConnected() {
        return null != socket && socket.isConnected();
    }
}
