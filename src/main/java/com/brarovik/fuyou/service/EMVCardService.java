/*
 * Controls the terminal's contact and contactless card readers and reads one card application
 * through raw commands. Open and close requests arrive as Handler messages and run on worker
 * threads through four reusable task objects, which share the static volatile reader states with
 * this class; each task waits out the opposite transition before acting. readUPCard runs on the
 * handler thread, sends a fixed series of commands through the native kernel, copies fields of the
 * card's answers into the current transaction and posts EMV_C_READ_UPCARD_COMPLETED with the
 * outcome.
 */
package com.brarovik.fuyou.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovik.fuyou.controller.Controller;
import com.brarovik.jni.EMVKernelInterface;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.ByteCodec;
import com.brarovik.util.HexUtils;

public class EMVCardService extends DeviceService implements Handler.Callback {
    static final String TAG = EMVCardService.class.getSimpleName();
    /**
     * Static so the task classes and callers of the getters share one value; volatile because
     * worker threads write it while others poll.
     */
    static volatile byte contactCardState = DEVICE_CLOSED;
    static volatile byte contactlessCardState = DEVICE_CLOSED;
    /**
     * Reply area for every command; each transmitApdu call overwrites it, so fields must be copied
     * out before the next command.
     */
    protected byte[] buffer = new byte[255];

