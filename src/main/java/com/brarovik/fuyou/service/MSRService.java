/*
 * Reads a magnetic stripe card for the current transaction. handleMessage starts run through
 * Controller.run, or clears running to cancel. run opens the reader and polls in 500 ms steps
 * until a swipe is seen or running is cleared. It then parses track 2 and then track 3 into
 * currentTrans, closes the reader and reports the result with notifyOutbox. The state field moves
 * from DEVICE_CLOSED through DEVICE_OPENING to DEVICE_OPENED, then back through DEVICE_CLOSING,
 * and running is shared between the message side and the reading thread.
 */
package com.brarovik.fuyou.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovik.fuyou.controller.Controller;
import com.brarovik.jni.MsrInterface;
import com.brarovik.util.AmountFormatter;

/**
 * C_MSR_READ starts reading and C_MSR_CANCEL stops it. Results go to MSR_C_READ_RESULT: 0 read,
 * -1 open failed, -2 no valid track 2.
 */
public class MSRService extends DeviceService implements Handler.Callback {
    private static final String TAG = MSRService.class.getSimpleName();

    /**
     * Set at the start of run and cleared by stopReading, or when a swipe ends the loop. run
     * checks it between 500 ms polls.
     */
    private boolean running = false;
    private boolean waitingForThread = false;

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(TAG, "Received message: " + msg);

        switch (msg.what) {
            case C_MSR_READ:
                startReading();
                break;
            case C_MSR_CANCEL:
                stopReading();
                break;
            default:
                break;
        }

