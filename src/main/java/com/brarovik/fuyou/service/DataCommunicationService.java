/*
 * Runs the terminal's host link: a C_DC_SEND message starts SockTask and PackTask on worker
 * threads, which pack an ISO 8583 request, connect, send it with a two-byte length prefix and read
 * the reply into shared buffers. The threads coordinate through stepState, a monitor-guarded step
 * each waits for before moving it on, in the order UNSTARTED, START_SOCK, START_PACK, ADD_MAC,
 * RESUME_SOCK, CHECK_MAC, OVER and back to UNSTARTED. Pinpad MAC results arrive as
 * PINPAD_DC_MAC_RESULT messages and complete the ADD_MAC or CHECK_MAC step. sendBuffer, recvBuffer
 * and dataLength are shared without locks and rely on that step order.
 */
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
    /**
     * 0 reset, 1 packing, 2 request ready, 3 pack or MAC failed.
     */
    int packStatus = 0;
    /**
     * 0 while a request MAC may be pending, 1 once the response MAC check has been requested.
     */
    int phase = 0;
    private Socket socket = null;
    private StepState stepState = StepState.UNSTARTED;
    private Runnable sockTask = new DataCommunicationService$SockTask(this);
    private Runnable packTask = new DataCommunicationService$PackTask(this);
    byte[] sendBuffer;
    byte[] recvBuffer;
    /**
     * For a message about to be sent it includes the two-byte length prefix; after a read it is
     * the length that prefix announced.
     */
    int dataLength;

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(TAG, "Received message: " + msg);
        switch (msg.what) {
            case C_DC_SEND:
                startTransaction();
                break;
            case C_DC_DISCONNECT:
                closeSocket(true);
                break;
            case PINPAD_DC_MAC_RESULT:
                handleDataMessage(msg);
                break;
        }
        return true;
    }

    private void startTransaction() {
        // Blocks the handler thread until any previous exchange has returned to UNSTARTED.
        waitAndSetState(StepState.UNSTARTED, StepState.START_SOCK);
        packStatus = 0;
        phase = 0;
        // Both tasks start together; the step order inside them decides who proceeds.
        Controller.run(sockTask);
        Controller.run(packTask);
    }

    // MAC result: in phase 0 it is appended to the request, otherwise it is checked against the response
    private void handleDataMessage(Message msg) {
        byte[] mac = ((Bundle) msg.obj).getByteArray("aOutput");
        if (phase == 0) {
            // Preset to failed so a non-zero arg1 leaves the pack marked as failed.
            packStatus = 3;
            if (msg.arg1 == 0) {
                // Appends the 8-byte MAC at dataLength, so sendBuffer needs room for it; a
                // 120-byte request grows to 128.
                ActionIndexer.appendBytes(sendBuffer, dataLength, mac);
                dataLength += 8;
                packStatus = 2;
            }
            // Advanced in both cases so SockTask proceeds and sees packStatus.
            waitAndSetState(StepState.ADD_MAC, StepState.RESUME_SOCK);
        } else {
            int code = DC_C_MAC_ERROR;
            boolean macError = true;
            if (msg.arg1 == 0) {
                code = DC_C_READ_DATA_COMPLETED;
                macError = ByteCodec.compare(mac, BasicService.appState.currentTrans.getResponseMac()) != 0;
                if (macError) {
                    code = DC_C_MAC_ERROR;
                    // On a mismatch in app state 3 with flag 32 set, the transaction date is kept
                    // as the old date and a reversal is saved.
                    if (BasicService.appState.getState() == 3) {
                        if (BasicService.appState.isFlagSet(32)) {
                            BasicService.appState.currentTrans.setOldTransDate(
                                    BasicService.appState.currentTrans.getTransDate()
                            );
                            BasicService.appState.saveReversal((byte) -96);
                        }
                    }
                    Log.d(TAG, "error_mac_check");
                }
            }
            notifyOutbox(code);
            // A matching MAC does not force the close; closeSocket then decides by configuration.
            closeSocket(macError);
            waitAndSetState(StepState.CHECK_MAC, StepState.OVER);
        }
    }

    /**
     * Both guard and transition: waits on this object's monitor until stepState equals waitState,
     * then sets newState and wakes all waiters. An interrupt is only logged and the wait resumes,
     * so a step that never arrives blocks the caller indefinitely.
     */
    synchronized void waitAndSetState(StepState waitState, StepState newState) {
        while (stepState != waitState) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        stepState = newState;
        this.notifyAll();
        Log.d(TAG, "proceed(): " + waitState + " to " + newState);
    }

    void connect() {
        int timeoutSeconds, timeoutMs;
        Log.d(TAG, "makeConnection " + appState.config.getString(3) + ":" + appState.config.getInt(18));
        timeoutSeconds = appState.config.getInt(13);
        notifyOutbox(DC_C_HOST_CONNECTING);
        // Seconds from config int 13 become both connect and read timeout, e.g. 30 becomes 30000
        // ms.
        timeoutMs = timeoutSeconds * 1000;
        if (!isSocketConnected()) {
            if (!connectSocket(appState.config.getString(3), appState.config.getInt(18), timeoutMs)) {
                // The backup host in config string 4, port in int 19, is tried only after the
                // primary connect failed and when that string is non-empty.
                if (!appState.config.getString(4).equals("")) {
                    notifyOutbox(DC_C_HOST_CONNECTING);
                    connectSocket(appState.config.getString(4), appState.config.getInt(19), timeoutMs);
                }
            }
        }
    }

    /**
     * Returns true on error, false when a complete reply was read into recvBuffer.
     */
    boolean sendAndReceive() throws IOException {
        DataOutputStream outstr = null;
        DataInputStream instr = null;
        boolean bErrorFlag = true;
        int i = 0;

        outstr = new DataOutputStream(socket.getOutputStream());
        instr = new DataInputStream(socket.getInputStream());

        // The part after the head is replaced by the PinpadService.encryptDataECB output, the byte
        // before it set to 1 and the prefix rewritten; e.g. dataLength 100 without emvDone takes
        // 82 bytes from offset 18, and an 88-byte result gives dataLength 106 and prefix 104.
        if (appState.config.isSwitcherSet(96) &&
                !appState.currentTrans.hasFlag(2048)) {
            int offset = 18 + (appState.emvDone ? 43 : 0);
            byte[] src = Arrays.copyOfRange(sendBuffer, offset, dataLength);

            byte[] dst = PinpadService.encryptDataECB(src);
            if (dst != null) {
                sendBuffer[17 + (appState.emvDone ? 43 : 0)] = 1;
                dataLength += dst.length - src.length;
                System.arraycopy(dst, 0, sendBuffer, offset, dst.length);
                byte[] temp = LengthCodec.toBytes((short) (dataLength - 2));
                System.arraycopy(temp, 0, sendBuffer, 0, 2);
            }
        }

        outstr.write(sendBuffer, 0, dataLength);
        Log.d(TAG, ByteCodec.dump("Send Data: ", sendBuffer, 0, dataLength));
        notifyOutbox(DC_C_HOST_READING);
        ActionIndexer.fill((byte) 0, recvBuffer, 2);
        // The prefix must announce a positive length that fits in recvBuffer, otherwise the error
        // flag stays set.
        if ((2 == instr.read(recvBuffer, 0, 2)) &&
                ((dataLength = LengthCodec.fromBytes(recvBuffer)) > 0) &&
                (dataLength <= recvBuffer.length)) {
            bErrorFlag = false;
            // Loops because read may return fewer bytes than asked; the body is read from index 0
            // over the prefix, and a read past the socket timeout throws.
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
        // Without force, the socket stays open when config switcher 80 is set.
        if (force || !appState.config.isSwitcherSet(80)) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            } finally {
                // Nulling the field makes isSocketConnected false and lets connect open a new
                // socket.
                socket = null;
            }
        }
    }

    boolean isSocketConnected() {
        return null != socket && socket.isConnected();
    }
}
