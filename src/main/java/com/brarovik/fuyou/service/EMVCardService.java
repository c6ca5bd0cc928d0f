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
    static volatile byte contactCardState = 0;
    static volatile byte contactlessCardState = 0;
    protected byte[] buffer = new byte[255];

    EMVCardService$DoOpenContactCard openContactCardTask = new EMVCardService$DoOpenContactCard(this);
    EMVCardService$DoCloseContactCard closeContactCardTask = new EMVCardService$DoCloseContactCard(this);
    EMVCardService$DoOpenContactlessCard openContactlessCardTask = new EMVCardService$DoOpenContactlessCard(this);
    EMVCardService$DoCloseContactlessCard closeContactlessCardTask = new EMVCardService$DoCloseContactlessCard(this);

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(EMVCardService.TAG, "Received message: " + msg);
        switch (msg.what) {
            case 105020:
                openContactCard();
                break;
            case 105030:
                openContactlessCard();
                break;
            case 105040:
                closeContactCard();
                break;
            case 105050:
                closeContactlessCard();
                break;
            case 105060:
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
    private static final int[][] exclusivePairs = {
            {105020,    105040},
            {105030,   105050},
    };

    // Card type 1 is the contact reader, 2 the contactless one
    void waitForCardState(byte cardType, byte state) {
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
        if ((contactCardState != 3)
                && (contactCardState == 1)) {
        }
        Controller.run(openContactCardTask);
    }

    public void openContactlessCard() {
        if ((contactlessCardState == 3)
                || (contactlessCardState == 1)) {
            return;
        }

        Controller.run(openContactlessCardTask);
    }

    public void closeContactCard() {
        if ((contactCardState == 2)
                || (contactCardState == 0)) {
            return;
        }
        Controller.run(closeContactCardTask);
    }

    public void closeContactlessCard() {
        if ((contactlessCardState == 2)
                || (contactlessCardState == 0)) {
            return;
        }
        Controller.run(closeContactlessCardTask);
    }

    public void readUPCard() {
        byte[] tmpBuffer = new byte[34];
        {
            final byte[] stackApduData = {(byte) 0xa0, (byte) 0x00, (byte) 0x00, (byte) 0x03, '3', 'C', 'U', 'P', '-', 'M', 'O', 'B', 'I', 'L', 'E'};
            if (!sendApduWithData(stackApduData, (byte) 0x0f, (byte) 0x04, (byte) 0)) {
                notifyOutbox(501030, -5);
                return;
            }
            if (!sendApduNoData((byte) 0x82, (byte) 0, (byte) 0)) {
                notifyOutbox(501030, -5);
                return;
            }
            int n = 0;
            tmpBuffer[n++] = (byte) 0xdf;
            tmpBuffer[n++] = 0x32;
            tmpBuffer[n++] = 0x0A;
            System.arraycopy(buffer, 0, tmpBuffer, n, 10);
            n += 10;
            if (!sendApduNoData((byte) 0x83, (byte) 0, (byte) 0)) {
                notifyOutbox(501030, -5);
                return;
            }
            final byte[] stackPinBlock = HexUtils.hexToBytes(settings.currentTrans.getTransYear() +
                    settings.currentTrans.getTransDate() + settings.currentTrans.getTransTime() + "80");
            int pinLength = stackPinBlock.length;

            if (!sendApduWithHeader(stackPinBlock, (byte) pinLength)) {
                notifyOutbox(501030, -5);
                return;
            }

            byte[] data = new byte[10];
            System.arraycopy(buffer, 20, data, 0, 10);
            String cardId = HexUtils.bytesToString(AmountFormatter.bcdToAscii(data));
            settings.currentTrans.setPan(cardId);

            byte[] byTemp1 = new byte[1];
            int len1;

            byTemp1[0] = buffer[30];
            len1 = AmountFormatter.bcdToInt(byTemp1);
            data = new byte[19];
            System.arraycopy(buffer, 31, data, 0, 19);
            String strTemp = HexUtils.toHexString(data, false);
            cardId = strTemp.substring(0, len1);
            settings.currentTrans.setTrack2(cardId);

            byTemp1 = new byte[2];
            System.arraycopy(buffer, 50, byTemp1, 0, 2);
            len1 = AmountFormatter.bcdToInt(byTemp1);
            data = new byte[52];
            System.arraycopy(buffer, 52, data, 0, 52);
            strTemp = HexUtils.toHexString(data, false);
            cardId = strTemp.substring(0, len1);
            settings.currentTrans.setTrack3(cardId);


            data = new byte[2];
            System.arraycopy(buffer, 104, data, 0, 2);
            cardId = HexUtils.toHexString(data, false);
            settings.currentTrans.setExpiryDate(cardId);

            settings.currentTrans.setPosEntryMode((byte) -106);

            tmpBuffer[n++] = (byte) 0xdf;
            tmpBuffer[n++] = 0x33;
            tmpBuffer[n++] = 8;
            System.arraycopy(buffer, 108, tmpBuffer, n, 8);
            n += 8;
            tmpBuffer[n++] = (byte) 0xdf;
            tmpBuffer[n++] = 0x34;
            tmpBuffer[n++] = 7;
            System.arraycopy(stackPinBlock, 0, tmpBuffer, n, 7);

            settings.currentTrans.setIccData(tmpBuffer, 0, tmpBuffer.length);
            settings.currentTrans.setIccReversalData(tmpBuffer, 0, tmpBuffer.length);

            notifyOutbox(501030, 0);
        }
    }

    // Succeeds only when the card answers with status word 90 00
    private boolean transmitApdu(byte[] stackApduData, int apduDataLength) {
        int dataLength;
        dataLength = EMVKernelInterface.transmit_card(stackApduData, apduDataLength,
                buffer, buffer.length);
        if ((dataLength > 0) && ((byte) (buffer[dataLength - 2] & 0x0ff) == (byte) 0x90)
                && (buffer[dataLength - 1] == 0x00)) {
            return true;
        }
        return false;
    }

    private boolean sendApduWithData(byte[] data, byte dataLen, byte p1, byte p2) {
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
        final byte[] stackApduData = {0x00, (byte) 0xB0, p1, p2, p3};
        return transmitApdu(stackApduData, stackApduData.length);
    }

    private boolean sendApduWithHeader(byte[] data, byte dataLen) {
        final byte[] stackApduData = new byte[dataLen + 5];
        stackApduData[0] = (byte) 0x80;
        stackApduData[1] = (byte) 0xF8;
        stackApduData[2] = 0x02;
        stackApduData[3] = 0x0;
        stackApduData[4] = dataLen;
        System.arraycopy(data, 0, stackApduData, 5, dataLen);

        return transmitApdu(stackApduData, stackApduData.length);
    }
}