        return true;
    }

    private void startReading() {
        if (!running) {
            Controller.run(this);
        }
    }

    /**
     * Only clears the flag. The loop notices after the current poll returns, up to 500 ms later,
     * and then closes the reader without sending a result.
     */
    private void stopReading() {
        if (running) {
            running = false;
        }
    }

    @Override
    public void open() {
        Log.d(TAG, "start open");
        // Waits for any close to finish, then opens only from DEVICE_CLOSED; in any other state
        // the call does nothing.
        awaitClosing();
        if (state == DEVICE_CLOSED) {
            state = DEVICE_OPENING;
            Log.d(TAG, "MsrInterface.open()");
            if (MsrInterface.open() < 0) {
                state = DEVICE_CLOSED;
            } else {
                state = DEVICE_OPENED;
            }
        }
        Log.d(TAG, "exit open");
    }

    public int open_msr() {
        Log.d(TAG, "start open");
        int result = 0;

        // Returns -1 only when the native open fails. It also returns 0 when the device was not
        // closed and so nothing was opened.
        awaitClosing();
        if (state == DEVICE_CLOSED) {
            state = DEVICE_OPENING;
            Log.d(TAG, "MsrInterface.open()");
            if (MsrInterface.open() < 0) {
                state = DEVICE_CLOSED;
                result = -1;
            } else {
                state = DEVICE_OPENED;
            }
        }
        Log.d(TAG, "exit open");

        return result;
    }

    @Override
    public void close() {
        // Waits for any open to finish, and closes only an opened device.
        awaitOpening();
        if (state == DEVICE_OPENED) {
            Log.d(TAG, "MsrInterface.close()");
            state = DEVICE_CLOSING;
            MsrInterface.close();
            state = DEVICE_CLOSED;
        }
    }

    @Override
    public void run() {
        int result = 0;
        this.running = true;
        if (waitingForThread) {
            Log.d(TAG, "MSRThread waiting");
            while (waitingForThread) {
                AmountFormatter.sleep(200);
            }
            waitingForThread = true;
        }
        Log.d(TAG, "MSRThread start");

        // The reader never opened, so -1 is reported and run returns without calling close.
        if (open_msr() != 0) {
            Log.e("MSR", "Open Failed");
            result = -1;
            waitingForThread = false;
            this.running = false;
            notifyOutbox(MSR_C_READ_RESULT, result);
            return;
        }

        // -2 is reported when no swipe gives usable track 2 data.
        result = -2;

        while (running && state == DEVICE_OPENED) {
            int code = MsrInterface.poll(500);
            Log.d(TAG, "MsrInterface.poll, " + code);

            // Cancelled while polling: Integer.MAX_VALUE marks that no result is sent, and
            // continue ends the loop because running is now false.
            if (!running) {
                result = Integer.MAX_VALUE;
                continue;
            }

            // A non-negative poll code ends the loop after one parse attempt, and a rejected track
            // 2 or an exception while parsing leaves -2. Negative codes keep polling.
            if (code >= 0) {
                result = -2;
                try {
                    if (readTrack2()) {
                        readTrack3();
                        result = 0;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "MSRThread Exception");
                    e.printStackTrace();
                }
                this.running = false;
            }
        }
        if (result != -1) {
            // running stays true while close runs, so a C_MSR_READ arriving meanwhile does not
            // start another run.
            this.running = true;
            close();
        }
        if (result != Integer.MAX_VALUE) {
            notifyOutbox(MSR_C_READ_RESULT, result);
        }
        waitingForThread = false;
        this.running = false;
    }

    /**
     * read track 2
     */
    private boolean readTrack2() {//read track 2
        byte[] trackData = new byte[255];
        int trackDatalength = MsrInterface.getTrackData(1, trackData, trackData.length);
        Log.d(TAG, "trackDatalength=" + trackDatalength);
        // Track 2 is accepted only at 21 to 37 bytes. The PAN is the leading digits up to '='. Any
        // other character first, or '=' at index 0, rejects it. E.g. "1234567890123456=EEEESSS"
        // gives PAN "1234567890123456", expiry "EEEE" and service code "SSS".
        if (trackDatalength > 0 && trackDatalength <= 37 && trackDatalength >= 21) {
            int start = -1;
            int end = -1;
            for (int i = 0; i < trackDatalength; i++) {
                if (trackData[i] >= '0' && trackData[i] <= '9') {
                    if (start == -1) {
                        start = i;
                    }
                } else if (trackData[i] == '=') {
                    end = i;
                    break;
                } else {
                    start = -1;
                    end = -1;
                    break;
                }
            }
            if (end != -1 && start != -1) {
                // For the transfer-in card the PAN, expiry, raw track and entry mode 0x02 go to
                // the In fields; otherwise they go to the card's own fields.
                if (appState.currentTrans.isTransferInCard()) {
                    appState.currentTrans.setPanIn(new String(trackData, start, end - start));// UPAN
                    appState.currentTrans.setExpiryIn(new String(trackData, end + 1, 4));//UPED
                    appState.currentTrans.setTrack2In(trackData, 0, trackDatalength);//track2
                    appState.currentTrans.setEntryModeIn((byte) 0x02); // 刷卡方式
                } else {
                    appState.currentTrans.setPan(new String(trackData, start, end - start));// PAN
                    appState.currentTrans.setExpiryDate(new String(trackData, end + 1, 4));//ExpireDate
                    // Only the own card's path, not the transfer-in card's, stores the service code.
                    appState.currentTrans.setCardServiceCode(new String(trackData, end + 5, 3));//ServiceCode
                    appState.currentTrans.setTrack2Data(trackData, 0, trackDatalength);//track2
                    appState.currentTrans.setPosEntryMode((byte) 0x02);
                }

            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * read track 3
     */
    protected void readTrack3() {//read track 3
        byte[] trackData = new byte[255];

        int trackDatalength = MsrInterface.getTrackData(2, trackData, trackData.length);

        if (trackDatalength > 0) {
            if (appState.currentTrans.isTransferInCard()) {
                appState.currentTrans.setTrack3In(trackData, 0, trackDatalength);//track3
            } else {
                appState.currentTrans.setTrack3Data(trackData, 0, trackDatalength);//track3
            }
        } else {
            // With no track 3, the stored track 3 data is reset to "".
            if (appState.currentTrans.isTransferInCard()) {
                appState.currentTrans.setTrack3In("");
            } else {
                appState.currentTrans.setTrack3("");
            }
        }
    }
}
