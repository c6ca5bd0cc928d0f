/*
 * Reads the card's transaction records into a 45-byte-per-record buffer and shows them one at a
 * time. Enter steps forward and Backspace steps back, wrapping at either end. onCreate fills the
 * buffer once and draws the first record with sendPrompt; later moves redraw with showMessage.
 * loadRecordFields decodes the current record in one of two layouts chosen by the transaction
 * state. State 137 uses a fixed layout. Other states use a fixed header followed by fields whose
 * order and lengths come from the card's DF4F tag list.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.HexUtils;
import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.service.EMVFunction;

import java.io.UnsupportedEncodingException;

public class TransRecordAction extends PromptAction {
    private static final String TAG = TransRecordAction.class.getSimpleName();

    private String infoLine, amountLine, secondAmountLine, issuerLine, atcLine, nameLine, atcStatus, atcText;
    private int recordCount, recordIndex;

    /**
     * Static, so every instance shares this buffer; its 450 bytes hold ten 45-byte records.
     */
    private static byte[] records = new byte[15 * 30];

    @Override
    public void onCreate() {
        super.onCreate(true);
        // The count the card reports is capped at records.length / 45, which is 10, so a larger
        // count cannot index past the buffer.
        recordCount = Math.min(EMVFunction.emv_get_card_record(records, records.length), records.length / 45);

        // A card with no records ends the action with NoTransInCard instead of drawing anything.
        if (recordCount == 0) {
            error(EnumTransErrCode.NoTransInCard.getCode());
        } else {
            // recordIndex is 1-based; moveRecord(0) draws it without moving.
            recordIndex = 1;
            moveRecord(0);
        }
    }

    @Override
    public int onEnter(Bundle result) {
        // Returns 4 when there is no other record to move to, and 0 after a redraw.
        return moveRecord(1) ? 0 : 4;
    }

    @Override
    public int onBackspace() {
        return moveRecord(-1) ? 0 : 4;
    }

    /**
     * Moves recordIndex by delta with wrap-around and redraws. With three records, index 3 plus 1
     * becomes 1, and index 1 minus 1 becomes 3. A delta of 0 only redraws. With one record, any
     * nonzero move returns false without redrawing.
     */
    private boolean moveRecord(int delta) {
        if (delta != 0) {
            if (recordCount <= 1)
                return false;

            recordIndex += delta;
            if (recordIndex < 1)
                recordIndex = recordCount;
            else if (recordCount < recordIndex)
                recordIndex = 1;
        }

        loadRecordFields();

        if (delta == 0) {
            // 第一次进入子 Action 时,需要设置所有参数
            sendPrompt(TAG, infoLine, amountLine, secondAmountLine, issuerLine, atcLine, nameLine, atcStatus, atcText);
        } else {
            showMessage(TAG, infoLine, amountLine, secondAmountLine, issuerLine, atcLine, nameLine, atcStatus, atcText);
        }
        return true;
    }

    private void loadRecordFields() {
        infoLine = amountLine = secondAmountLine = issuerLine = atcLine = nameLine = atcStatus = atcText;

        // State 137 record layout: year at 0, date at 1-2, time at 3-5, amounts at 6-11 and
        // 12-17, country and currency codes at 18-21, name at 22-41, type at 42, ATC at 43-44.
        if (appState.getTransType() == 137) {
            byte century = (byte) 32;
            // The year is shown as two bytes: 32 followed by the record's year byte.
            byte[] yearBytes = new byte[] { century, 0 };

            byte[] monthDayBytes = new byte[2];
            byte[] timeBytes = new byte[3];
            byte[] amountBytes = new byte[6];
            byte[] amountBytes2 = new byte[6];
            byte[] countryCodeBytes = new byte[2];
            byte[] currencyCodeBytes = new byte[2];

            byte[] merchantNameBytes = new byte[20];
            byte[] atc = new byte[2];

            setTransType(appState.getStringRes(trans_details) + " (" + recordIndex + "/" + recordCount + ")");

            // Each record is 45 bytes, so record 3 starts at byte 90.
            int offset = (recordIndex - 1) * 45;
            // Only the second year byte comes from the record; the first keeps the century value.
            System.arraycopy(records, offset, yearBytes, 1, 1);
            System.arraycopy(records, offset + 1, monthDayBytes, 0, 2);
            System.arraycopy(records, offset + 3, timeBytes, 0, 3);
            System.arraycopy(records, offset + 6, amountBytes, 0, 6);
            System.arraycopy(records, offset + 12, amountBytes2, 0, 6);
            System.arraycopy(records, offset + 18, countryCodeBytes, 0, 2);
            System.arraycopy(records, offset + 20, currencyCodeBytes, 0, 2);
            System.arraycopy(records, offset + 22, merchantNameBytes, 0, 20);

            byte transType = records[offset + 42];
            System.arraycopy(records, offset + 43, atc, 0, 2);
            String transTypeText = "";

            infoLine = appState.formatDateTime(appState.getStringRes(trans_time), HexUtils.toHexString(yearBytes, false), HexUtils.toHexString(monthDayBytes, false), HexUtils.toHexString(timeBytes, false));

            // The six amount bytes are turned into hex text and parsed as a decimal number, so 00
            // 00 00 00 12 34 gives 1234. A nibble above 9 makes parseLong throw
            // NumberFormatException.
            amountLine = appState.getStringRes(auth_amount) + AmountFormatter.format(Long.parseLong(HexUtils.toHexString(amountBytes, false)));
            // The second amount is converted with AmountFormatter.toLong rather than the hex-text
            // path used above.
            secondAmountLine = appState.getStringRes(other_amount) + AmountFormatter.format(AmountFormatter.toLong(amountBytes2));

            issuerLine = appState.getStringRes(terminal_country_code) + HexUtils.toHexString(countryCodeBytes, false);
            atcLine = appState.getStringRes(trans_currency) + HexUtils.toHexString(currencyCodeBytes, false);

            try {
                // The name is decoded as GB2312 and trimmed. If that charset is unsupported, the
                // empty catch leaves nameLine at its earlier value.
                nameLine = appState.getStringRes(merchant_name) + new String(merchantNameBytes, "GB2312").trim();
            } catch (UnsupportedEncodingException e) {
            }

            // Three known type bytes map to localized labels; every other value falls to the
            // default.
            switch (transType) {
                case 0x60:
                    transTypeText = appState.getStringRes(tran_ec_load_chi);
                    break;
                case 0x31:
                    transTypeText = appState.getStringRes(tran_balance);
                    break;
                case 0x00:
                    transTypeText = appState.getStringRes(goods_service);
                    break;
                default:
                    // An unknown type byte is shown as a signed decimal, left-padded to two
                    // characters.
                    transTypeText = HexUtils.padLeft(Byte.toString(transType), 2);
                    break;
            }
            atcStatus = appState.getStringRes(trans_type) + transTypeText;
            // In this layout atcStatus carries the transaction type and atcText carries the ATC.
            atcText = "ATC:" + HexUtils.toHexString(atc, false);
        } else {
            setTransType(appState.getStringRes(credit_for_load_detail) + "(" + recordIndex + "/" + recordCount + ")");

            // Other states start with a P1 byte and a P2 byte, then two 6-byte balances before and
            // after the load. Both balances are read the same hex-to-decimal way as above.
            int offset = (recordIndex - 1) * 45;
            byte[] p1Bytes = new byte[] { records[offset] };
            byte[] p2Bytes = new byte[] { records[offset + 1] };

            infoLine = "P1:" + HexUtils.toHexString(p1Bytes, false)
                    + "   P2:" + HexUtils.toHexString(p2Bytes, false);

            byte[] amountBytes = new byte[6];
            System.arraycopy(records, offset + 2, amountBytes, 0, 6);
            amountLine = appState.getStringRes(balance_before_credit_for_load) + AmountFormatter.format(Long.parseLong(HexUtils.toHexString(amountBytes, false)));

            byte[] amountBytes2 = new byte[6];
            System.arraycopy(records, offset + 8, amountBytes2, 0, 6);
            secondAmountLine = appState.getStringRes(balance_after_credit_for_load) + AmountFormatter.format(Long.parseLong(HexUtils.toHexString(amountBytes2, false)));

            // Skips the 14-byte header; the rest of the record is read in the order the tag list
            // gives.
            offset += 14;

            byte[] tag9AYear = null, tag9AMonthDay = null;
            byte[] tag9F21 = null;
            byte[] tag9F1A = null, tag9F4E = null, tag9F36 = null;

            int tagListRead = 0;
            // 按卡片返回的标签列表依次解析记录中的各字段
            byte[] tagList = new byte[256];
            // Each entry in the DF4F list names a field and its length. A 9A entry takes two list
            // bytes (tag, length); the others take three (two tag bytes, length).
            tagListRead = EMVFunction.emv_get_tag_data(0xDF4F, tagList, tagList.length);
            // A zero or negative return leaves the loop unentered and every tag array null.
            int tagListLen = Math.min(tagListRead, tagList.length);

            // Walks the list while advancing offset by each field's length, so the record must
            // hold the fields in list order. For example, a list 9A 03 9F 21 03 reads a 3-byte
            // date at record bytes 14–16 and a 3-byte time at bytes 17–19. An unknown tag, a
            // truncated entry, or a length running past the buffer stops the walk, leaving the
            // later tags null.
            for (int i = 0; i < tagListLen; ) {
                if (tagList[i] == (byte) 0x9A && i + 1 < tagListLen) {
                    int dataLen = tagList[i + 1] & 0xFF;
                    if (offset + dataLen > records.length)
                        break;
                    // Only a 3-byte 9A field is split into the year pair and a 2-byte date.
                    // Other lengths are skipped.
                    if (dataLen == 0x03) {
                        tag9AYear = new byte[]{32, 0};
                        tag9AMonthDay = new byte[2];
                        tag9AYear[1] = records[offset];
                        System.arraycopy(records, offset + 1, tag9AMonthDay, 0, 2);
                    }
                    offset += dataLen;
                    i += 2;
                    continue;
                }
                if (i + 2 >= tagListLen)
                    break;
                int fieldLen = tagList[i + 2] & 0xFF;
                if (offset + fieldLen > records.length)
                    break;
                if (tagList[i] == (byte) 0x9F && tagList[i + 1] == 0x21) {
                    tag9F21 = new byte[fieldLen];
                    System.arraycopy(records, offset, tag9F21, 0, tag9F21.length);
                    offset += tag9F21.length;
                    i += 3;
                    continue;
                } else if (tagList[i] == (byte) 0x9F && tagList[i + 1] == 0x1A) {
                    tag9F1A = new byte[fieldLen];
                    System.arraycopy(records, offset, tag9F1A, 0, tag9F1A.length);
                    offset += tag9F1A.length;
                    i += 3;
                    continue;
                } else if (tagList[i] == (byte) 0x9F && tagList[i + 1] == 0x4E) {
                    tag9F4E = new byte[fieldLen];
                    System.arraycopy(records, offset, tag9F4E, 0, tag9F4E.length);
                    offset += tag9F4E.length;
                    i += 3;
                    continue;
                } else if (tagList[i] == (byte) 0x9F && tagList[i + 1] == 0x36) {
                    tag9F36 = new byte[fieldLen];
                    System.arraycopy(records, offset, tag9F36, 0, tag9F36.length);
                    offset += tag9F36.length;
                    i += 3;
                    continue;
                }
                break;
            }
            // The time line needs both the 9A and the 9F21 fields.
            if (tag9AMonthDay != null && tag9F21 != null)
                issuerLine = appState.formatDateTime(appState.getStringRes(trans_time), HexUtils.toHexString(tag9AYear, false), HexUtils.toHexString(tag9AMonthDay, false), HexUtils.toHexString(tag9F21, false));
            // Each line below is replaced only when its tag was found; an absent tag leaves the
            // value set at the top.
            if (tag9F1A != null)
                atcLine = appState.getStringRes(terminal_country_code) + HexUtils.toHexString(tag9F1A, false);

            try {
                if (tag9F4E != null)
                    nameLine = appState.getStringRes(merchant_name) + new String(tag9F4E, "GB2312").trim();
            } catch (UnsupportedEncodingException e) {
            }
            // Here the ATC goes to atcStatus, while atcText keeps the value it was given at the
            // top.
            if (tag9F36 != null)
                atcStatus = "ATC:" + HexUtils.toHexString(tag9F36, false);
        }
    }
}
