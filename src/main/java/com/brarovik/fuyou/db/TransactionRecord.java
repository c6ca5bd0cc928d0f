package com.brarovik.fuyou.db;

import com.brarovik.fuyou.app.BankNames;
import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.business.TransactionType;
import com.brarovik.util.ByteCodec;

/**
 * Per-transaction state layered on TransactionRecord2; reset clears the base class first, then
 * these fields.
 */
public class TransactionRecord extends TransactionRecord2 implements ByteConstants, Cloneable {
    /**
     * Fetched once when the class loads and shared by every record.
     */
    protected static final PosApplication paramManager = PosApplication.getInstance();
    private byte[] macKey;
    private byte[] cardIccData;
    private boolean online;
    private byte[] keySerialNumber;
    private byte[] workingKey;
    private int retryCount;
    private int transCount;
    private String batchNo2;
    private int pinTryCount;
    private byte[] pinBlock2;
    private byte[] macData;
    private String cardSequence;
    public byte[] responseData;
    private byte keyIndex2;
    private boolean reversal2;
    private byte protocolType;
    private byte[] payload;
    private int packetIndex;
    private byte headerFlag;
    private int packetLength;
    private boolean pinBypass;
    private boolean pinRequired;
    private int sequenceNo;
    private boolean cardInserted;
    private byte entryMode2;
    private byte cardReadMode;
    private byte responseCode;
    private int errorCode2;
    private byte[] track22;
    private byte[] track32;
    private boolean fallback;
    private boolean manualEntry;
    private byte retryIndex;
    private byte posEntryFlag;
    private byte pinCapability;
    private boolean cardOnFile;
    private boolean emvEnabled;
    private String track12;
    private String cardholderName;
    private byte messageStatus;
    private String errorMessage;
    private boolean pinChecked;
    private boolean reversalPending;
    private boolean uploaded;
    private boolean printed;
    private boolean voided;
    private int batchIndex;
    private int signatureFlag;
    private int originalAmount;
    private String originalCardNo;
    private boolean cardError;
    private int cardControl;
    private byte reversalFlag;
    private boolean amountPreset;
    private boolean oriTracePreset;
    private boolean cardInfoRead;
    private boolean offlineRetry;
    private boolean pinDone;
    private boolean emvTrans;
    private boolean confirmed;
    private boolean magAllowed;
    private boolean contactless;
    private boolean onlineReady;
    private boolean retryAllowed;
    private byte sw1;
    private byte sw2;
    private byte transStatus;
    private byte readerMode;
    private int pinResult;
    private byte iccDataFlag;
    /**
     * Table passed to ByteCodec.checksum by checkChecksum.
     */
    public final static byte[] checksumKey = {0x05, (byte) 0x98, 0x07};

    @Override
    public void reset() {
        super.reset();
        macKey = null;
        cardIccData = null;
        // Allocated here because setKeySerialNumber copies into this array instead of replacing
        // it, so it must already hold 8 bytes when that setter runs.
        keySerialNumber = new byte[8];
        online = false;
        workingKey = null;
        retryCount = 0;
        transCount = 0;
        batchNo2 = "";
        pinTryCount = 0;
        pinBlock2 = null;
        macData = null;
        cardSequence = "";
        responseData = null;
        keyIndex2 = 1;
        reversal2 = false;

        // Clears packet state: no payload, index and length 0, header flag 0.
        initPacket((byte) 0, 0);
        pinBypass = false;
        pinRequired = false;
        sequenceNo = -1;
        cardInserted = false;
        entryMode2 = 1;
        cardReadMode = -1;
        responseCode = -1;
        errorCode2 = -1;
        track22 = null;
        track32 = null;
        fallback = false;
        manualEntry = false;
        retryIndex = 0;
        posEntryFlag = 0;
        pinCapability = 0;
        cardOnFile = false;
        emvEnabled = false;
        track12 = "";
        cardholderName = "";
        messageStatus = 0;
        errorMessage = "";
        pinChecked = false;
        reversalPending = false;
        uploaded = false;
        printed = false;
        voided = false;
        batchIndex = 0;
        signatureFlag = 0;
        originalAmount = 0;
        originalCardNo = "";
        cardError = false;
        cardControl = 0;
        reversalFlag = 0;
        amountPreset = false;
        oriTracePreset = false;
        cardInfoRead = false;
        offlineRetry = false;
        pinDone = false;
        emvTrans = false;
        confirmed = false;
        magAllowed = true;
        contactless = false;
        onlineReady = false;
        retryAllowed = false;
        sw1 = 0;
        sw2 = 0;
        transStatus = 0;
        readerMode = 0;
        pinResult = 0;
        iccDataFlag = 0;
    }

