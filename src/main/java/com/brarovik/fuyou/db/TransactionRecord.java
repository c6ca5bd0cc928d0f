/*
 * Holds the working state of one card transaction on top of TransactionDetail: card input, PIN and
 * MAC bytes, a payload assembled packet by packet, reversal counters and EMV progress flags. reset
 * returns every field to its start value, and loadDefaults then fills terminal, merchant, batch,
 * trace and time fields from the application. Packet data starts with initPacket and grows through
 * appendPayload. Several setters copy arrays and silently keep the old value when the input has
 * the wrong length or range. hasFlag, isIccEntry, isChipCard and getCryptogramType derive answers
 * from the stored fields.
 */
package com.brarovik.fuyou.db;

import com.brarovik.fuyou.app.BankNames;
import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.business.TransactionType;
import com.brarovik.util.ByteCodec;

/**
 * Per-transaction state layered on TransactionDetail; reset clears the base class first, then
 * these fields.
 */
public class TransactionRecord extends TransactionDetail implements ByteConstants, Cloneable {
    /**
     * Fetched once when the class loads and shared by every instance; loadDefaults reads
     * configuration and the current batch through it.
     */
    protected static final PosApplication application = PosApplication.getInstance();
    private byte[] hostResponseCode;
    private byte[] cardIccData;
    private boolean macIncluded;
    /**
     * One 8-byte buffer per reset. getResponseMac hands out this same array, so a holder of it
     * sees later setResponseMac copies.
     */
    private byte[] responseMac;
    private byte[] pinData;
    private int pinRetryCount;
    private int transCount;
    private String currentYear;
    private int unpaidAmount;
    private byte[] pinBlock2;
    private byte[] macData;
    private String cardServiceCode;
    public byte[] responseData;
    private byte keyIndex2;
    private boolean reversal;
    private byte protocolType;
    /**
     * Null until the first appendPayload after initPacket; each append replaces it with a longer
     * array.
     */
    private byte[] payload;
    private int packetIndex;
    private byte headerFlag;
    private int packetLength;
    private boolean pinBypass;
    private boolean pinRequired;
    private int sequenceNo;
    private boolean cardInserted;
    private byte kernelType;
    private byte cardReadMode;
    private byte responseCode;
    private int offlineBalance;
    private byte[] iccReversalData;
    private byte[] responseIccData;
    private boolean fallback;
    private boolean manualEntry;
    private byte reversalTimes;
    private byte reversalReason;
    private byte pinCapability;
    private boolean cardOnFile;
    private boolean transferInCard;
    private String track2In;
    private String track3In;
    private byte entryModeIn;
    private String expiryIn;
    private boolean pinChecked;
    private boolean reversalPending;
    private boolean uploaded;
    private boolean printed;
    private boolean voided;
    private int batchIndex;
    /**
     * Holds only 0 or 1, because both reset and setSignatureFlag store nothing else.
     */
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
     * The entry modes of an IC card, looked up by isIccEntry.
     */
    public final static byte[] iccEntryModes = {0x05, (byte) 0x98, 0x07};