    EMVCardService$DoOpenContactCard openContactCardTask = new EMVCardService$DoOpenContactCard(this);
    EMVCardService$DoCloseContactCard closeContactCardTask = new EMVCardService$DoCloseContactCard(this);
    EMVCardService$DoOpenContactlessCard openContactlessCardTask = new EMVCardService$DoOpenContactlessCard(this);
    EMVCardService$DoCloseContactlessCard closeContactlessCardTask = new EMVCardService$DoCloseContactlessCard(this);

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(EMVCardService.TAG, "Received message: " + msg);
        switch (msg.what) {
            case C_EMV_OPEN_CONTACT_CARD:
                openContactCard();
                break;
            case C_EMV_OPEN_CONTACTLESS_CARD:
                openContactlessCard();
                break;
            case C_EMV_CLOSE_CONTACT_CARD:
                closeContactCard();
                break;
            case C_EMV_CLOSE_CONTACTLESS_CARD:
                closeContactlessCard();
                break;
            case C_EMV_READ_UPCARD:
                readUPCard();
                break;
        }
        return true;
    }

    public static byte getContactCardState() {
        return contactCardState;
    }

    public static byte getContactlessCardState() {
        return contactlessCardState;
    }

    @Override
    public int[][] getExclusivePairs() {
        return exclusivePairs;
    }
    /**
     * Pairs each reader's open command with its close command for getExclusivePairs.
     */
    private static final int[][] exclusivePairs = {
            {C_EMV_OPEN_CONTACT_CARD,    C_EMV_CLOSE_CONTACT_CARD},
            {C_EMV_OPEN_CONTACTLESS_CARD,   C_EMV_CLOSE_CONTACTLESS_CARD},
    };

    // Card type 1 is the contact reader, 2 the contactless one
    void waitForCardState(byte cardType, byte state) {
        // Polls every 100 ms while the chosen reader stays in the given state; any other cardType
        // returns at once.
        if (cardType == 1) {
            while (contactCardState == state) {
                AmountFormatter.sleep(100L);
            }
        } else if (cardType == 2) {
            while (contactlessCardState == state) {
                AmountFormatter.sleep(100L);
            }
        }
    }

    public void openContactCard() {
        if ((contactCardState != DEVICE_OPENING)
                && (contactCardState == DEVICE_OPENED)) {
        }
        Controller.run(openContactCardTask);
    }

    public void openContactlessCard() {
        // Skipped while opening or open; the task re-checks CLOSED itself, so a request that slips
        // past this check does nothing.
        if ((contactlessCardState == DEVICE_OPENING)
                || (contactlessCardState == DEVICE_OPENED)) {
            return;
        }

        Controller.run(openContactlessCardTask);
    }

    public void closeContactCard() {
        // Dropped while the reader is already closing or closed.
        if ((contactCardState == DEVICE_CLOSING)
                || (contactCardState == DEVICE_CLOSED)) {
            return;
        }
        Controller.run(closeContactCardTask);
    }

    public void closeContactlessCard() {
        if ((contactlessCardState == DEVICE_CLOSING)
                || (contactlessCardState == DEVICE_CLOSED)) {
            return;
        }
        Controller.run(closeContactlessCardTask);
    }

    public void readUPCard() {
        // 34 bytes hold three tag-length-value items of 3+10, 3+8 and 3+7 bytes.
        byte[] tlv = new byte[34];
        {
            final byte[] mobileAid = {(byte) 0xa0, (byte) 0x00, (byte) 0x00, (byte) 0x03, '3', 'C', 'U', 'P', '-', 'M', 'O', 'B', 'I', 'L', 'E'};
            // The first command carries the 15-byte identifier with P1 4 and P2 0; any command not
            // ending in status 90 00 stops the read with RET_CARD_ERROR.
            if (!sendApduWithData(mobileAid, (byte) 0x0f, (byte) 0x04, (byte) 0)) {
                notifyOutbox(EMV_C_READ_UPCARD_COMPLETED, RET_CARD_ERROR);
                return;
            }
            if (!sendApduNoData((byte) 0x82, (byte) 0, (byte) 0)) {
                notifyOutbox(EMV_C_READ_UPCARD_COMPLETED, RET_CARD_ERROR);
                return;
            }
            int n = 0;
            tlv[n++] = (byte) 0xdf;
            tlv[n++] = 0x32;
            tlv[n++] = 0x0A;
            // The first 10 bytes of the 0x82 read's reply are copied now, before the next command
            // overwrites buffer.
            System.arraycopy(buffer, 0, tlv, n, 10);
            n += 10;
            if (!sendApduNoData((byte) 0x83, (byte) 0, (byte) 0)) {
                notifyOutbox(EMV_C_READ_UPCARD_COMPLETED, RET_CARD_ERROR);
                return;
            }
            // Year, date and time text plus the literal "80" go through HexUtils.hexToBytes; tag
            // DF34 later takes the first 7 bytes, so the result must be at least that long.
            final byte[] dateTime = HexUtils.hexToBytes(appState.currentTrans.getTransYear() +
                    appState.currentTrans.getTransDate() + appState.currentTrans.getTransTime() + "80");
            int dateTimeLength = dateTime.length;

            if (!sendApduWithHeader(dateTime, (byte) dateTimeLength)) {
                notifyOutbox(EMV_C_READ_UPCARD_COMPLETED, RET_CARD_ERROR);
                return;
            }

            byte[] data = new byte[10];
            // All fields below come from the reply to the last command; bytes 20 to 29 go through
            // bcdToAscii to form the PAN.
            System.arraycopy(buffer, 20, data, 0, 10);
            String value = HexUtils.bytesToString(AmountFormatter.bcdToAscii(data));
            appState.currentTrans.setPan(value);

            byte[] lengthBcd = new byte[1];
            int length;

            lengthBcd[0] = buffer[30];
            // bcdToInt of byte 30 gives how many characters of the 38-character hex text of bytes
            // 31 to 49 are kept; a larger count makes substring throw.
            length = AmountFormatter.bcdToInt(lengthBcd);
            data = new byte[19];
            System.arraycopy(buffer, 31, data, 0, 19);
            String strTemp = HexUtils.toHexString(data, false);
            value = strTemp.substring(0, length);
            appState.currentTrans.setTrack2(value);

            lengthBcd = new byte[2];
            System.arraycopy(buffer, 50, lengthBcd, 0, 2);
            // Two bytes at 50 give the count kept from the 104 characters of bytes 52 to 103.
            length = AmountFormatter.bcdToInt(lengthBcd);
            data = new byte[52];
            System.arraycopy(buffer, 52, data, 0, 52);
            strTemp = HexUtils.toHexString(data, false);
            value = strTemp.substring(0, length);
            appState.currentTrans.setTrack3(value);


            data = new byte[2];
            System.arraycopy(buffer, 104, data, 0, 2);
            value = HexUtils.toHexString(data, false);
            // Bytes 104 and 105 become four hex characters of expiry date.
            appState.currentTrans.setExpiryDate(value);

            appState.currentTrans.setPosEntryMode((byte) -106);

            tlv[n++] = (byte) 0xdf;
            tlv[n++] = 0x33;
            tlv[n++] = 8;
            // Tag DF33 takes 8 bytes from offset 108 of the same reply.
            System.arraycopy(buffer, 108, tlv, n, 8);
            n += 8;
            tlv[n++] = (byte) 0xdf;
            tlv[n++] = 0x34;
            tlv[n++] = 7;
            System.arraycopy(dateTime, 0, tlv, n, 7);

            // The same 34-byte block is stored as both ICC data and ICC reversal data.
            appState.currentTrans.setIccData(tlv, 0, tlv.length);
            appState.currentTrans.setIccReversalData(tlv, 0, tlv.length);

            notifyOutbox(EMV_C_READ_UPCARD_COMPLETED, RET_DEVICE_OK);
        }
    }

    // Succeeds only when the card answers with status word 90 00
    private boolean transmitApdu(byte[] stackApduData, int apduDataLength) {
        int dataLength;
        dataLength = EMVKernelInterface.transmit_card(stackApduData, apduDataLength,
                buffer, buffer.length);
        // The last two reply bytes are the status word; data before them start at buffer index 0.
        if ((dataLength > 0) && ((byte) (buffer[dataLength - 2] & 0x0ff) == (byte) 0x90)
                && (buffer[dataLength - 1] == 0x00)) {
            return true;
        }
        return false;
    }

    private boolean sendApduWithData(byte[] data, byte dataLen, byte p1, byte p2) {
        // Five header bytes, class 00, instruction A4, P1, P2 and length, then dataLen bytes of
        // data; 15 bytes of data give a 20-byte command.
        int nLen = dataLen + 0x05;
        final byte[] stackApduData = new byte[nLen];
        stackApduData[0] = 0x00;
        stackApduData[1] = (byte) 0xA4;
        stackApduData[2] = p1;
        stackApduData[3] = p2;
        stackApduData[4] = dataLen;
        System.arraycopy(data, 0, stackApduData, 5, dataLen);
        return transmitApdu(stackApduData, stackApduData.length);
    }

    private boolean sendApduNoData(byte p1, byte p2, byte p3) {
        // Header only: class 00, instruction B0, P1, P2 and the expected reply length in p3.
        final byte[] stackApduData = {0x00, (byte) 0xB0, p1, p2, p3};
        return transmitApdu(stackApduData, stackApduData.length);
    }

    private boolean sendApduWithHeader(byte[] data, byte dataLen) {
        final byte[] stackApduData = new byte[dataLen + 5];
        // Class 80, instruction F8, P1 2, P2 0, then the length byte and the data.
        stackApduData[0] = (byte) 0x80;
        stackApduData[1] = (byte) 0xF8;
        stackApduData[2] = 0x02;
        stackApduData[3] = 0x0;
        stackApduData[4] = dataLen;
        System.arraycopy(data, 0, stackApduData, 5, dataLen);

        return transmitApdu(stackApduData, stackApduData.length);
    }
}