    /**
     * Overwrites these fields from config and the current batch, replacing any values already set.
     */
    public void loadDefaults() {
        this.setTerminalSn(paramManager.config.getString(2));
        this.setCardSn(paramManager.config.getString(1));
        this.setOrderNo(paramManager.config.getString(0));
        this.setMenuIndex(paramManager.getCurrentBatch().getBatchNumber());
        this.setVoucherNo(paramManager.config.getString(13));
        this.setResultCode(paramManager.config.getInt(22));
        this.setMerchantId(paramManager.buildDateFormat(null, 1));
        this.setTerminalId(paramManager.buildDateFormat(null, 6));
        this.setOperatorId(paramManager.buildDateFormat(null, 8));
        this.setServiceCode(paramManager.getOperatorId());
    }

    public void initPacket(byte type, int flag) {
        protocolType = type;
        payload = null;
        packetIndex = 0;
        packetLength = 0;
        // The flag is narrowed to a byte; for example, 0x1FF is stored as -1 (0xFF).
        headerFlag = (byte) flag;
    }

    public boolean isPinChecked() {
        return pinChecked;
    }

    public void setPinChecked(boolean checked) {
        pinChecked = checked;
    }

    public void clearStrings() {
        setMessage("");
        setHeader("");
        setTrack2("");
        setTrack3("");
        setCardSequence("");
        // The flag is set to 1 here, not 0.
        setFlag((byte) 1);
    }

    /**
     * Keeps the caller's array itself, not a copy.
     */
    public void setMacKey(byte[] key) {
        macKey = key;
    }

    public byte[] getMacKey() {
        return macKey;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean value) {
        online = value;
    }

    /**
     * Returns the internal array, so writes by the caller change this record.
     */
    public byte[] getKeySerialNumber() {
        return keySerialNumber;
    }

    public void setKeySerialNumber(byte[] data) {
        // Only an 8-byte input is copied; other lengths keep the old bytes, and null throws
        // NullPointerException on data.length.
        if (data.length == 8) {
            System.arraycopy(data, 0, keySerialNumber, 0, data.length);
        }
    }

    public byte[] getWorkingKey() {
        return workingKey;
    }

    public void setWorkingKey(byte[] data) {
        // Stores a copy; null or any length other than 8 keeps the previous key.
        if (data != null && data.length == 8) {
            workingKey = new byte[data.length];
            System.arraycopy(data, 0, workingKey, 0, data.length);
        }
    }

    public int getRetryCount2() {
        return retryCount;
    }

    public int getTransCount() {
        return transCount;
    }

    public void setTransCount(int count) {
        transCount = count;
    }

    public int getPinTryCount() {
        return pinTryCount;
    }

    public void setPinTryCount(int count) {
        pinTryCount = count;
    }

    public String getCardSequence() {
        return cardSequence;
    }

    public void setCardSequence(String value) {
        cardSequence = value;
    }

    public String getDecodedReference() {
        return BankNames.lookupBankName(reference);
    }

    public String getDecodedAmount() {
        return BankNames.lookupBankName(amount);
    }

    public void setReversal(boolean value) {
        reversal2 = value;
    }

