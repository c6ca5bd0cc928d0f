/*
 * Connects a native EMV kernel, reached through the inherited EMVKernelInterface calls, to the
 * terminal's stored parameters and to the current transaction held by the PosApplication
 * singleton. loadEMVParam loads the kernel library. Only if that succeeds does it initialize the
 * kernel and feed it CAPK and AID records from their DAOs, plus a terminal information block built
 * from config. initEMVTrans resets the kernel's transaction data and sets the kernel type, amount,
 * transaction type and forced-online flag for currentTrans. getEMVAppData and getEMVCardInfo read
 * tags back from the kernel into currentTrans and config, while setIccRevData and
 * setIccRevDeclineData store a short tag list as reversal data.
 */
package com.brarovik.fuyou.service;

import android.text.TextUtils;
import android.util.Log;

import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.db.CapkInfo;
import com.brarovik.fuyou.db.EmvParam;
import com.brarovik.fuyou.iso8583.MessageTable;
import com.brarovik.jni.EMVKernelInterface;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.ByteCodec;
import com.brarovik.util.HexUtils;

import java.io.UnsupportedEncodingException;

public class EMVFunction extends EMVKernelInterface implements ByteConstants {
    private static final String TAG = EMVFunction.class.getSimpleName();

    /**
     * Shared singleton taken at class load. Every method here reads and writes
     * appState.currentTrans and appState.config, so each call acts on whichever transaction is
     * current when it runs.
     */
    protected static final PosApplication appState = PosApplication.getInstance();

    /**
     * IC卡流程涉及的完整数据要素表(格式用于与IC进行交互）
     */
    private static final int DEFAULT_TAG_LIST[] = {0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A,
            0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41, 0xDF31, 0x9F63, 0x9F74, 0x8A};

    /**
     * DEFAULT_TAG_LIST without its last tag 0x8A. getEMVCardInfo picks it only for transaction
     * type 1 whose ICC data flag is 0x08.
     */
    private static final int SHORT_TAG_LIST[] = {0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A,
            0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41, 0xDF31, 0x9F63, 0x9F74};

    /**
     * 需要重冲的数据要素表（格式用于与IC进行交互）
     */
    private static final int DECLINE_TAG_LIST[] = {0x9F10, 0x95, 0x9F1E, 0x9F36};

    /**
     * 需要冲正的数据要素表（格式用于与IC进行交互）
     */
    private static final int REVERSAL_TAG_LIST[] = {0x9F10, 0x95, 0x9F1E};

    /**
     * Tag list packed into the script ICC data that getEMVCardInfo saves when tag 0xDF31 is
     * present.
     */
    private static final int UPCASH_TAG_LIST[] = {0x9F33, 0x95, 0x9F37, 0x9F1E, 0x9F10, 0x9F26, 0x9F36, 0x82, 0xDF31, 0x9F1A, 0x9A};

    /**
     * 设置EMV终端参数，初始化金卡库
     */
    public static void loadEMVParam() {
        String fileName;

        if (appState.packagePath != null) {
            // Keeps packagePath up to its last '/' and appends the library path, e.g.
            // "/a/b/base.apk" gives "/a/b/lib/libEMVKernal.so". A packagePath without '/' makes
            // substring(0, -1) throw.
            fileName = appState.packagePath.substring(0, appState.packagePath.lastIndexOf('/')) + "/lib/libEMVKernal.so";
        } else {
            fileName = "system/lib/libEMVKernal.so";
        }

        // Everything below runs only when loadEMVKernel returns 0. With any other result the
        // method returns without initializing the kernel or loading parameters.
        if (loadEMVKernel(fileName.getBytes(), fileName.length()) == 0) {
            emv_kernel_initialize();

            // An empty CAPK or AID table skips its loader, so that loader's clear call on the
            // kernel is not made either.
            if (appState.capkDao.count() > 0) {
                loadCapkParams();
            }

            if (appState.aidDao.count() > 0) {
                loadAidParams();
            }

            // Terminal information is set even when a CAPK or AID load stopped early, since the
            // loaders' boolean results are not checked.
            setEMVTermInfo();
        }
    }

