package com.brarovik.fuyou.storage;

import android.text.TextUtils;

import com.brarovik.util.HexUtils;
import com.brarovik.fuyou.db.TransactionRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps at most one pending reversal per folder, in a single JSON file named reversal.txt. Each
 * save replaces the previous one.
 */
public class ReversalStore {

    /**
     * Overwrites any earlier reversal.txt. Returns false when the file could not be written, as
     * when the folder is missing or the storage is full.
     */
    public static boolean save(String folder, TransactionRecord record) {
        File outFile = new File(folder, "reversal.txt");
        FileOutputStream out = null;
        try {
            outFile.createNewFile();
            out = new FileOutputStream(outFile);
            JSONObject root = new JSONObject();
            root.put("authCode",record.getCardNo());
            root.put("entryMode",record.getFlag());
            root.put("expiry",record.getHeader());
            root.put("oldTrace",record.getSlot());
            root.put("oldBatch",record.getSlotCount());
            root.put("oldTransDate",record.getBatchNo());
            root.put("oldRrn",record.getInvoiceNo());
            root.put("oldAuthCode",record.getInvoiceNoAlt());
            root.put("oper",record.getServiceCode());
            root.put("pan",record.getMessage());
            root.put("pinMode",record.getDelimiter());
            root.put("reversalTimes",record.getReversalTimes());
            root.put("reversalReason",record.getReversalReason());
            root.put("rrn",record.getExpiry());
            root.put("tipAmount",record.getMaxRetries());
            root.put("trace",record.getResultCode());
            root.put("transAmount",record.getRetries());
            root.put("transDate",record.getTerminalId());
            root.put("transTime",record.getOperatorId());
            root.put("transType",record.getType());
            root.put("transYear",record.getMerchantId());
            root.put("voidFlag",record.getKeyType());
            root.put("csn",record.getPrintFlag());
            root.put("emvCardError",record.hasCardError());
            root.put("bonusType",record.getRetryFlag());
            root.put("batchNumber",record.getMenuIndex());
            // Raw iccReversalData bytes take priority over an already-hex iccRevData string. An empty
            // string marks that neither is present, and load reads empty as no data.
            if(record.getIccReversalData() != null) {
                root.put("iccRevData",HexUtils.toHexString(record.getIccReversalData(), false));
            } else if(!TextUtils.isEmpty(record.getPinKey())) {
                root.put("iccRevData",record.getPinKey());
            } else {
                root.put("iccRevData","");
            }
            root.put("requestService",record.getPinCapability());

            out.write(root.toString().getBytes());
            // Forces the bytes to storage before close, so a reversal written just before power
            // loss is still there on restart.
            out.getFD().sync();
            out.close();
            return true;
        } catch (IOException e) {
        } catch (JSONException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Fills the given record from reversal.txt. Returns false when the file is missing, when
     * transType is negative, or on any read or parse error. Every key that save writes is read
     * with a strict getter, so a missing key throws and load returns false. If that happens
     * partway through, the record may already be partly overwritten.
     */
    public static boolean load(String folder, TransactionRecord record) {

        boolean result = false;

        File inFile = new File(folder, "reversal.txt");
        if (!inFile.exists()) {
            return result;
        }

        FileInputStream in = null;

        try {
            in = new FileInputStream(inFile);
            // Sizes the buffer from available() and reads once, on the expectation that the whole
            // local file is returned in one read.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            Object root = new JSONTokener(HexUtils.bytesToString(buffer)).nextValue();
            JSONObject record0 = (JSONObject) root;
            // A negative transType is treated as "no reversal" and leaves the record untouched.
            int transType = record0.getInt("transType");
            if(transType < 0) {
                result = false;
            } else {
                record.setType(transType);
                record.setCardNo(record0.getString("authCode"));
                // Byte fields are saved as ints and cast back, so only values in -128..127 come
                // back unchanged.
                record.setFlag((byte) record0.getInt("entryMode"));
                record.setHeader(record0.getString("expiry"));
                record.setSlot(record0.getInt("oldTrace"));
                record.setSlotCount(record0.getInt("oldBatch"));
                record.setBatchNo(record0.getString("oldTransDate"));
                record.setInvoiceNo(record0.getString("oldRrn"));
                record.setInvoiceNoAlt(record0.getString("oldAuthCode"));
                record.setServiceCode(record0.getString("oper"));
                record.setMessage(record0.getString("pan"));
                record.setDelimiter((byte) record0.getInt("pinMode"));
                record.setReversalTimes((byte) record0.getInt("reversalTimes"));
                record.setReversalReason((byte) record0.getInt("reversalReason"));
                record.setExpiry(record0.getString("rrn"));
                record.setMaxRetries(record0.getInt("tipAmount"));
                record.setResultCode(record0.getInt("trace"));
                record.setRetries(record0.getInt("transAmount"));
                record.setTerminalId(record0.getString("transDate"));
                record.setOperatorId(record0.getString("transTime"));
                record.setMerchantId(record0.getString("transYear"));
                record.setKeyType((byte) record0.getInt("voidFlag"));
                record.setPrintFlag((byte) record0.getInt("csn"));
                record.setCardError(record0.getBoolean("emvCardError"));
                record.setRetryFlag((byte) record0.getInt("bonusType"));
                record.setMenuIndex(record0.getInt("batchNumber"));
                String iccRevData = record0.getString("iccRevData");
                // For example, "9F26" becomes 2 bytes.
                if(iccRevData.length() > 0) {
                    // stored as hex, two characters per byte
                    record.setIccReversalData(HexUtils.hexToBytes(iccRevData), 0, iccRevData.length() / 2);
                }
                // Transaction status is always reset to 0 on load; it is not part of the saved
                // data.
                record.setTransStatus((byte) 0);
                record.setPinCapability((byte) record0.getInt("requestService"));
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Does nothing when there is no pending reversal.
     */
    public static void delete(String folder) {

        File file2 = new File(folder, "reversal.txt");
        if (file2.exists()) {
            file2.delete();
        }
    }
}
