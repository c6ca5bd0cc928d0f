/*
 * Persists one pending reversal as a JSON object in a file named reversal.txt inside a given
 * folder. save writes a TransactionRecord's fields under fixed keys, load reads those same keys
 * back into a record the caller supplies, and delete removes the file. The file name is fixed, so
 * a folder holds at most one reversal, and each save replaces the last. Key names must stay paired
 * between save and load, or load fails on the missing key.
 */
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

public class ReversalStore {

    /**
     * Overwrites any earlier reversal.txt. Returns false when the file could not be written, as
     * when the folder is missing or the storage is full.
     */
    public static boolean save(String folder, TransactionRecord record) {
        // A fixed name per folder means a second reversal overwrites the first.
        File outFile = new File(folder, "reversal.txt");
        FileOutputStream out = null;
        try {
            // createNewFile leaves an existing file in place; opening the FileOutputStream then
            // truncates it to empty.
            outFile.createNewFile();
            out = new FileOutputStream(outFile);
            JSONObject root = new JSONObject();
            root.put("authCode",record.getAuthorizationCode());
            root.put("entryMode",record.getPosEntryMode());
            root.put("expiry",record.getExpiryDate());
            root.put("oldTrace",record.getOldTrace());
            root.put("oldBatch",record.getOldBatch());
            root.put("oldTransDate",record.getOldTransDate());
            root.put("oldRrn",record.getOldRrn());
            root.put("oldAuthCode",record.getOldAuthCode());
            root.put("oper",record.getOperatorNo());
            root.put("pan",record.getPan());
            root.put("pinMode",record.getPinMode());
            root.put("reversalTimes",record.getReversalTimes());
            root.put("reversalReason",record.getReversalReason());
            root.put("rrn",record.getRrn());
            root.put("tipAmount",record.getTipAmount());
            root.put("trace",record.getTrace());
            root.put("transAmount",record.getTransAmount());
            root.put("transDate",record.getTransDate());
            root.put("transTime",record.getTransTime());
            root.put("transType",record.getType());
            root.put("transYear",record.getTransYear());
            root.put("voidFlag",record.getVoidFlag());
            root.put("csn",record.getCsn());
            root.put("emvCardError",record.hasCardError());
            root.put("bonusType",record.getBonusType());
            root.put("batchNumber",record.getBatchNumber());
            // Raw iccReversalData bytes take priority over an already-hex iccRevData string. An empty
            // string marks that neither is present, and load reads empty as no data.
            if(record.getIccReversalData() != null) {
                root.put("iccRevData",HexUtils.toHexString(record.getIccReversalData(), false));
            } else if(!TextUtils.isEmpty(record.getIccData())) {
                root.put("iccRevData",record.getIccData());
            } else {
                root.put("iccRevData","");
            }
            // pinCapability is stored under the key "requestService", and load reads it back from
            // that key.
            root.put("requestService",record.getPinCapability());

            out.write(root.toString().getBytes());
            // sync forces the bytes onto the storage device before true is returned, so a saved
            // reversal is not left only in buffers.
            out.getFD().sync();
            out.close();
            // True is returned only after both the write and the sync succeed. Any IO or JSON
            // failure falls through to false.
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
     * Fills the given record from reversal.txt and returns true on success. It returns false when
     * the file is missing, when the stored transType is negative, or on any read or parse failure.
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
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            // A top-level value that is not a JSON object fails the cast below. The catch then
            // turns that into a false result.
            Object root = new JSONTokener(HexUtils.bytesToString(buffer)).nextValue();
            JSONObject saved = (JSONObject) root;
            int transType = saved.getInt("transType");
            // A negative transType returns false before any setter runs, so the record is left
            // untouched.
            if(transType < 0) {
                result = false;
            } else {
                // Setters run in order, so a missing or mistyped key partway through leaves the
                // earlier fields already set on the record while the result stays false.
                record.setType(transType);
                record.setAuthorizationCode(saved.getString("authCode"));
                // Numeric fields stored from byte getters are read as int and narrowed back to
                // byte.
                record.setPosEntryMode((byte) saved.getInt("entryMode"));
                record.setExpiryDate(saved.getString("expiry"));
                record.setOldTrace(saved.getInt("oldTrace"));
                record.setOldBatch(saved.getInt("oldBatch"));
                record.setOldTransDate(saved.getString("oldTransDate"));
                record.setOldRrn(saved.getString("oldRrn"));
                record.setOldAuthCode(saved.getString("oldAuthCode"));
                record.setOperatorNo(saved.getString("oper"));
                record.setPan(saved.getString("pan"));
                record.setPinMode((byte) saved.getInt("pinMode"));
                record.setReversalTimes((byte) saved.getInt("reversalTimes"));
                record.setReversalReason((byte) saved.getInt("reversalReason"));
                record.setRrn(saved.getString("rrn"));
                record.setTipAmount(saved.getInt("tipAmount"));
                record.setTrace(saved.getInt("trace"));
                record.setTransAmount(saved.getInt("transAmount"));
                record.setTransDate(saved.getString("transDate"));
                record.setTransTime(saved.getString("transTime"));
                record.setTransYear(saved.getString("transYear"));
                record.setVoidFlag((byte) saved.getInt("voidFlag"));
                record.setCsn((byte) saved.getInt("csn"));
                record.setCardError(saved.getBoolean("emvCardError"));
                record.setBonusType((byte) saved.getInt("bonusType"));
                record.setBatchNumber(saved.getInt("batchNumber"));
                String iccRevData = saved.getString("iccRevData");
                // An empty string was saved when neither form of ICC data existed, so in that case
                // the record's reversal data is not set.
                if(iccRevData.length() > 0) {
                    // stored as hex, two characters per byte
                    record.setIccReversalData(HexUtils.hexToBytes(iccRevData), 0, iccRevData.length() / 2);
                }
                // The status is not stored in the file; every loaded record gets status 0.
                record.setTransStatus((byte) 0);
                record.setPinCapability((byte) saved.getInt("requestService"));
                result = true;
            }
        } catch (Exception e) {
            // Any failure is printed, and the result stays false.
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
     * Does nothing when no file exists; the result of File.delete is not checked.
     */
    public static void delete(String folder) {

        File file = new File(folder, "reversal.txt");
        if (file.exists()) {
            file.delete();
        }
    }
}