    public byte getProtocolType() {
        return protocolType;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getPayloadLength() {
        return payload == null ? 0 : payload.length;
    }

    /**
     * Null data or a range past the end is ignored. Each call reallocates; for example, 10 bytes
     * held plus 4 appended gives a 14-byte payload.
     */
    public void appendPayload(byte[] data, int offset, int length) {
        if (data != null && offset + length <= data.length) {
            if (payload == null) {
                payload = new byte[length];
                System.arraycopy(data, offset, payload, 0, length);
            } else {
                byte[] previous = new byte[payload.length];
                System.arraycopy(payload, 0, previous, 0, previous.length);
                payload = new byte[previous.length + length];
                System.arraycopy(previous, 0, payload, 0, previous.length);
                System.arraycopy(data, offset, payload, previous.length, length);
            }
        }
    }

    public int getPacketIndex() {
        return packetIndex;
    }

    public void setPacketIndex(int index) {
        packetIndex = index;
    }

    public byte getHeaderFlag() {
        return headerFlag;
    }

    public void setHeaderFlag(byte flag) {
        headerFlag = flag;
    }

    public int getPacketLength() {
        return packetLength;
    }

    public void setPacketLength(int length) {
        packetLength = length;
    }

    public boolean isPinBypass() {
        return pinBypass;
    }

    public void setPinBypass(boolean value) {
        pinBypass = value;
    }

    public byte getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(byte code) {
        responseCode = code;
    }

    public boolean isPinRequired() {
        return pinRequired;
    }

    public void setPinRequired(boolean value) {
        pinRequired = value;
    }

    public int getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(int value) {
        sequenceNo = value;
    }

    public byte getCardReadMode() {
        return cardReadMode;
    }

    public void setCardReadMode(byte mode) {
        cardReadMode = mode;
    }

    public int getErrorCode2() {
        return errorCode2;
    }

    public void setErrorCode2(int code) {
        errorCode2 = code;
    }

    public byte[] getTrack22() {
        return track22;
    }

    /**
     * Copies the slice; an invalid range keeps the previous track.
     */
    public void setTrack2(byte[] data, int offset, int length) {
        if (data != null && offset + length <= data.length) {
            track22 = new byte[length];
            System.arraycopy(data, offset, track22, 0, length);
        }
    }

    public byte[] getTrack32() {
        return track32;
    }

    /**
     * Copies the slice; an invalid range keeps the previous track.
     */
    public void setTrack3(byte[] data, int offset, int length) {
        if (data != null && offset + length <= data.length) {
            track32 = new byte[length];
            System.arraycopy(data, offset, track32, 0, length);
        }
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean value) {
        fallback = value;
    }

    public boolean isManualEntry() {
        return manualEntry;
    }

    public void setManualEntry(boolean value) {
        manualEntry = value;
    }

    public boolean isCardInserted() {
        return cardInserted;
    }

    public void setCardInserted(boolean value) {
        cardInserted = value;
    }

    public byte getEntryMode2() {
        return entryMode2;
    }

    public void setEntryMode2(byte mode) {
        entryMode2 = mode;
    }

    public byte getRetryIndex() {
        return retryIndex;
    }

    public void setRetryIndex(byte index) {
        retryIndex = index;
    }

    public void incrementRetryIndex() {
        // Byte counter; past 127 it wraps to -128.
        ++retryIndex;
    }

    public byte getPosEntryFlag() {
        return posEntryFlag;
    }

    public void setPosEntryFlag(byte flag) {
        posEntryFlag = flag;
    }

    public byte getPinCapability() {
        return pinCapability;
    }

    public void setPinCapability(byte capability) {
        pinCapability = capability;
    }

    public boolean isEmvEnabled() {
        return emvEnabled;
    }

    public void setEmvEnabled(boolean value) {
        emvEnabled = value;
    }

    public String getTrack12() {
        return track12;
    }

    public void setTrack1(byte[] data, int offset, int length) {
        try {
            // Decoded with the platform default charset; null data or a bad range yields ""
            // instead of throwing.
            track12 = new String(data, offset, length);
        } catch (Exception exception) {
            track12 = "";
        }
    }

    public String getBatchNo2() {
        return batchNo2;
    }

    public void setBatchNo2(String value) {
        batchNo2 = value;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String name) {
        cardholderName = name;
    }

    public void setCardholderName(byte[] data, int offset, int length) {
        try {
            // Decoded with the platform default charset; null data or a bad range yields ""
            // instead of throwing.
            cardholderName = new String(data, offset, length);
        } catch (Exception exception) {
            cardholderName = "";
        }
    }

    public byte getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(byte status) {
        messageStatus = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String message) {
        errorMessage = message;
    }

    public boolean isReversalPending() {
        return reversalPending;
    }

    public void setReversalPending(boolean value) {
        reversalPending = value;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean value) {
        uploaded = value;
    }

    public boolean isPrinted() {
        return printed;
    }

    public void setPrinted(boolean value) {
        printed = value;
    }

    public boolean isVoided() {
        return voided;
    }

    public void setVoided(boolean value) {
        voided = value;
    }

    public int getBatchIndex() {
        return batchIndex;
    }

    public void setBatchIndex(int index) {
        batchIndex = index;
    }

    public int getSignatureFlag() {
        return signatureFlag;
    }

    public void setSignatureFlag(int flag) {
        // Any value but 1 is stored as 0; for example, 2 becomes 0.
        signatureFlag = flag == 1 ? 1 : 0;
    }

    public boolean hasFlag(int mask) {
        // True only when every bit of mask is set; for example, flags 0b0110 pass mask 0b0100 but
        // not 0b0101. Mask 0 passes whenever cardInfo is set; without cardInfo the result is
        // always false.
        return cardInfo != null && mask == (mask & cardInfo.flags);
    }

    public TransactionType getSpec() {
        return cardInfo;
    }

    public String getLabel() {
        return "";
    }

    // True when the lookup result (found / not found in checksumKey) matches the expected value.
    public boolean checkChecksum(boolean expected) {
        // The byte checked is the message status when EMV is enabled, otherwise the flag.
        return expected == (0 <= ByteCodec.checksum(this.isEmvEnabled() ? this.getMessageStatus() : this.getFlag(), checksumKey));
    }

    public boolean needsOnlineCheck(boolean skipInserted) {
        // True when the card sequence starts with '2' or '6', so "21" passes and "12" does not;
        // null or empty gives false. With skipInserted, an inserted card also gives false.
        return (!skipInserted || !this.isCardInserted()) && this.getCardSequence() != null && !this.getCardSequence().isEmpty() && "26".indexOf(this.getCardSequence().charAt(0)) >= 0;
    }

    public int getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(int value) {
        originalAmount = value;
    }

    public String getOriginalCardNo() {
        return originalCardNo;
    }

    public void setOriginalCardNo(String value) {
        originalCardNo = value;
    }

    public boolean hasCardError() {
        return cardError;
    }

    public void setCardError(boolean value) {
        cardError = value;
    }

    public int getCardControl() {
        return cardControl;
    }

    public void setCardControl(int value) {
        cardControl = value;
    }

    public void setReversalFlag(byte value) {
        reversalFlag = value;
    }

    public boolean isAmountPreset() {
        return amountPreset;
    }

    public void setAmountPreset(boolean value) {
        amountPreset = value;
    }

    public boolean isOriTracePreset() {
        return oriTracePreset;
    }

    public void setOriTracePreset(boolean value) {
        oriTracePreset = value;
    }

    public boolean isCardInfoRead() {
        return cardInfoRead;
    }

    public void setCardInfoRead(boolean value) {
        cardInfoRead = value;
    }

    public boolean isOfflineRetry() {
        return offlineRetry;
    }

    public void setOfflineRetry(boolean value) {
        offlineRetry = value;
    }

    /**
     * Set with setPinDone once the kernel has got as far as the PIN, so the EMV action, created
     * again after the PIN entry, goes on with the kernel instead of starting it anew.
     */
    public boolean hasAppSelected() {
        return pinDone;
    }

    public void setPinDone(boolean value) {
        pinDone = value;
    }

    public void setEmvTrans(boolean value) {
        emvTrans = value;
    }

    public void setConfirmed(boolean value) {
        confirmed = value;
    }

    public void setMagAllowed(boolean value) {
        magAllowed = value;
    }

    public void setContactless(boolean value) {
        contactless = value;
    }

    /**
     * Set when a chip card goes online in the kernel's full flow: the host's answer goes back to
     * the kernel, whose last step keeps the record. A tapped card's (kernel type 2) is kept as the
     * host answers.
     */
    public boolean isOnlineReady() {
        return onlineReady;
    }

    public void setOnlineReady(boolean value) {
        onlineReady = value;
    }

    public boolean isRetryAllowed() {
        return retryAllowed;
    }

    public void setRetryAllowed(boolean value) {
        retryAllowed = value;
    }

    public void setSw1(byte value) {
        sw1 = value;
    }

    public void setSw2(byte value) {
        sw2 = value;
    }

    public void setTransStatus(byte value) {
        transStatus = value;
    }

    /**
     * The code that an operator types, as a completion's original authorisation code: held where
     * field 38 and the API's step 4 take it.
     */
    public void setInputValue(String value) {
        setCardNo(value);
    }

    public byte getReaderMode() {
        return readerMode;
    }

    public int getPinResult() {
        return pinResult;
    }

    public byte getIccDataFlag() {
        return iccDataFlag;
    }

    public void setIccDataFlag(byte value) {
        iccDataFlag = value;
    }

    public boolean isReversal() {
        return reversal2;
    }

    /**
     * 1 when the cryptogram was stored as a TC, 0 when it was stored as an ARQC.
     */
    public int getCryptogramType() {
        return getReversal().length() > 0 ? 1 : 0;
    }
}