    @Override
    public void reset() {
        super.reset();
        hostResponseCode = null;
        cardIccData = null;
        // Allocated here because setResponseMac copies into this array instead of replacing
        // it, so it must already hold 8 bytes when that setter runs.
        responseMac = new byte[8];
        macIncluded = false;
        pinData = null;
        pinRetryCount = 0;
        transCount = 0;
        currentYear = "";
        unpaidAmount = 0;
        pinBlock2 = null;
        macData = null;
        cardServiceCode = "";
        responseData = null;
        // These start values differ from the zeros used elsewhere: keyIndex2 and kernelType start
        // at 1, and sequenceNo, cardReadMode, responseCode and offlineBalance start at -1.
        keyIndex2 = 1;
        reversal = false;

        // Clears the packet state: protocolType 0, no payload, index and length 0, header flag 0.
        initPacket((byte) 0, 0);
        pinBypass = false;
        pinRequired = false;
        sequenceNo = -1;
        cardInserted = false;
        kernelType = 1;
        cardReadMode = -1;
        responseCode = -1;
        offlineBalance = -1;
        iccReversalData = null;
        responseIccData = null;
        fallback = false;
        manualEntry = false;
        reversalTimes = 0;
        reversalReason = 0;
        pinCapability = 0;
        cardOnFile = false;
        transferInCard = false;
        track2In = "";
        track3In = "";
        entryModeIn = 0;
        expiryIn = "";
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
        // The only boolean that reset sets to true.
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
     * Each value is read fresh from the application. The trace is copied from configuration as it
     * stands and is not advanced here. The three date parts come from buildDateFormat with formats
     * 1, 6 and 8 applied to null.
     */
    public void loadDefaults() {
        this.setTid(application.config.getString(2));
        this.setMid(application.config.getString(1));
        this.setMerchantName(application.config.getString(0));
        this.setBatchNumber(application.getCurrentBatch().getBatchNumber());
        this.setTermCap(application.config.getString(13));
        this.setTrace(application.config.getInt(22));
        this.setTransYear(application.buildDateFormat(null, 1));
        this.setTransDate(application.buildDateFormat(null, 6));
        this.setTransTime(application.buildDateFormat(null, 8));
        this.setOperatorNo(application.getOperatorId());
    }

    /**
     * Starts a new packet. The flag is narrowed to a byte, so 0x1FF is stored as -1.
     */
    public void initPacket(byte type, int flag) {
        protocolType = type;
        payload = null;
        packetIndex = 0;
        packetLength = 0;
        headerFlag = (byte) flag;
    }

    public boolean isPinChecked() {
        return pinChecked;
    }

    public void setPinChecked(boolean checked) {
        pinChecked = checked;
    }

    /**
     * Only the PAN, expiry, tracks, service code and entry mode change; the transfer-in card
     * fields are left alone. With the service code empty, isChipCard returns false afterwards.
     */
    public void clearCardData() {
        setPan("");
        setExpiryDate("");
        setTrack2("");
        setTrack3("");
        setCardServiceCode("");
        // The entry mode is set to 1 here, not 0.
        setPosEntryMode((byte) 1);
    }

    public void setHostResponseCode(byte[] code) {
        // Keeps the caller's array itself, not a copy.
        hostResponseCode = code;
    }

    public byte[] getHostResponseCode() {
        return hostResponseCode;
    }

    public boolean isMacIncluded() {
        return macIncluded;
    }

    public void setMacIncluded(boolean value) {
        macIncluded = value;
    }

    public byte[] getResponseMac() {
        return responseMac;
    }

    /**
     * Input of any length other than 8 is ignored, and responseMac keeps its previous bytes.
     */
    public void setResponseMac(byte[] data) {
        if (data.length == 8) {
            System.arraycopy(data, 0, responseMac, 0, data.length);
        }
    }

    public byte[] getPinData() {
        return pinData;
    }

    public void setPinData(byte[] data) {
        // Stores a copy; null or any length other than 8 keeps the previous data.
        if (data != null && data.length == 8) {
            pinData = new byte[data.length];
            System.arraycopy(data, 0, pinData, 0, data.length);
        }
    }

    public int getPinRetryCount() {
        return pinRetryCount;
    }

    public int getTransCount() {
        return transCount;
    }

    public void setTransCount(int count) {
        transCount = count;
    }

    public int getUnpaidAmount() {
        return unpaidAmount;
    }

    public void setUnpaidAmount(int amount) {
        unpaidAmount = amount;
    }

    public String getCardServiceCode() {
        return cardServiceCode;
    }

    public void setCardServiceCode(String value) {
        cardServiceCode = value;
    }

    public String getIssuerName() {
        return BankNames.lookupBankName(issuerId);
    }

    public String getAcquirerName() {
        return BankNames.lookupBankName(acquirerId);
    }

    public void setReversal(boolean value) {
        reversal = value;
    }

    public byte getProtocolType() {
        return protocolType;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getPayloadLength() {
        // Returns 0 both before any append and after initPacket.
        return payload == null ? 0 : payload.length;
    }

    /**
     * Appends data[offset .. offset+length-1]. A range running past the end of data, or null data,
     * leaves the payload unchanged. Example: a 3-byte payload plus 2 bytes from offset 1 of a
     * 4-byte array gives 5 bytes: the old three, then data[1] and data[2].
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

    public int getOfflineBalance() {
        return offlineBalance;
    }

    public void setOfflineBalance(int balance) {
        offlineBalance = balance;
    }

    public byte[] getIccReversalData() {
        return iccReversalData;
    }

    /**
     * Copies the slice; an invalid range keeps the previous data.
     */
    public void setIccReversalData(byte[] data, int offset, int length) {
        if (data != null && offset + length <= data.length) {
            iccReversalData = new byte[length];
            System.arraycopy(data, offset, iccReversalData, 0, length);
        }
    }

    public byte[] getResponseIccData() {
        return responseIccData;
    }

    /**
     * Copies the slice; an invalid range keeps the previous data.
     */
    public void setResponseIccData(byte[] data, int offset, int length) {
        if (data != null && offset + length <= data.length) {
            responseIccData = new byte[length];
            System.arraycopy(data, offset, responseIccData, 0, length);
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

    public byte getKernelType() {
        return kernelType;
    }

    public void setKernelType(byte type) {
        kernelType = type;
    }

    public byte getReversalTimes() {
        return reversalTimes;
    }

    public void setReversalTimes(byte times) {
        reversalTimes = times;
    }

    public void incrementReversalTimes() {
        // A byte counter, so it wraps from 127 to -128.
        ++reversalTimes;
    }

    public byte getReversalReason() {
        return reversalReason;
    }

    public void setReversalReason(byte reason) {
        reversalReason = reason;
    }

    public byte getPinCapability() {
        return pinCapability;
    }

    public void setPinCapability(byte capability) {
        pinCapability = capability;
    }

    public boolean isTransferInCard() {
        return transferInCard;
    }

    public void setTransferInCard(boolean value) {
        transferInCard = value;
    }

    public String getTrack2In() {
        return track2In;
    }

    /**
     * Decodes the bytes with the platform default charset. Any exception, such as null data or a
     * bad range, stores "" instead of propagating.
     */
    public void setTrack2In(byte[] data, int offset, int length) {
        try {
            track2In = new String(data, offset, length);
        } catch (Exception exception) {
            track2In = "";
        }
    }

    public String getCurrentYear() {
        return currentYear;
    }

    public void setCurrentYear(String value) {
        currentYear = value;
    }

    public String getTrack3In() {
        return track3In;
    }

    public void setTrack3In(String track) {
        track3In = track;
    }

    /**
     * Same decoding and fallback to "" as setTrack2In.
     */
    public void setTrack3In(byte[] data, int offset, int length) {
        try {
            track3In = new String(data, offset, length);
        } catch (Exception exception) {
            track3In = "";
        }
    }

    public byte getEntryModeIn() {
        return entryModeIn;
    }

    public void setEntryModeIn(byte mode) {
        entryModeIn = mode;
    }

    public String getExpiryIn() {
        return expiryIn;
    }

    public void setExpiryIn(String expiry) {
        expiryIn = expiry;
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
        // Any value but 1 is stored as 0, so 2 or -1 both become 0.
        signatureFlag = flag == 1 ? 1 : 0;
    }

    public boolean hasFlag(int mask) {
        // True only when every bit of mask is set; for example, flags 0b0110 pass mask 0b0100 but
        // not 0b0101. Mask 0 passes whenever typeSpec is set; without typeSpec the result is
        // always false.
        return typeSpec != null && mask == (mask & typeSpec.flags);
    }

    public TransactionType getSpec() {
        return typeSpec;
    }

    /**
     * Always the empty string in this class.
     */
    public String getLabel() {
        return "";
    }

    // True when the lookup result (found / not found in iccEntryModes) matches the expected value.
    public boolean isIccEntry(boolean expected) {
        // The byte checked is entryModeIn for the transfer-in card, otherwise posEntryMode.
        return expected == (0 <= ByteCodec.indexOf(this.isTransferInCard() ? this.getEntryModeIn() : this.getPosEntryMode(), iccEntryModes));
    }

    public boolean isChipCard(boolean skipInserted) {
        // True when the service code starts with '2' or '6', so "21" passes and "12" does not;
        // null or empty gives false. With skipInserted, an inserted card also gives false.
        return (!skipInserted || !this.isCardInserted()) && this.getCardServiceCode() != null && !this.getCardServiceCode().isEmpty() && "26".indexOf(this.getCardServiceCode().charAt(0)) >= 0;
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
    public boolean isPinDone() {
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
        setAuthorizationCode(value);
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
        return reversal;
    }

    /**
     * 1 when the cryptogram was stored as a TC, 0 when it was stored as an ARQC.
     */
    public int getCryptogramType() {
        // Example: a stored TC "8A1F..." gives 1, and an empty TC gives 0.
        return getTc().length() > 0 ? 1 : 0;
    }
}