    /**
     * Clears the kernel's AID list, then adds each stored record as TLV bytes in table order. A
     * null table returns false before the clear. The first add that returns a negative value stops
     * the loop and returns false, and the records already added stay in the kernel.
     */
    private static boolean loadAidParams() {
        EmvParam[] params = appState.aidDao.getAll();
        if (params == null) {
            return false;
        }

        byte[] tlvArray = null;
        emv_aidparam_clear();
        for (int j = 0; j < params.length; j++) {

            tlvArray = params[j].toTlvBytes();
            if (emv_aidparam_add(tlvArray, tlvArray.length) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same pattern as loadAidParams for CAPK records: null returns false before clearing, and the
     * first rejected add stops loading with the earlier keys kept.
     */
    private static boolean loadCapkParams() {
        CapkInfo[] capks = appState.capkDao.findAll();
        if (capks == null) {
            return false;
        }

        byte[] tlv = null;
        emv_capkparam_clear();
        for (int i = 0; i < capks.length; i++) {
            tlv = capks[i].toTlvBytes();
            if (emv_capkparam_add(tlv, tlv.length) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a 77-byte terminal information block from config at fixed offsets: 0-1, 2-9, 10
     * onward, 18-19, 20-22, single bytes at 23 and 24, 25-29, a name length at 30 with the name
     * from 31, and single bytes at 51 and 52. Bytes not written stay zero.
     */
    public static void setEMVTermInfo() {
        byte[] terminfo = new byte[77];
        System.arraycopy(appState.config.getStringBytes(15), 0, terminfo, 0, 2);
        // Bytes 2-9 are filled only when config string 2 is exactly 8 characters; any other length
        // leaves them zero.
        if (appState.config.getString(2).length() == 8) {
            System.arraycopy(appState.config.getString(2).getBytes(), 0, terminfo, 2, 8);
        }

        System.arraycopy(appState.config.getString(12).getBytes(), 0, terminfo, 10, appState.config.getString(12).length());
        System.arraycopy(appState.config.getStringBytes(16), 0, terminfo, 18, 2);
        System.arraycopy(appState.config.getStringBytes(13), 0, terminfo, 20, 3);
        terminfo[23] = appState.config.getByte(10);
        terminfo[24] = appState.config.getByte(2);
        System.arraycopy(appState.config.getStringBytes(14), 0, terminfo, 25, 5);
        // Byte 30 holds the display width of config string 0, capped at 20, and that many GB2312
        // bytes follow at offset 31, so the name never passes byte 50. A width of 0 leaves both
        // the length and the name empty.
        terminfo[30] = (byte) (HexUtils.displayWidth(appState.config.getString(0)));
        if (terminfo[30] > 0) {
            if (terminfo[30] > 20) {
                terminfo[30] = 20;
            }

            // If GB2312 is unsupported the exception is swallowed, leaving the length byte set and
            // the name bytes zero.
            try {
                System.arraycopy(appState.config.getString(0).getBytes("GB2312"), 0, terminfo, 31, terminfo[30]);
            } catch (UnsupportedEncodingException e) {
            }
        }

        terminfo[51] = appState.config.getByte(9);
        terminfo[52] = appState.config.getByte(8);

        emv_terminal_param_set(terminfo);
    }

    /**
     * Resets the kernel's transaction data first so the settings below start from a fresh
     * transaction, and ends by marking currentTrans as an EMV transaction.
     */
    public static void initEMVTrans() {

        emv_trans_initialize();

        // The transfer-in card checks its own entry mode and other cards the record's. Entry mode
        // 0x05 selects kernel 0x03 when flag 128 is set. Transaction codes 0x25, 0x27 and 0x28 also
        // set entry mode 0x98. Everything else selects kernel 0x01, except cards other than the
        // transfer-in card, which use 0x02.
        if (appState.currentTrans.isTransferInCard()) {
            if (appState.currentTrans.getEntryModeIn() == 0x05) {
                if (appState.isFlagSet(128)) {
                    appState.currentTrans.setKernelType((byte) 0x03);
                } else {
                    appState.currentTrans.setKernelType((byte) 0x01);
                }
            } else {
                appState.currentTrans.setKernelType((byte) 0x01);
            }
        } else {
            if (appState.currentTrans.getPosEntryMode() == 0x05) {
                if (appState.isFlagSet(128)) {
                    appState.currentTrans.setKernelType((byte) 0x03);
                } else {
                    appState.currentTrans.setKernelType((byte) 0x01);
                }
            } else if (appState.currentTrans.getType() == 0x25
                    || appState.currentTrans.getType() == 0x27
                    || appState.currentTrans.getType() == 0x28) {
                appState.currentTrans.setPosEntryMode((byte) 0x98);
                appState.currentTrans.setKernelType((byte) 0x01);
            } else {
                appState.currentTrans.setKernelType((byte) 0x02);
            }
        }

        Log.d(TAG, "appState.currentTrans.getKernelType()=" + appState.currentTrans.getKernelType());
        // The chosen type is stored on currentTrans before it is sent, because getEMVAppData and
        // getEMVCardInfo later branch on kernel type 0x02.
        emv_set_kernel_type(appState.currentTrans.getKernelType());


        // An amount of zero or less is not sent to the kernel at all.
        if (appState.currentTrans.getTransAmount() > 0) {
            setEMVTransAmount(appState.currentTrans.getTransAmount());
        }


        // App transaction types 137, 138 and 139 set only a fixed kernel transaction type. The
        // transaction date, the time and the type taken from the processing code are set only in
        // the default branch.
        switch (appState.getTransType()) {
            case 137:
                emv_set_trans_type((byte) 0x0A);
                break;

            case 138:
                emv_set_trans_type((byte) 0x0C);
                break;

            case 139:
                emv_set_trans_type((byte) 0x0B);
                break;

            default:
                // Tag 0x9A gets the last two digits of the four-digit year followed by the stored
                // date, hex-packed into 3 bytes: a year ending in "YY" with date "MMDD" becomes
                // "YYMMDD". Tag 0x9F21 gets the stored time as 3 bytes.
                emv_set_tag_data(0x9A, HexUtils.hexToBytes(appState.currentTrans.getTransYear().substring(2, 4) + appState.currentTrans.getTransDate()), 3);
                emv_set_tag_data(0x9F21, HexUtils.hexToBytes(appState.currentTrans.getTransTime()), 3);

                byte transType[] = new byte[1];
                // The processing code for the current type is BCD-packed into one byte and sent as
                // the kernel's transaction type.
                ByteCodec.packBcd(MessageTable.getProcCode(appState.currentTrans.getType()), 0, transType, 0, 2, 0);
                emv_set_trans_type(transType[0]);
                break;
        }

        // Forces online processing for every app transaction type except 35 and 1. Those two go
        // online only when the entry mode is 0x07 and config int 25 is 0.
        if (appState.getTransType() != 35
                && appState.getTransType() != 1) {
            emv_set_force_online(1);
        } else {
            if (appState.currentTrans.getPosEntryMode() == 0x07) {
                if (appState.config.getInt(25) == 0) {
                    emv_set_force_online(1);
                } else {
                    emv_set_force_online(0);
                }
            } else {
                emv_set_force_online(0);
            }
        }
        appState.currentTrans.setEmvTrans(true);
    }

    /**
     * Sends the amount as its decimal ASCII digits followed by one zero byte, e.g. 1250 becomes
     * '1','2','5','0',0 in a 5-byte array.
     */
    public static void setEMVTransAmount(int amount) {
        byte digits[] = Integer.toString(amount).getBytes();
        byte buf[] = new byte[digits.length + 1];
        System.arraycopy(digits, 0, buf, 0, digits.length);
        emv_set_trans_amount(buf);
    }

    /**
     * 获取金融IC卡数据要素
     */
    public static void getEMVAppData() {
        // With kernel type 0x02 and tag 0x9F5D present, that 6-byte value becomes the offline
        // balance and 0x9F79 is not read. Otherwise 0x9F79, when present, becomes the EC balance.
        // Both go through AmountFormatter.toLong and are narrowed to int.
        if (appState.currentTrans.getKernelType() == 0x02 && emv_is_tag_present(0x9F5D) >= 0) {    // 保存小额脱机金额
            byte[] buf = new byte[6];
            emv_get_tag_data(0x9F5D, buf, 6);
            appState.currentTrans.setOfflineBalance((int) AmountFormatter.toLong(buf));
        } else {
            // 保存脱机余额
            if (emv_is_tag_present(0x9F79) >= 0) {
                byte[] buf = new byte[6];
                emv_get_tag_data(0x9F79, buf, 6);
                appState.currentTrans.setEcBalance((int) AmountFormatter.toLong(buf));
            }
        }

        // One 100-byte buffer is reused for every tag below. Each read overwrites only its own
        // length, so each use relies on the returned length or a fixed size rather than the whole
        // buffer.
        byte[] buf = new byte[100];

        // 保存主账号
        int tagLength = emv_get_tag_data(0x5A, buf, buf.length);
        // The PAN is stored only when the kernel returns a positive length: into panIn for the
        // transfer-in card, and into pan otherwise.
        if (tagLength > 0) {
            String cardPan = HexUtils.bytesToString(AmountFormatter.bcdToAscii(ByteCodec.subArray(buf, 0, tagLength)));
            if (appState.currentTrans.isTransferInCard()) {    // 转入卡
                appState.currentTrans.setPanIn(cardPan);
            } else {    // 其他卡
                appState.currentTrans.setPan(cardPan);
            }
        }

        if (emv_is_tag_present(0x5F24) >= 0) {    // 保存卡片有效期
            emv_get_tag_data(0x5F24, buf, buf.length);
            // Expiry keeps the first four hex digits of the first 3 bytes, e.g. bytes 0x25 0x12
            // 0x31 give "251231" and then "2512".
            appState.currentTrans.setExpiryDate(HexUtils.bytesToHex(buf, 0, 3, false).substring(0, 4));
        }

        // Track 2 equivalent data is skipped for types 39, 40 and 44. For types 13 and 8, or when
        // panIn is empty, PAN and expiry taken from it overwrite the values set above.
        if (emv_is_tag_present(0x57) >= 0
                && (appState.getTransType() != 39 && appState.getTransType() != 40 && appState.getTransType() != 44)) {    // 保存2磁道等效数据
            int tag2Length = emv_get_tag_data(0x57, buf, buf.length);
            appState.currentTrans.setTrack2(HexUtils.bytesToString(AmountFormatter.bcdToAscii(ByteCodec.subArray(buf, 0, tag2Length))));
            if ((TextUtils.isEmpty(appState.currentTrans.getPanIn()))
                    || (appState.getTransType() == 13 || appState.getTransType() == 8)) {
                appState.currentTrans.setPan(AmountFormatter.getCardNumFromTrack2(appState.currentTrans.getTrack2()));
                appState.currentTrans.setExpiryDate(AmountFormatter.getExpiryFromTrack2(appState.currentTrans.getTrack2()));
            }
        }
        if (emv_is_tag_present(0x5F34) >= 0) {    // 保存金融IC卡卡片序列号
            emv_get_tag_data(0x5F34, buf, buf.length);
            // Only the first byte of 0x5F34 is kept as the card sequence number.
            appState.currentTrans.setCsn(buf[0]);
        }

        if (emv_is_tag_present(0x9F06) >= 0) {
            int tagLen = emv_get_tag_data(0x9F06, buf, buf.length);
            appState.currentTrans.setAid(HexUtils.bytesToHex(buf, 0, tagLen, false));
            // A non-matching AID prefix clears the card organization. getEMVCardInfo reads 0x9F06
            // and sets "CUP" only while the AID is still empty, so an AID stored here means that
            // branch is skipped there.
            if (!"A000000333".equals(appState.currentTrans.getAid().substring(0, 10))) {
                appState.currentTrans.setCardOrganization("");
            }
        }
    }

    /**
     * 获取金融IC卡应用内的数据元素，并保存数据元素
     */
    public static void getEMVCardInfo() {
        // Label, CSN, AID and app name are read only when not already set, so values stored
        // earlier, for example by getEMVAppData, are kept. recvbuf receives the DE55 tag list
        // data.
        byte[] buf = new byte[100];
        byte[] recvbuf = new byte[512];

        if (TextUtils.isEmpty(appState.currentTrans.getAppLabel())
                && emv_is_tag_present(0x50) >= 0) {    // 保存金融IC卡卡片标签
            int nRet = emv_get_tag_data(0x50, buf, buf.length);
            if (nRet > 0) {
                byte tmp[] = new byte[nRet];
                System.arraycopy(buf, 0, tmp, 0, tmp.length);
                appState.currentTrans.setAppLabel(HexUtils.bytesToString(tmp));
            }
        }

        // A negative CSN counts as not yet read; any value of 0 or more, such as one stored by
        // getEMVAppData, is kept.
        if (appState.currentTrans.getCsn() < 0 && emv_is_tag_present(0x5F34) >= 0) {    // 保存金融IC卡卡片序列号
            emv_get_tag_data(0x5F34, buf, buf.length);
            appState.currentTrans.setCsn(buf[0]);
        }

        if (emv_is_tag_present(0x82) >= 0) {    // 保存应用交互特性
            int nRet = emv_get_tag_data(0x82, buf, buf.length);
            appState.currentTrans.setAip(HexUtils.bytesToHex(buf, 0, nRet, false));
        }

        if (emv_is_tag_present(0x91) >= 0) {    // 保存发卡行认证数据
            emv_get_tag_data(0x91, buf, buf.length);
            // ARPC always takes the first 8 bytes, whatever length the kernel returns.
            appState.currentTrans.setArpc(HexUtils.bytesToHex(buf, 0, 8, false));
        }

        if (emv_is_tag_present(0x95) >= 0) {    // 保存终端验证结果
            int nRet = emv_get_tag_data(0x95, buf, buf.length);
            // When bit 0x40 of the fifth TVR byte is set the batch flag is cleared to 0; otherwise
            // it is left as it was.
            if ((buf[4] & 0x40) != 0) {
                appState.currentTrans.setBatchFlag((byte) 0x00);
            }
            appState.currentTrans.setTvr(HexUtils.bytesToHex(buf, 0, nRet, false));
            // TVR and TSI are also copied into config strings 18 and 17. When a tag is absent its
            // config string is blanked, so a value from an earlier transaction does not stay
            // behind.
            appState.config.setString(18, HexUtils.bytesToHex(buf, 0, nRet, false));
        } else {
            appState.config.setString(18, "");
        }

        if (emv_is_tag_present(0x9B) >= 0) {    // 保存交易状态信息
            int nRet = emv_get_tag_data(0x9B, buf, buf.length);
            appState.currentTrans.setTsi(HexUtils.bytesToHex(buf, 0, nRet, false));
            appState.config.setString(17, HexUtils.bytesToHex(buf, 0, nRet, false));
        } else {
            appState.config.setString(17, "");
        }

        if (TextUtils.isEmpty(appState.currentTrans.getAid())
                && (emv_is_tag_present(0x9F06) >= 0)) {
            int nRet = emv_get_tag_data(0x9F06, buf, buf.length);
            appState.currentTrans.setAid(HexUtils.bytesToHex(buf, 0, nRet, false));
            if ("A000000333".equals(appState.currentTrans.getAid().substring(0, 10))) {
                appState.currentTrans.setCardOrganization("CUP");
            }
        }

        if (emv_is_tag_present(0x9F10) >= 0) {    // 保存发卡行应用数据
            int tag2Length = emv_get_tag_data(0x9F10, buf, buf.length);
            appState.currentTrans.setIad(HexUtils.bytesToHex(buf, 0, tag2Length, false));

            // The offline balance comes from issuer application data when tag 0x9F79 is present or
            // the app transaction type is 39, 40 or 37. It is taken only if more than 8 bytes came
            // back with byte 9 equal to 0x01, and the 5 bytes at offsets 10-14 are the amount.
            if (emv_is_tag_present(0x9F79) >= 0
                    || appState.getTransType() == 39
                    || appState.getTransType() == 40
                    || appState.getTransType() == 37) {
                tag2Length = emv_get_tag_data(0x9F10, buf, buf.length);
                // 从发卡行应用数据中取脱机余额
                if (tag2Length > 8 && buf[9] == 0x01) {
                    byte[] tmp = new byte[5];
                    System.arraycopy(buf, 10, tmp, 0, 5);
                    appState.currentTrans.setOfflineBalance((int) AmountFormatter.toLong(tmp));
                }
            }
        }

        if (TextUtils.isEmpty(appState.currentTrans.getAppName()) && emv_is_tag_present(0x9F12) >= 0) {    // 保存卡片名称
            // The app name is kept as raw bytes, sized by the length the kernel returns.
            byte[] szBuf = new byte[emv_get_tag_data(0x9F12, buf, buf.length)];
            System.arraycopy(buf, 0, szBuf, 0, szBuf.length);
            appState.currentTrans.setAppName(szBuf);
        }

        if (emv_is_tag_present(0x9F26) >= 0) {// 保存金融IC卡卡片应用密文
            int tag2Length = emv_get_tag_data(0x9F26, buf, buf.length);
            // Tag 0x9F26 is stored as the TC for transaction type 1 and as the ARQC for every
            // other type.
            if (appState.currentTrans.getType() == 1) {
                appState.currentTrans.setTc(HexUtils.bytesToHex(buf, 0, tag2Length, false));
            } else {
                appState.currentTrans.setArqc(HexUtils.bytesToHex(buf, 0, tag2Length, false));
            }
        }

        if (emv_is_tag_present(0x9F36) >= 0) {// 保存金融IC卡卡片应用交易计数器
            int tag2Length = emv_get_tag_data(0x9F36, buf, buf.length);
            appState.currentTrans.setAtc(HexUtils.bytesToHex(buf, 0, tag2Length, false));
        }

        if (emv_is_tag_present(0x9F37) >= 0) {// 保存不可预知数
            int tag2Length = emv_get_tag_data(0x9F37, buf, buf.length);
            appState.currentTrans.setUnpredictableNumber(HexUtils.bytesToHex(buf, 0, tag2Length, false));
        }

        // This runs after the issuer application data step, so for kernel type 0x02 the 0x9F5D
        // value replaces any offline balance set there.
        if (emv_is_tag_present(0x9F5D) >= 0 && appState.currentTrans.getKernelType() == 0x02) {    // 保存小额脱机金额
            emv_get_tag_data(0x9F5D, buf, buf.length);
            byte[] tmp = new byte[6];
            System.arraycopy(buf, 0, tmp, 0, 6);
            appState.currentTrans.setOfflineBalance((int) AmountFormatter.toLong(tmp));
        }

        if (emv_is_tag_present(0x9F63) >= 0) {// 保存卡产品标识信息
            int tag2Length = emv_get_tag_data(0x9F63, buf, buf.length);
            appState.currentTrans.setProductIdentity(HexUtils.bytesToHex(buf, 0, tag2Length, false));
        }

        // 保存55域数据（DE55/ICC DATA）
        int[] dataList;
        // Type 1 with ICC data flag 0x08 uses the list without 0x8A; every other case uses the
        // full list. DE55 is replaced only when the kernel returns a positive length, so otherwise
        // the earlier value stays.
        if ((appState.currentTrans.getType() == 1) && (appState.currentTrans.getIccDataFlag() == 0x08)) {
            dataList = SHORT_TAG_LIST;
        } else {
            dataList = DEFAULT_TAG_LIST;
        }

        int tag2Length = emv_get_tag_list_data(dataList, dataList.length, recvbuf, recvbuf.length);

        if (tag2Length > 0)    // 保存结算DE55
        {
            appState.currentTrans.setIccData(recvbuf, 0, tag2Length);
        }

        // The presence of tag 0xDF31 triggers the script result path. For types 0x25, 0x27 and
        // 0x28 the kernel is asked to reload the balance and, on success, 0x9F79 becomes the
        // offline balance. The script result, the UPCASH tag data and the transaction are then
        // saved through scriptResultDao.
        if (emv_is_tag_present(0xDF31) >= 0) {
            if ((appState.currentTrans.getType() == 0x25
                    || appState.currentTrans.getType() == 0x27
                    || appState.currentTrans.getType() == 0x28)
                    && emv_reload_upcash_balance() >= 0) {
                if (emv_is_tag_present(0x9F79) >= 0) {
                    buf = new byte[6];
                    emv_get_tag_data(0x9F79, buf, 6);
                    appState.currentTrans.setOfflineBalance((int) AmountFormatter.toLong(buf));
                }
            }

            int scriptResultLength = emv_get_tag_data(0xDF31, buf, buf.length);
            appState.currentTrans.setScriptResult(HexUtils.bytesToHex(buf, 0, scriptResultLength, false));
            // Clearing the ICC data flag means a later getEMVCardInfo call for type 1 uses the
            // full DE55 list, since the short list needs flag 0x08.
            appState.currentTrans.setIccDataFlag((byte) 0);

            recvbuf = new byte[512];
            tag2Length = emv_get_tag_list_data(UPCASH_TAG_LIST, UPCASH_TAG_LIST.length, recvbuf, recvbuf.length);
            appState.currentTrans.setScriptIccData(recvbuf, 0, tag2Length);
            appState.scriptResultDao.insertScriptResult(appState.currentTrans);
        }
    }

    /**
     * 设置需要冲正的IC数据域数据
     */
    public static void setIccRevData() {
        // Packs the three reversal tags into a 100-byte buffer and stores them as reversal data,
        // replacing whatever setIccRevDeclineData stored.
        byte[] recvbuf = new byte[100];
        int tag2Length = emv_get_tag_list_data(REVERSAL_TAG_LIST, REVERSAL_TAG_LIST.length, recvbuf, recvbuf.length);
        appState.currentTrans.setIccReversalData(recvbuf, 0, tag2Length);
    }

    /**
     * 设置需要重冲的IC数据域数据
     */
    public static void setIccRevDeclineData() {
        // Same as setIccRevData but with 0x9F36 added. Both write the same reversal data field, so
        // whichever runs later wins.
        byte[] recvbuf = new byte[100];
        int tag2Length = emv_get_tag_list_data(DECLINE_TAG_LIST, DECLINE_TAG_LIST.length, recvbuf, recvbuf.length);
        appState.currentTrans.setIccReversalData(recvbuf, 0, tag2Length);
    }
}
