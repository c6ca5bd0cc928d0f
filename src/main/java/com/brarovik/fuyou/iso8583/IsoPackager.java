/*
 * Builds ISO 8583 requests from the application's current transaction and parses the host's
 * replies back into it. packAndCheck chooses the trace number and mode from the transaction state.
 * packMessage then writes a header and MTI into one shared IsoMessage buffer and appends each
 * field that BitmapTable lists, with packField48 to packField63 assembling the composite fields.
 * unpackMessage checks the reply MTI against the one sent, walks the reply bitmap and passes each
 * field to unpackField, which checks the value or stores it in the transaction, configuration or
 * download tables. All state is static, so a request must be packed before its reply is unpacked.
 */
package com.brarovik.fuyou.iso8583;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.config.BatchStats;
import com.brarovik.fuyou.db.CapkInfo;
import com.brarovik.fuyou.db.EmvParam;
import com.brarovik.fuyou.db.TransactionRecord;
import com.brarovik.fuyou.service.PinpadService;
import com.brarovik.jni.JbigInterface;
import com.brarovik.util.ActionIndexer;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.ByteCodec;
import com.brarovik.util.HexUtils;
import com.brarovik.util.LengthCodec;
import com.brarovik.util.NumberCodec;
import com.brarovik.util.TlvUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 8583报文打包解包类
 */
public class IsoPackager implements ByteConstants {
	/**
	 * The application singleton. Every method reads and writes its currentTrans, config and
	 * download objects directly instead of taking them as parameters.
	 */
	private static final PosApplication context = PosApplication.getInstance();
	/**
	 * Request MTI as two BCD bytes, kept after packing because unpackMessage accepts a reply only
	 * when its first byte matches and its second byte is 16 larger. For example, a 0x02 0x00
	 * request needs a 0x02 0x10 reply.
	 */
	private static byte[] mti = new byte[2];
	/**
	 * Processing code packed for field 3. A reply that carries field 3 must match these bytes
	 * exactly, or unpacking stops with UnpackProcessCodeError.
	 */
	private static byte[] processCode;
	/**
	 * One message object reused for every request and reply. packMessage appends to its buffer and
	 * sets its bitmap flags; unpackMessage copies the reply body into it and reads the fields in
	 * sequence from its position.
	 */
	private static IsoMessage isoMessage = new IsoMessage();
	/**
	 * Points at the IsoMessage buffer after the last packMessage call. packedLength is the write
	 * position at that time, which excludes any MAC bytes counted in the length prefix.
	 */
	private static byte[] packedMessage = null;
	private static int packedLength = 0;
	/**
	 * Set by unpackField when the reply's field 2 or field 11 differs from the request. They are
	 * acted on only when field 39 is reached while context.isVoidPending() is true, and
	 * unpackMessage clears both at the start of every call.
	 */
	private static boolean panMismatch = false;
	private static boolean traceMismatch = false;

	public static byte[] getPackedMessage() {
		return packedMessage;
	}

	public static int getPackedLength() {
		return packedLength;
	}

	/**
	 * Returns the shared message's current position, not a bitmap size. Straight after packMessage
	 * it equals getPackedLength; during unpacking it is the read offset.
	 */
	public static int getBitmapSize() {
		return isoMessage.getPosition();
	}

	/**
	 * Skips the first byte of the data and reads the remaining bytes as TLV, copying each tag's
	 * value into the shared context.capkInfo. The modulus, exponent and checksum are stored as hex
	 * text and the expiry as raw characters. The index and the two algorithm indicators take their
	 * first value byte. Every tag is read unconditionally, so the data must carry all eight.
	 */
	private static void storeCapk(final byte[] data) {
		CapkInfo capkInfo = context.capkInfo;
		byte[] tinfo = new byte[data.length - 1];
		byte[] buf = null;
		System.arraycopy(data, 1, tinfo, 0, tinfo.length);

		capkInfo.setModulus(HexUtils.toHexString(TlvUtils.findTlvValue(tinfo,
				new byte[] { (byte) 0xdf, (byte) 0x02 }), false));
		buf = TlvUtils.findTlvValue(tinfo, new byte[] { (byte) 0x9f, (byte) 0x06 });
		capkInfo.setAid(HexUtils.toHexString(buf, false));
		buf = TlvUtils.findTlvValue(tinfo, new byte[] { (byte) 0x9f, (byte) 0x22 });
		capkInfo.setCapkIndex(buf[0]);
		buf = TlvUtils.findTlvValue(tinfo, new byte[] { (byte) 0xdf, (byte) 0x05 });
		capkInfo.setExpiryDate(new String(buf));
		buf = TlvUtils.findTlvValue(tinfo, new byte[] { (byte) 0xdf, (byte) 0x06 });
		capkInfo.setHashAlgorithmIndicator(buf[0]);
		buf = TlvUtils.findTlvValue(tinfo, new byte[] { (byte) 0xdf, (byte) 0x07 });
		capkInfo.setKeyAlgorithmIndicator(buf[0]);
		buf = TlvUtils.findTlvValue(tinfo, new byte[] { (byte) 0xdf, (byte) 0x04 });
		capkInfo.setExponent(HexUtils.toHexString(buf, false));
		buf = TlvUtils.findTlvValue(tinfo, new byte[] { (byte) 0xdf, (byte) 0x03 });
		capkInfo.setChecksum(HexUtils.toHexString(buf, false));
	}

	/**
	 * Stores one answer of a multi-part list download. Byte 0 is the header flag and bytes 1 to 3
	 * are a BCD count. From byte 4 comes a run of entries, each a two-byte BCD length followed by
	 * that many bytes, which are passed to insertBin as text.
	 */
	private static void storeBlacklist(final byte[] data) {
		byte[] second = new byte[3];
		int ptr;

		// the first answer of a blacklist download replaces the stored list
		if (context.currentTrans.getPacketLength() == 0)
			context.dbHelper.clearTable(context.db, "blacklist");
		context.currentTrans.setHeaderFlag(data[0]);
		System.arraycopy(data, 1, second, 0, second.length);
		// Adding one keeps the stored packet length above zero even when the decoded count is 0.
		// Later answers of the same download therefore append to the table instead of clearing it
		// again.
		context.currentTrans.setPacketLength(
				NumberCodec.bcdToDecimal(second, 0, 10, false) + 1);
		ptr = 4;
		second = new byte[2];
		int len = 0;
		// Each pass needs two bytes for the next length. ptr starts at 4, just past the flag and
		// count bytes.
		while (data.length >= ptr + second.length) {
			System.arraycopy(data, ptr, second, 0, second.length);
			ptr += second.length;
			len = NumberCodec.bcdToDecimal(second, 0, 10, false);
			// A negative or overlong length ends the loop, so the copy below never reads past the
			// end of data. Entries already read stay inserted.
			if (len < 0 || len > data.length - ptr) {
				break;
			}
			byte[] third = new byte[len];
			System.arraycopy(data, ptr, third, 0, third.length);
			ptr += third.length;
			context.blacklistDao.insertBin(HexUtils.bytesToString(third));
		}
	}

	/**
	 * Walks the data from byte 1 as records of a two-byte tag, a one-byte length and the value,
	 * filling the shared context.emvParam. Despite their names, valIdx indexes the length byte and
	 * lenIdx the first value byte. For example, 9F 1B 04 followed by four bytes sets the floor
	 * limit from those four BCD bytes, and the walk moves to the byte after them. Unknown tags are
	 * skipped by their length.
	 */
	private static void storeAidParams(final byte[] data) {
		EmvParam app = context.emvParam;
		// At least three bytes must remain for a tag and its length. A trailing fragment shorter
		// than that is ignored, and a value that would run past the end stops the walk.
		for (int iPtr = 1; iPtr + 3 <= data.length;) {
			int tag = (data[iPtr] & 0xff) << 8
					| (data[iPtr + 1] & 0xff);
			int valIdx = iPtr + 2;
			int lenIdx = iPtr + 3;
			int len = data[valIdx] & 0xff;
			if (lenIdx + len > data.length) {
				break;
			}

			switch (tag) {
			case 0x9F06:
				app.setAid(ByteCodec.readString(data, lenIdx, len));
				break;
			case 0x9F08:
			// Both version tags feed the same setter, so whichever appears later in the data wins.
			case 0x9F09:
				app.setAppVersion(ByteCodec.readString(data, lenIdx, len));
				break;
			case 0x9F1B:
				byte[] byTemp = new byte[len];
				System.arraycopy(data, lenIdx, byTemp, 0, byTemp.length);
				app.setFloorLimit(AmountFormatter.bcdToInt(byTemp));
				break;
			case 0x9F7B:
				byTemp = new byte[len];
				System.arraycopy(data, lenIdx, byTemp, 0, byTemp.length);
				app.setCtlsEcLimit(AmountFormatter.bcdToInt(byTemp));
				break;
			case 0xDF01:
				// Single-byte settings take only the first value byte, whatever length the record
				// states.
				app.setCompleteMatching(data[lenIdx]);
				break;
			case 0xDF11:
				app.setTacDefault(ByteCodec.readString(data, lenIdx, len));
				break;
			case 0xDF12:
				app.setTacDenial(ByteCodec.readString(data, lenIdx, len));
				break;
			case 0xDF13:
				app.setTacOnline(ByteCodec.readString(data, lenIdx, len));
				break;
			case 0xDF14:
				app.setDefaultDdol(ByteCodec.readString(data, lenIdx, len));
				break;
			case 0xDF15:
				byTemp = new byte[len];
				System.arraycopy(data, lenIdx, byTemp, 0, byTemp.length);
				app.setThresholdValue(AmountFormatter.bcdToInt(byTemp));
				break;
			case 0xDF16:
				app.setMaxTargetPercent(data[lenIdx]);
				break;
			case 0xDF17:
				app.setTargetPercent(data[lenIdx]);
				break;
			case 0xDF18:
				app.setOnlinePinSupport(data[lenIdx]);
				break;
			case 0xDF19:
				byTemp = new byte[len];
				System.arraycopy(data, lenIdx, byTemp, 0, byTemp.length);
				app.setCtlsOfflineLimit(AmountFormatter.bcdToInt(byTemp));
				break;
			case 0xDF20:
				byTemp = new byte[len];
				System.arraycopy(data, lenIdx, byTemp, 0, byTemp.length);
				app.setCtlsTransLimit(AmountFormatter.bcdToInt(byTemp));
				break;
			case 0xDF21:
				byTemp = new byte[len];
				System.arraycopy(data, lenIdx, byTemp, 0, byTemp.length);
				app.setCtlsCvmLimit(AmountFormatter.bcdToInt(byTemp));
				break;
			default:
				break;
			}
			iPtr = lenIdx + len;
		}
		// None of these values is read from the data. They are set after parsing and overwrite
		// anything already held in emvParam.
		app.setRefCurrencyCode("0156");
		app.setRefCurrencyExponent((byte) 2);
		app.setTerminalRiskData("");
		app.setPreferredName("");
		app.setLabel("");
	}

	/**
	 * Prepares the transaction and returns whether packMessage produced a message. State 1 draws a
	 * new trace from config slot 22 only on the first script upload attempt, so retries reuse the
	 * old one. State 2 packs in online mode. State 3 draws a new trace except for package types 43
	 * and 44. State 6 packs as a void and draws a new trace only for transaction types 62 and 68.
	 * All other states keep the current trace.
	 */
	public static boolean packAndCheck() {
		boolean online = false;
		boolean voidFlag = false;
		byte transState = context.getState();
		int transType = context.getTransType();
		int packageType = context.currentTrans.getType();

		switch (transState) {
		case 1:
			if (context.currentTrans.getScriptUploadTimes() == 0) {
				context.currentTrans
						.setTrace(context.config.getInt(22));
			}
			break;
		case 2:
			online = true;
			break;
		case 3:
			if (packageType != 43 && packageType != 44) {
				context.currentTrans
						.setTrace(context.config.getInt(22));
			}
			break;
		case 6:
			if (transType == 62 || transType == 68) {
				context.currentTrans
						.setTrace(context.config.getInt(22));
			}
			voidFlag = true;
			break;
		default:
			break;
		}
		if (0 < packMessage(online, voidFlag)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the full request in the shared buffer and returns its length without the MAC. Bytes 0
	 * and 1 receive the length prefix last, bytes 2 to 6 come from config string 5, and bytes 7 to
	 * 12 are fixed. The config string 2 value, which also fills field 41, is packed as BCD from
	 * byte 13. Fields start at byte 18: the MTI and bitmap, then each field of the BitmapTable row
	 * for the message type, in row order.
	 */
	public static int packMessage(final boolean online, final boolean voidFlag) {
		byte[] bytes;
		byte[] carryover;
		isoMessage.clearBitmap();
		packedMessage = isoMessage.getBuffer();
		// Zeroing the buffer first means any header bytes that are not written, for example when
		// config string 2 is empty, go out as zero.
		ActionIndexer.fill((byte) 0, packedMessage);
		int receivedLen = 0;
		int ptr = 0;
		byte[] buffer = context.config.getStringBytes(5);

		ActionIndexer.writeBytes(packedMessage, 2, buffer, 5);
		packedMessage[ptr + 7] = 0x61;
		packedMessage[ptr + 8] = 0x32;
		packedMessage[ptr + 9] = 0x00;
		packedMessage[ptr + 10] = 0x48;
		packedMessage[ptr + 11] = (byte) 0x98;
		packedMessage[ptr + 12] = 0x16;
		if (!TextUtils.isEmpty(context.config.getString(2))) {
			ByteCodec.packBcd(context.config.getString(2).getBytes(), 0,
					packedMessage, ptr + 13, 8, 0);
		}

		// ptr is still 0 here, so the header offsets above are absolute and the first field begins
		// at offset 18.
		isoMessage.setPosition((short) (18 + ptr));

		TransactionRecord record = context.currentTrans;
		byte recordState = context.getState();
		int recordTransType = context.getTransType();
		int recordPackageType = record.getType();
		byte entryMode = record.getPosEntryMode();
		String pan = record.getPan();
		byte pinMode = record.getPinMode();
		String track2 = record.getTrack2();
		String track3 = record.getTrack3();
		String expiryDate = record.getExpiryDate();
		boolean pktWithMAC = false;

		// For transaction type 44 with package 41, or for state 1 with package 40, the card fields
		// below come from the second set of card data under the In accessors, and pin mode is
		// forced to 32. In the state 1 case, field 22 still reads the record's own entry mode and
		// pin mode.
		if (recordTransType == 44 && recordPackageType == 41
				|| recordState == 1 && recordPackageType == 40) {
			pan = record.getPanIn();
			entryMode = record.getEntryModeIn();
			pinMode = 32;
			track2 = record.getTrack2In();
			track3 = record.getTrack3In();
			expiryDate = record.getExpiryIn();
		}

		int type = recordPackageType;

		// For these transaction types, the transaction type replaces the package type when
		// choosing the MTI and the field row. The processing code and the per-field conditions
		// still use recordPackageType.
		if (recordTransType == 56 || recordTransType == 58 || recordTransType == 57
				|| recordTransType == 62 || recordTransType == 66 || recordTransType == 67
				|| recordTransType == 65 || recordTransType == 61) {
			type = recordTransType;
		}
		// A void wins over online mode. A void sends 0x03 0x20 (BCD 0320), online mode sends 0x04
		// 0x00, and otherwise the four-digit MTI from MessageTable is packed into two bytes.
		if (voidFlag) {
			mti[0] = 3;
			mti[1] = 32;
		} else if (online) {
			mti[0] = 4;
			mti[1] = 0;
		} else {
			ByteCodec.packBcd(MessageTable.getMti(type), 0, mti, 0, 4, 0);
		}
		// Field 0 is the MTI, and field 1 reserves eight zero bytes for the bitmap. packField sets
		// no bitmap flag for fields below 2, and buildBitmap is called only after all data fields
		// have been appended.
		packField(0, mti, 0);
		packField(1, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }, 0);
		// The loop starts at index 1, so the row's first entry is never taken as a field number.
		// Because packField appends sequentially, the row must list the fields in message order.
		int[] fields = BitmapTable.findRow(type);

		for (ptr = 1; ptr < fields.length; ptr++) {
			receivedLen = 0;
			carryover = null;

			switch (fields[ptr]) {
			case 2:
				Log.d("ISOPackager", "Pack field02");
				// The PAN is left out for entry mode 2 unless the transaction type is 58. Digits
				// are packed two per byte with the digit count as the length; for example, 19
				// digits give 10 bytes and length 19.
				if (!TextUtils.isEmpty(pan) && (entryMode != 2 || recordTransType == 58)) {
					int minWidth = pan.length();
					carryover = new byte[(minWidth + 1) / 2];
					ByteCodec.packBcd(pan.getBytes(), 0, carryover, 0, minWidth, 0);
					packField(2, carryover, minWidth);
				}
				Log.d("ISOPackager", "Pack field02 OK");
				break;
			case 3:
				// The packed code is kept in the static field so that unpackField can compare the
				// reply's field 3 with it.
				ByteCodec.packBcd(MessageTable.getProcCode(recordPackageType), 0,
						processCode = new byte[3], 0, 6, 0);
				packField(3, processCode, 0);
				break;
			case 4:
				// A zero or negative amount omits the field. Otherwise the amount becomes 12
				// digits packed into 6 bytes.
				if (record.getTransAmount() > 0) {
					int minWidth = 12;
					ByteCodec.packBcd(
							AmountFormatter.toBcd(record.getTransAmount(), false), 0,
							carryover = new byte[(minWidth + 1) / 2], 0, minWidth, 0);
					packField(4, carryover, 0);
				}
				break;
			case 11:
				int minWidth = 3;
				// The trace goes out as the three bytes that NumberCodec.encodeNumber produces,
				// and the reply's field 11 is later compared with the record's trace.
				packField(11, NumberCodec.encodeNumber(record.getTrace(), minWidth), 0);
				break;
			case 12:
				// Time and date are sent only when they have exactly 6 and 4 characters, packed
				// into 3 and 2 bytes. Any other length omits the field.
				if (record.getTransTime().length() == 6) {
					carryover = new byte[3];
					ByteCodec.packBcd(record.getTransTime().getBytes(), 0, carryover,
							0, carryover.length * 2, 0);
					packField(12, carryover, 0);
				}
				break;
			case 13:
				if (record.getTransDate().length() == 4) {
					carryover = new byte[2];
					ByteCodec.packBcd(record.getTransDate().getBytes(), 0, carryover,
							0, carryover.length * 2, 0);
					packField(13, carryover, 0);
				}
				break;
			case 14:
				// Expiry is omitted for entry mode 2, the same mode that omits the PAN.
				if (entryMode != 2 && expiryDate.length() == 4) {
					carryover = new byte[2];
					ByteCodec.packBcd(expiryDate.getBytes(), 0, carryover, 0,
							carryover.length * 2, 0);
					packField(14, carryover, 0);
				}
				break;
			case 15:
				// With no settle date, the field is still sent as two zero bytes. The exception is
				// transaction type 58, where the inner break leaves the switch and omits the
				// field.
				carryover = new byte[2];
				if (!TextUtils.isEmpty(record.getSettleDate())) {
					System.arraycopy(HexUtils.hexToBytes(record.getSettleDate()), 0,
							carryover, 0, carryover.length);
				} else if (recordTransType == 58) {
					break;
				}
				packField(15, carryover, 0);
				break;
			case 22:
				carryover = new byte[2];
				// Package types 24 and 25 force entry mode 0x92 and also write it back into the
				// record, so later code that reads getPosEntryMode sees 0x92.
				if (recordPackageType != 24 && recordPackageType != 25) {
					if (recordState == 1 && recordPackageType == 40) {
						carryover[0] = record.getPosEntryMode();
					} else {
						carryover[0] = entryMode;
					}
				} else {
					record.setPosEntryMode((byte) 0x92);
					carryover[0] = (byte) 0x92;
				}
				if (recordState == 1 && recordPackageType == 40) {
					carryover[1] = record.getPinMode();
				} else {
					carryover[1] = pinMode;
				}
				packField(22, carryover, 0);
				break;
			case 23:
				// The sequence number goes out only when it is not negative and the entry mode is
				// -104, 7 or 5, or the package is 40. It is sent as two bytes, the first left at
				// zero.
				if (record.getCsn() >= 0
						&& (entryMode == -104 || entryMode == 7 || entryMode == 5 || recordPackageType == 40)) {
					carryover = new byte[2];
					carryover[1] = record.getCsn();
					packField(23, carryover, 0);
				}
				break;
			case 25:
				carryover = new byte[] { 0 };
				carryover[0] = record.getSpec().group;
				packField(25, carryover, 0);
				break;
			case 26:
				// Sent with the fixed value 18 under the same conditions as the PIN block in field
				// 52, apart from that field's eight-byte length check.
				if (record.getPinData() != null && record.getPinMode() == 16
						&& recordState != 2) {
					carryover = new byte[] { 18 };
					packField(26, carryover, 0);
				}
				break;
			case 32:
				// The code is hex text converted to bytes, and the length passed is the count of
				// hex characters; for example, "12345678" gives 4 bytes with length 8.
				if (!TextUtils.isEmpty(record.getAcquirerCode())) {
					packField(32, HexUtils.hexToBytes(record.getAcquirerCode()),
							record.getAcquirerCode().length());
				}
				break;
			// Track 2 is sent only in state 3, or in state 6 with the listed package types, and
			// never for entry mode 1.
			case 35:
				if (!TextUtils.isEmpty(track2)
						&& (recordState == 3
								|| recordState == 6 && (recordPackageType == 3 || recordPackageType == 36
										|| recordPackageType == 23 || recordPackageType == 48
										|| recordPackageType == 6 || recordPackageType == 53))
						&& entryMode != 1) {
					minWidth = track2.length();
					carryover = new byte[(minWidth + 1) / 2];
					ByteCodec.packBcd(track2.getBytes(), 0, carryover, 0, minWidth, 0);
					// Except for entry mode -106, the eight bytes ending one byte before the last
					// are replaced by the pinpad's encryption of them; a null result leaves them
					// plain. For 37 digits, the 19 packed bytes have bytes 10 to 17 replaced.
					if (entryMode != -106) {
						byte[] temp = new byte[8];
						System.arraycopy(carryover, carryover.length - 9, temp, 0, 8);
						temp = PinpadService.encryptTrackData(temp);
						if (temp != null) {
							System.arraycopy(temp, 0, carryover, carryover.length - 9, 8);
						}
					}
					packField(35, carryover, minWidth);
				}
				break;
			case 36:
				if (!TextUtils.isEmpty(track3)
						&& (recordState == 3
								|| recordState == 6 && (recordPackageType == 3 || recordPackageType == 36
										|| recordPackageType == 23 || recordPackageType == 48
										|| recordPackageType == 6 || recordPackageType == 53))
						&& entryMode != 1) {
					minWidth = track3.length();
					carryover = new byte[(minWidth + 1) / 2];
					ByteCodec.packBcd(track3.getBytes(), 0, carryover, 0, minWidth, 0);
					// Track 3 follows the same rules as track 2, but encryption also needs at
					// least 17 packed bytes, which means 33 or more digits.
					if (entryMode != -106 && carryover.length >= 17) {
						byte[] temp = new byte[8];
						System.arraycopy(carryover, carryover.length - 9, temp, 0, 8);
						temp = PinpadService.encryptTrackData(temp);
						if (temp != null) {
							System.arraycopy(temp, 0, carryover, carryover.length - 9, 8);
						}
					}
					packField(36, carryover, minWidth);
				}
				break;
			case 37:
				// The reference number is sent only when it is present and the message is not in
				// online mode.
				if (record.getRrn().length() > 0 && !online) {
					packField(37, record.getRrn().getBytes(), 0);
				}
				break;
			case 38:
				// In online mode with a nonzero high nibble in the reversal reason, packages 7 and
				// 8 send the old authorization code, first copying the current code into it when
				// it is empty. Other packages prefer the current code over the old one. The break
				// skips the rules below.
				if (online && (record.getReversalReason() & 0xF0) != 0) {
					if (recordPackageType == 7 || recordPackageType == 8) {
						if (TextUtils.isEmpty(record.getOldAuthCode())) {
							record.setOldAuthCode(record.getAuthorizationCode());
						}
						packField(38, record.getOldAuthCode().getBytes(), 0);
					} else {
						if (record.getAuthorizationCode().length() > 0) {
							packField(38, record.getAuthorizationCode().getBytes(), 0);
						} else if (record.getOldAuthCode().length() > 0) {
							packField(38, record.getOldAuthCode().getBytes(), 0);
						}
					}
					break;
				}
				// Package 9 with authorization type 2 sends no code. In all other cases the old
				// code is preferred over the current one, the reverse of the online order above.
				if (recordPackageType == 9 && record.getAuthType() == 2) {
					break;
				}
				if (record.getOldAuthCode().length() > 0) {
					packField(38, record.getOldAuthCode().getBytes(), 0);
				} else if (record.getAuthorizationCode().length() > 0) {
					packField(38, record.getAuthorizationCode().getBytes(), 0);
				}
				break;
			case 39:
				// Online mode only. The reversal reason byte becomes two hex characters, e.g. 0x06
				// gives "06", which are stored as the record's response code before being sent.
				// unpackMessage resets that code to "FF" when the reply arrives.
				if (online) {
					byte[] temp = new byte[1];
					temp[0] = record.getReversalReason();
					record.setHostResponseCode(HexUtils.toHexString(temp, false).getBytes());
					packField(39, record.getHostResponseCode(), 0);
				}
				break;
			case 41:
				// For transaction type 69 with protocol type 0, the terminal and merchant ids are
				// not sent. unpackField then stores the ids carried by the reply into config
				// strings 2 and 1.
				if (context.getTransType() == 69
						&& context.currentTrans.getProtocolType() == 0) {
					break;
				}
				bytes = context.config.getString(2).getBytes();
				if (bytes.length > 0) {
					packField(41, bytes, 0);
				}
				break;
			case 42:
				if (context.getTransType() == 69
						&& context.currentTrans.getProtocolType() == 0) {
					break;
				}
				bytes = context.config.getString(1).getBytes();
				if (bytes.length > 0) {
					packField(42, bytes, 0);
				}
				break;
			case 48:
				packField48(voidFlag);
				break;
			case 49:
				packField(49, record.getTransCurrencyCode().getBytes(), 0);
				break;
			case 52:
				// The PIN block goes out only when it is exactly eight bytes, the pin mode is 16
				// and the state is not 2.
				if (record.getPinData() != null && record.getPinData().length == 8
						&& record.getPinMode() == 16 && recordState != 2) {
					packField(52, record.getPinData(), 0);
				}
				break;
			case 53:
				// Sent when there is a PIN block, or track 2 with an entry mode other than 1, and
				// the state is 3 or the state is 6 with package 3 or 6. All eight bytes start as
				// zero.
				if ((record.getPinData() != null && record.getPinData().length == 8
						&& record.getPinMode() == 16
						|| !TextUtils.isEmpty(record.getTrack2()) && record.getPosEntryMode() != 1)
						&& (recordState == 3
								|| recordState == 6 && (recordPackageType == 3 || recordPackageType == 6))) {
					carryover = new byte[8];
					// First byte: with PIN data, a pin mode other than 32 and a package other than
					// 41, it is 0x26 when a PAN exists and the entry mode is not -106, and 0x16
					// otherwise. Without those conditions it is 6.
					carryover[0] = (byte) (null != record.getPinData()
							&& record.getPinMode() != 32
							&& record.getType() != 41
									? 0 < record.getPan().length()
											&& (byte) (record.getPosEntryMode() & 0xFF) != -106 ? 0x26 : 0x16
									: 6);
					// The second byte is 0x10 when config switch 85 is set and either the package
					// is 41 or track 2 exists with an entry mode that is neither -106 nor 1. That
					// entry-mode test mirrors the one under which field 35 encrypts track data.
					if (context.config.isSwitcherSet(85)
							&& (!TextUtils.isEmpty(record.getTrack2())
									&& (byte) (record.getPosEntryMode() & 0xFF) != -106
									&& (byte) (record.getPosEntryMode() & 0xFF) != 1
									|| record.getType() == 41)) {
						carryover[1] = 0x10;
					}
					packField(53, carryover, 0);
				}
				break;
			case 54:
				// The length passed is the byte count that AmountFormatter.toBcd returns, not a
				// fixed digit count.
				carryover = AmountFormatter.toBcd(record.getTipAmount(), false);
				packField(54, carryover, carryover.length);
				break;
			case 55:
				packField55(online);
				break;
			case 59:
				packField59();
				break;
			case 60:
				packField60();
				break;
			case 61:
				packField61(online);
				break;
			case 62:
				packField62(online);
				break;
			case 63:
				packField63();
				break;
			case 64:
				// Field 64 appends nothing here. It only marks that a MAC will follow, and void
				// messages never carry one.
				if (!voidFlag) {
					pktWithMAC = true;
				} else {
					pktWithMAC = false;
				}
				break;
			default:
				break;
			}
		}
		// The record keeps whether a MAC was expected, and buildBitmap receives that flag together
		// with context.emvDone.
		record.setMacIncluded(pktWithMAC);
		isoMessage.buildBitmap(pktWithMAC, context.emvDone);
		packedLength = isoMessage.getPosition();
		// The two-byte prefix counts every byte after itself, plus eight for a MAC that is not yet
		// in the buffer. For example, position 120 gives 126 with a MAC and 118 without one.
		System.arraycopy(
				LengthCodec.toBytes((short) (packedLength - 2
						+ (pktWithMAC ? 8 : 0))), 0, packedMessage, 0, 2);
		return packedLength;
	}

	/**
	 * Assembles field 48, chosen first by transaction type and then, for other types, by package
	 * type. Nothing is packed for combinations that are not listed.
	 */
	private static void packField48(final boolean voidFlag) {
		int ptr = 0;
		byte[] digits = new byte[4];
		byte[] third = new byte[62];
		TransactionRecord rd = context.currentTrans;
		int type = context.currentTrans.getType();
		if (context.getTransType() == 62) {
			// Sent only when voiding. The first byte of rd.responseData is a count, and the length
			// given is 2 plus 40 per counted entry; for example, a count of 3 gives 122.
			if (voidFlag) {
				packField(48, rd.responseData,
						2 + 40 * rd.responseData[0]);
			}
		} else if (context.getTransType() == 59) {
			// Builds 62 digits from the current batch totals: debit amount (12) and count (3),
			// then credit amount and count, then one unwritten position, then the same four values
			// for the second group and one more unwritten position. The digits are packed into 31
			// bytes. The reply's field 48 carries the flags that parseSettleFlags reads at the
			// unwritten positions, 30 and 61.
			BatchStats bs = context.getCurrentBatch();
			System.arraycopy(AmountFormatter.toBcd(bs.getCupDebitAmount(), false), 0,
					third, ptr, 12);
			ptr += 12;
			System.arraycopy(HexUtils.padLeft(
					Integer.toString(bs.getCupDebitCount()), 3).getBytes(), 0,
					third, ptr, 3);
			ptr += 3;
			System.arraycopy(AmountFormatter.toBcd(bs.getCupCreditAmount(), false), 0,
					third, ptr, 12);
			ptr += 12;
			System.arraycopy(HexUtils.padLeft(
					Integer.toString(bs.getCupCreditCount()), 3).getBytes(), 0,
					third, ptr, 3);
			ptr += 3;
			// Leaves position 30 unwritten. The final step of 4 after the last count likewise
			// skips position 61, which makes exactly 62 digits.
			ptr++;
			System.arraycopy(AmountFormatter.toBcd(bs.getAbrDebitAmount(), false), 0,
					third, ptr, 12);
			ptr += 12;
			System.arraycopy(HexUtils.padLeft(
					Integer.toString(bs.getAbrDebitCount()), 3).getBytes(), 0,
					third, ptr, 3);
			ptr += 3;
			System.arraycopy(AmountFormatter.toBcd(bs.getAbrCreditAmount(), false), 0,
					third, ptr, 12);
			ptr += 12;
			System.arraycopy(HexUtils.padLeft(
					Integer.toString(bs.getAbrCreditCount()), 3).getBytes(), 0,
					third, ptr, 3);
			ptr += 4;
			byte[] fourth = new byte[31];
			ByteCodec.packBcd(third, 0, fourth, 0, 62, 0);
			packField(48, fourth, 62);
		} else if (context.getTransType() == 68) {
			// Config slot 24 is padded on the left to four characters and packed into two bytes.
			System.arraycopy(HexUtils.padLeft(
					Integer.toString(context.config.getInt(24)), 4)
					.getBytes(), 0, digits, 0, 4);
			byte[] fourth = new byte[2];
			ByteCodec.packBcd(digits, 0, fourth, 0, 4, 0);
			packField(48, fourth, 4);
		} else {
			byte[] fourth;
			switch (type) {
			case 9:
			case 15:
				// A tip is sent only when it is above zero, as 12 digits in 6 bytes.
				if (rd.getTipAmount() > 0) {
					System.arraycopy(AmountFormatter.toBcd(rd.getTipAmount(),
							false), 0, third, 0, 12);
					fourth = new byte[6];
					ByteCodec.packBcd(third, 0, fourth, 0, 12, 0);
					packField(48, fourth, 12);
				}
				break;
			case 34:
				// Packages 34 and 41 send one fixed byte with digit length 2. Package 40 sends the
				// second card's entry mode followed by 0x20, with digit length 4.
				fourth = new byte[1];
				fourth[0] = 0x04;
				packField(48, fourth, 2);
				break;
			case 40:
				fourth = new byte[2];
				fourth[0] = context.currentTrans.getEntryModeIn();
				fourth[1] = 0x20;
				packField(48, fourth, 4);
				break;
			case 41:
				fourth = new byte[1];
				fourth[0] = 0x11;
				packField(48, fourth, 2);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds field 55. For transaction type 58 it writes a private list into a 300-byte buffer;
	 * each entry is a two-byte tag 0xFF nn, a one-byte length and the value, and ptr ends as the
	 * field length. Otherwise it sends stored data unchanged: reversal data in online mode, script
	 * data for type 57, or else the transaction's ICC data. With none of these, the field is
	 * omitted.
	 */
	private static void packField55(final boolean online) {
		int ptr = 0;
		byte[] data = null;
		int type = context.currentTrans.getType();
		if (context.getTransType() == 58) {
			data = new byte[300];
			byte[] header = new byte[] { (byte) 0xff, (byte) 0x00 };
			System.arraycopy(header, 0, data, ptr, header.length);
			ptr += 2;
			// The same HexUtils.displayWidth value is written as the length byte and used as the
			// number of GB2312 bytes copied.
			int len = HexUtils.displayWidth(context.config.getString(0));
			data[ptr++] = (byte) len;
			try {
				System.arraycopy(
						context.config.getString(0).getBytes("GB2312"), 0, data, ptr, len);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ptr += len;
			header = new byte[] { (byte) 0xff, (byte) 0x01 };
			System.arraycopy(header, 0, data, ptr, header.length);
			ptr += 2;
			String dBill = context.currentTrans.getUnpredictableNumber();
			// Packages 20 and 21 prefix the number with one of two fixed labels, chosen by whether
			// the bonus type is 1.
			if (type == 20 || type == 21) {
				if (context.currentTrans.getBonusType() == 1) {
					dBill = "（发卡行）" + dBill;
				} else {
					dBill = "（联盟）" + dBill;
				}
			}
			len = HexUtils.displayWidth(dBill);
			data[ptr++] = (byte) len;
			try {
				System.arraycopy(dBill.getBytes("GB2312"), 0, data, ptr, len);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ptr += len;
			header = new byte[] { (byte) 0xff, (byte) 0x02 };
			System.arraycopy(header, 0, data, ptr, header.length);
			ptr += 2;
			// Length 1. The two-character TSI is packed into one byte, and the ptr++ inside the
			// call moves past it.
			data[ptr++] = 1;
			ByteCodec.packBcd(context.currentTrans.getTsi().getBytes(), 0,
					data, ptr++, 2, 0);
			// The id number and CVN entries are each padded on the right to 11 characters and are
			// sent only when present.
			if (!TextUtils.isEmpty(context.currentTrans.getIdNumber())) {
				header = new byte[] { (byte) 0xff, (byte) 0x03 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 11;
				System.arraycopy(HexUtils.padRight(
						context.currentTrans.getIdNumber(), 11).getBytes(), 0, data,
						ptr, 11);
				ptr += 11;
			}
			if (!TextUtils.isEmpty(context.currentTrans.getCvn())) {
				header = new byte[] { (byte) 0xff, (byte) 0x04 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 11;
				System.arraycopy(HexUtils.padRight(
						context.currentTrans.getCvn(), 11).getBytes(), 0, data,
						ptr, 11);
				ptr += 11;
			}
			if (!TextUtils.isEmpty(context.currentTrans.getExpiryDate())
					&& context.currentTrans.getExpiryDate().length() == 4) {
				header = new byte[] { (byte) 0xff, (byte) 0x05 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x02;
				ByteCodec.packBcd(context.currentTrans.getExpiryDate().getBytes(), 0,
						data, ptr, 4, 0);
				ptr += 2;
			}
			header = new byte[] { (byte) 0xff, (byte) 0x06 };
			System.arraycopy(header, 0, data, ptr, header.length);
			ptr += 2;
			// Seven bytes in all: 4 digits of the MID in 2 bytes, the date in 2 bytes and the time
			// in 3 bytes.
			data[ptr++] = (byte) 0x07;
			ByteCodec.packBcd(context.currentTrans.getMid().getBytes(), 0, data, ptr,
					4, 0);
			ptr += 2;
			ByteCodec.packBcd(context.currentTrans.getTransDate().getBytes(), 0, data,
					ptr, 4, 0);
			ptr += 2;
			ByteCodec.packBcd(context.currentTrans.getTransTime().getBytes(), 0, data,
					ptr, 6, 0);
			ptr += 3;
			if (!TextUtils.isEmpty(context.currentTrans.getAuthorizationCode())) {
				header = new byte[] { (byte) 0xff, (byte) 0x07 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x06;
				System.arraycopy(context.currentTrans.getAuthorizationCode().getBytes(), 0, data, ptr,
						6);
				ptr += 6;
			}
			// The tip entry's declared length of 6 matches the 12 digits packed, and ptr advances
			// by those 6 bytes.
			if (context.currentTrans.getTipAmount() > 0) {
				header = new byte[] { (byte) 0xff, (byte) 0x08 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x06;
				byte[] byAmount = AmountFormatter.toBcd(
						context.currentTrans.getTipAmount(), false);
				ByteCodec.packBcd(byAmount, 0, data, ptr, 12, 0);
				ptr += 3 * 2;
			}
			// The first three bytes of the card organization go out only for packages 9, 10, 3,
			// 23, 19, 28, 6 and 33.
			if (!TextUtils.isEmpty(context.currentTrans.getCardOrganization())
					&& (type == 9 || type == 10 || type == 3 || type == 23 || type == 19
							|| type == 28 || type == 6 || type == 33)) {
				header = new byte[] { (byte) 0xff, (byte) 0x09 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = 3;
				System.arraycopy(context.currentTrans.getCardOrganization().getBytes(), 0,
						data, ptr, 3);
				ptr += 3;
			}
			// This entry is always present and carries three fixed characters.
			header = new byte[] { (byte) 0xff, (byte) 0x0A };
			System.arraycopy(header, 0, data, ptr, header.length);
			ptr += 2;
			data[ptr++] = 3;
			System.arraycopy("156".getBytes(), 0, data, ptr, 3);
			ptr += 3;
			if (context.currentTrans.getOriginalAmount() > 0) {
				header = new byte[] { (byte) 0xff, (byte) 0x0B };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x06;
				ByteCodec.packBcd(
						HexUtils.padLeft(Integer.toString(context.currentTrans.getOriginalAmount()), 12)
								.getBytes(), 0, data, ptr, 12, 0);
				ptr += 3 * 2;
			}
			// The application entries follow only for entry modes -104, 7 and 5, or for packages
			// 37, 39 and 40. The TVR hex text is packed two characters per byte, so 10 characters
			// give length 5.
			if (context.currentTrans.getPosEntryMode() == -104
					|| context.currentTrans.getPosEntryMode() == 7
					|| context.currentTrans.getPosEntryMode() == 5
					|| type == 37
					|| type == 39
					|| type == 40) {
				if (!TextUtils.isEmpty(context.currentTrans.getAppLabel())) {
					header = new byte[] { (byte) 0xff, (byte) 0x30 };
					System.arraycopy(header, 0, data, ptr, header.length);
					ptr += 2;
					len = context.currentTrans.getAppLabel().length();
					data[ptr++] = (byte) len;
					System.arraycopy(context.currentTrans.getAppLabel().getBytes(), 0,
							data, ptr, len);
					ptr += len;
				}
				if (!TextUtils.isEmpty(context.currentTrans.getAppName())) {
					header = new byte[] { (byte) 0xff, (byte) 0x31 };
					System.arraycopy(header, 0, data, ptr, header.length);
					ptr += 2;
					len = context.currentTrans.getAppName().length();
					data[ptr++] = (byte) len;
					System.arraycopy(context.currentTrans.getAppName().getBytes(),
							0, data, ptr, len);
					ptr += len;
				}
				if (!TextUtils.isEmpty(context.currentTrans.getTvr())) {
					header = new byte[] { (byte) 0xff, (byte) 0x22 };
					System.arraycopy(header, 0, data, ptr, header.length);
					ptr += 2;
					len = context.currentTrans.getTvr().length();
					data[ptr++] = (byte) ((len + 1) / 2);
					ByteCodec.packBcd(context.currentTrans.getTvr().getBytes(), 0, data,
							ptr, len, 0);
					ptr += (byte) (((len + 1) / 2));
				}
				// Even inside this block, the ARQC is skipped for packages 13, 18 and 21. When
				// sent, it is always 16 digits in 8 bytes.
				if (!TextUtils.isEmpty(context.currentTrans.getArqc())
						&& type != 13 && type != 18 && type != 21) {
					header = new byte[] { (byte) 0xff, (byte) 0x23 };
					System.arraycopy(header, 0, data, ptr, header.length);
					ptr += 2;
					data[ptr++] = (byte) 0x08;
					ByteCodec.packBcd(context.currentTrans.getArqc().getBytes(),
							0, data, ptr, 16, 0);
					ptr += 4 * 2;
				}
			}
			if (type == 37 || type == 39 || type == 40) {
				header = new byte[] { (byte) 0xff, (byte) 0x24 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x06;
				byte[] byAmount = AmountFormatter.toBcd(
						context.currentTrans.getEcBalance(), false);
				ByteCodec.packBcd(byAmount, 0, data, ptr, 12, 0);
				ptr += 3 * 2;
			}
			// An odd-length second PAN is padded on the left by one character to an even length;
			// for example, 19 digits become 20, and the length byte is 10.
			String panIn = context.currentTrans.getPanIn();
			if (!TextUtils.isEmpty(panIn)) {
				if (panIn.length() % 2 != 0) {
					panIn = HexUtils.padLeft(panIn,
							panIn.length() + 1);
				}
				header = new byte[] { (byte) 0xff, (byte) 0x25 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				len = panIn.length() / 2;
				data[ptr++] = (byte) len;
				ByteCodec.packBcd(panIn.getBytes(), 0, data, ptr, len * 2, 0);
				ptr += len;
			}
			// Package 35 always adds six more entries in fixed order, packing year, old reference,
			// product identity, AIP, ATC and ICC data as BCD.
			if (type == 35) {
				header = new byte[] { (byte) 0xff, (byte) 0x26 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x04;
				ByteCodec.packBcd(context.currentTrans.getCurrentYear().getBytes(), 0,
						data, ptr, 4 * 2, 0);
				ptr += 2 * 2;
				header = new byte[] { (byte) 0xff, (byte) 0x27 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x02;
				ByteCodec.packBcd(context.currentTrans.getOldRrn().getBytes(), 0,
						data, ptr, 2 * 2, 0);
				ptr += 1 * 2;
				header = new byte[] { (byte) 0xff, (byte) 0x28 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x05;
				ByteCodec.packBcd(context.currentTrans.getProductIdentity().getBytes(), 0, data,
						ptr, 5 * 2, 0);
				ptr += 5;
				header = new byte[] { (byte) 0xff, (byte) 0x29 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x02;
				ByteCodec.packBcd(context.currentTrans.getAip().getBytes(), 0,
						data, ptr, 2 * 2, 0);
				ptr += 1 * 2;
				header = new byte[] { (byte) 0xff, (byte) 0x2A };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x02;
				ByteCodec.packBcd(context.currentTrans.getAtc().getBytes(), 0, data,
						ptr, 2 * 2, 0);
				ptr += 1 * 2;
				header = new byte[] { (byte) 0xff, (byte) 0x2B };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				len = context.currentTrans.getIccData().length() / 2;
				data[ptr++] = (byte) len;
				ByteCodec.packBcd(context.currentTrans.getIccData().getBytes(), 0, data,
						ptr, len, 0);
				ptr += len;
			}
			// ARPC, script result and script ICC data are joined into one text entry and copied as
			// characters, not packed. The entry appears when any of the three is non-empty.
			if (!TextUtils.isEmpty(context.currentTrans.getArpc())
					|| !TextUtils.isEmpty(context.currentTrans.getScriptResult())
					|| !TextUtils.isEmpty(context.currentTrans.getScriptIccData())) {
				String strTemp = context.currentTrans.getArpc()
						+ context.currentTrans.getScriptResult()
						+ context.currentTrans.getScriptIccData();
				header = new byte[] { (byte) 0xff, (byte) 0x40 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				len = strTemp.length();
				data[ptr++] = (byte) len;
				System.arraycopy(strTemp.getBytes(), 0, data, ptr, len);
				ptr += len;
			}
			// Packages 17 and 18 add the installment count only when it is above zero. They always
			// add the first-term amount and the currency, then a fee: the per-term fee for fee pay
			// type 0 and the first-term fee otherwise.
			if (context.currentTrans.getType() == 17
					|| context.currentTrans.getType() == 18) {
				if (context.currentTrans.getInstallment() > 0) {
					header = new byte[] { (byte) 0xff, (byte) 0x41 };
					System.arraycopy(header, 0, data, ptr, header.length);
					ptr += 2;
					data[ptr++] = 1;
					System.arraycopy(
							NumberCodec.encodeNumber(
									context.currentTrans.getInstallment(), 1), 0, data, ptr,
							1);
					ptr++;
				}
				header = new byte[] { (byte) 0xff, (byte) 0x42 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x06;
				ByteCodec.packBcd(
						AmountFormatter.toBcd(context.currentTrans.getFirstTermAmount(), false),
						0, data, ptr, 12, 0);
				ptr += 6;
				header = new byte[] { (byte) 0xff, (byte) 0x43 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x02;
				ByteCodec.packBcd(
						HexUtils.padLeft(context.currentTrans.getTransCurrencyCode(), 4)
								.getBytes(), 0, data, ptr, 4, 0);
				ptr += 2;
				header = new byte[] { (byte) 0xff, (byte) 0x44 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x06;
				if (context.currentTrans.getFeePayType() == 0) {
					ByteCodec.packBcd(
							AmountFormatter.toBcd(context.currentTrans.getPerTermFee(),
									false), 0, data, ptr, 12, 0);
				} else {
					ByteCodec
							.packBcd(AmountFormatter.toBcd(
									context.currentTrans.getFirstTermFee(), false), 0, data,
									ptr, 12, 0);
				}
				ptr += 6;
			}
			// Package 20 adds, in this order, the goods code, the bonus, the balance under tag
			// 0xFF 0x57, and the self-pay amount.
			if (context.currentTrans.getType() == 20) {
				header = new byte[] { (byte) 0xff, (byte) 0x45 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) context.currentTrans.getGoodsCode().length();
				System.arraycopy(context.currentTrans.getGoodsCode().getBytes(), 0, data,
						ptr, context.currentTrans.getGoodsCode().length());
				ptr += context.currentTrans.getGoodsCode().length();
				header = new byte[] { (byte) 0xff, (byte) 0x46 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 5;
				System.arraycopy(
						NumberCodec.encodeNumber(
								context.currentTrans.getBonus(), 5), 0, data, ptr,
						5);
				ptr += 5;
				header = new byte[] { (byte) 0xff, (byte) 0x57 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x06;
				ByteCodec
						.packBcd(AmountFormatter.toBcd(
								context.currentTrans.getBalanceAmount(), false), 0, data,
								ptr, 12, 0);
				ptr += 6;
				header = new byte[] { (byte) 0xff, (byte) 0x48 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x06;
				ByteCodec.packBcd(AmountFormatter.toBcd(
						context.currentTrans.getSelfPayAmount(), false), 0, data, ptr, 12,
						0);
				ptr += 6;
			}
			// Long.MIN_VALUE marks an unknown balance. The balance entry is skipped in that case
			// and for packages 13, 21, 42 and 44.
			if (context.currentTrans.getBalanceAmount() != Long.MIN_VALUE
					&& type != 13 && type != 21 && type != 42 && type != 44) {
				long balance = context.currentTrans.getBalanceAmount();
				header = new byte[] { (byte) 0xff, (byte) 0x4A };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x06;
				ByteCodec.packBcd(AmountFormatter.toBcd(balance, false), 0, data, ptr,
						12, 0);
				ptr += 6;
			}
			// The mobile number is padded on the right to 11 characters before masking, and it is
			// skipped for the listed packages.
			if (!TextUtils.isEmpty(context.currentTrans.getMobileNumber())
					&& type != 25 && type != 26 && type != 29 && type != 31
					&& type != 27 && type != 30 && type != 32) {
				byte[] byTemp = new byte[11];
				byTemp = HexUtils.padRight(context.currentTrans.getMobileNumber(), 11).getBytes();
				// mask the middle characters
				for (int i = 3; i < 8; i++) {
					byTemp[i] = 0x2A;
				}
				header = new byte[] { (byte) 0xff, (byte) 0x4B };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x0B;
				System.arraycopy(byTemp, 0, data, ptr, 11);
				ptr += 11;
			}
			// For the listed packages, the old trace goes out as three bytes, or as zero when
			// there is none.
			if (type == 36 || type == 5 || type == 13 || type == 8 || type == 30
					|| type == 27 || type == 32 || type == 18 || type == 21
					|| type == 25) {
				int count = 0;
				if (context.currentTrans.getOldTrace() > 0) {
					count = context.currentTrans.getOldTrace();
				}
				header = new byte[] { (byte) 0xff, (byte) 0x60 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = 3;
				System.arraycopy(NumberCodec.encodeNumber(count, 3), 0, data, ptr, 3);
				ptr += 3;
			}
			if (context.currentTrans.getOldBatch() > 0 && type == 36) {
				header = new byte[] { (byte) 0xff, (byte) 0x61 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = 3;
				System.arraycopy(
						NumberCodec.encodeNumber(context.currentTrans.getOldBatch(),
								3), 0, data, ptr, 3);
				ptr += 3;
			}
			// For packages 3, 48, 28, 23, 36 and 19, the old reference (12 digits in 6 bytes,
			// except for package 36) and the old date (4 digits in 2 bytes) are sent when present.
			if (type == 3 || type == 48 || type == 28 || type == 23 || type == 36
					|| type == 19) {
				if (!TextUtils.isEmpty(context.currentTrans.getOldRrn())
						&& type != 36) {
					header = new byte[] { (byte) 0xff, (byte) 0x62 };
					System.arraycopy(header, 0, data, ptr, header.length);
					ptr += 2;
					data[ptr++] = 6;
					ByteCodec.packBcd(context.currentTrans.getOldRrn()
							.getBytes(), 0, data, ptr, 6 * 2, 0);
					ptr += 3 * 2;
				}
				if (!TextUtils.isEmpty(context.currentTrans.getOldTransDate())) {
					header = new byte[] { (byte) 0xff, (byte) 0x63 };
					System.arraycopy(header, 0, data, ptr, header.length);
					ptr += 2;
					data[ptr++] = 2;
					ByteCodec.packBcd(context.currentTrans.getOldTransDate().getBytes(), 0,
							data, ptr, 2 * 2, 0);
					ptr += 1 * 2;
				}
			}
			// Package 8 sends the current authorization code and packages 5 and 7 the old one, six
			// characters each.
			if (!TextUtils.isEmpty(context.currentTrans.getOldAuthCode())
					&& (type == 5 || type == 7)
					|| !TextUtils.isEmpty(context.currentTrans.getAuthorizationCode())
					&& type == 8) {
				header = new byte[] { (byte) 0xff, (byte) 0x64 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = 6;
				if (type == 8) {
					System.arraycopy(context.currentTrans.getAuthorizationCode().getBytes(), 0,
							data, ptr, 6);
				} else {
					System.arraycopy(context.currentTrans.getOldAuthCode()
							.getBytes(), 0, data, ptr, 6);
				}
				ptr += 3 * 2;
			}
			if (!TextUtils.isEmpty(context.currentTrans.getOldTid()) && type == 36) {
				header = new byte[] { (byte) 0xff, (byte) 0x65 };
				System.arraycopy(header, 0, data, ptr, header.length);
				ptr += 2;
				data[ptr++] = (byte) 0x08;
				System.arraycopy(context.currentTrans.getOldTid().getBytes(), 0,
						data, ptr, 8);
				ptr += 4 * 2;
			}
			// The closing entry carries config byte 6 and is always written, so a type 58 field 55
			// always ends with it.
			header = new byte[] { (byte) 0xff, (byte) 0x70 };
			System.arraycopy(header, 0, data, ptr, header.length);
			ptr += 2;
			data[ptr++] = 1;
			data[ptr++] = context.config.getByte(6);
		} else if (online) {
			// In online mode, the stored reversal data is used whole, with its array length as the
			// field length.
			data = context.currentTrans.getIccReversalData();
		} else if (context.getTransType() == 57) {
			data = HexUtils.hexToBytes(context.currentTrans.getScriptIccData());
		} else if (!TextUtils.isEmpty(context.currentTrans.getIccData())) {
			data = HexUtils.hexToBytes(context.currentTrans.getIccData());
			// Transaction type 67 replaces decoded bytes 3 to 10 with the eight bytes from the
			// stored TC hex text.
			if (context.getTransType() == 67) {
				System.arraycopy(HexUtils.hexToBytes(context.currentTrans.getTc()), 0,
						data, 3, 8);
			}
		}
		if (data != null) {
			// ptr is nonzero only after the type 58 branch; every other branch sends the whole
			// array.
			packField(55, data, ptr > 0 ? ptr : data.length);
		}
	}

	/**
	 * For packages 76 and 69, sends the device serial with a digit appended for merchant index 0
	 * or 1. The result is left-justified and padded with spaces to 30 characters. Any other index
	 * appends nothing.
	 */
	private static void packField59() {
		if (context.currentTrans.getType() == 76
				|| context.currentTrans.getType() == 69) {
			String strTemp = Build.SERIAL;
			if (context.merchantIndex == 0) {
				strTemp = strTemp + "0";
			} else if (context.merchantIndex == 1) {
				strTemp = strTemp + "1";
			}
			byte[] byTemp = String.format("%-30s", strTemp).getBytes();
			packField(59, byTemp, 30);
		}
	}

	/**
	 * Builds field 60 in a 9-byte array, with len counting digits and len / 2 giving the byte
	 * being written. The layout is two digits of sub code, six digits of batch number, then,
	 * except for package 44, a two-byte code and optional extra digits. Package 44 therefore sends
	 * only the first 8 digits.
	 */
	private static void packField60() {
		int tpd = 0;
		int packageType = context.currentTrans.getType();
		int transType = context.getTransType();
		int len = 0;
		int wrt = 0;
		byte[] carryover = new byte[9];

		// The first byte is 0 in state 1 and for transaction types 62 and 64 to 67, 7 for type 58,
		// and 0x36 for type 56 or an offline package 1. In all other cases it is the spec's sub
		// code.
		if (context.getState() == 1) {
			carryover[len / 2] = 0;
		} else if (transType == 58) {
			carryover[len / 2] = 7;
		} else if (transType != 62
				&& transType != 64
				&& transType != 65
				&& transType != 66
				&& transType != 67) {
			if (transType != 56
					&& (packageType != 1 || context.currentTrans
							.getOfflineFlag() != 1)) {
				carryover[len / 2] = context.currentTrans.getSpec().subCode;
			} else {
				carryover[len / 2] = 0x36;
			}
		} else {
			carryover[len / 2] = 0;
		}
		len += 2;
		// The batch number fills bytes 1 to 3 with the three bytes from NumberCodec.encodeNumber.
		System.arraycopy(NumberCodec.encodeNumber(context.currentTrans.getBatchNumber(),
				3), 0, carryover, (len / 2), 3);
		len += 6;
		if (packageType != 44) {
			wrt = 0;
			// Choice of code: state 1 gives 38166 with the extra digits, type 58 gives 32768, and
			// types 59 and 62 give 8214. Types 65 to 68 combine 0x2006 with a value picked by
			// config slot 7. All other types go by package type.
			if (context.getState() == 1) {
				wrt = 1;
				tpd = 38166;
			} else if (transType == 58) {
				tpd = 32768;
			} else if (transType != 59 && transType != 62) {
				if (transType == 65) {
					wrt = 1;
					// Config slot 7 holds the bits that parseSettleFlags sets. When both 0x10 and
					// 0x01 are present, the code is 0x2006 | 48 = 0x2036; otherwise it is 0x2006 |
					// 80 = 0x2056.
					tpd = 0x2006 | ((context.config.getInt(7) & 0x11) == 17 ? 48 : 80);
				} else if (transType != 66 && transType != 67) {
					if (transType == 68) {
						// Type 68 uses 112 or 32 by the same test and adds no extra digits; with
						// both bits set it gives 0x2076.
						tpd = 0x2006 | ((context.config.getInt(7) & 0x11) == 17 ? 112 : 32);
					} else {
						byte protocolType = context.currentTrans.getProtocolType();
						switch (packageType) {
						case 11:
							// Switch 85 changes package 11's code from 48 to 64.
							if (context.config.isSwitcherSet(85)) {
								tpd = 64;
								break;
							}
							tpd = 48;
							break;
						case 12:
							tpd = 32;
							break;
						case 44:
							wrt = 0;
							break;
						case 45:
							tpd = 16400;
							break;
						case 69:
							// Protocol types 1, 2 and 3 add 0x10 when the header flag from the
							// last reply is 48 for protocol 3, or 0 for protocols 1 and 2. For
							// example, 14080 (0x3700) becomes 0x3710. Other protocols use 13824
							// unchanged.
							tpd = protocolType == 1 ? 14080 : protocolType == 2 ? 14336
									: protocolType == 3 ? 14592 : 13824;
							if (tpd != 13824
									&& context.currentTrans.getHeaderFlag() == (protocolType == 3 ? 48 : 0)) {
								tpd |= 0x10;
							}
							break;
						case 70:
							tpd = 12304;
							break;
						case 71:
							tpd = protocolType == 1 ? 14112 : protocolType == 2 ? 14368 : 13856;
							break;
						case 72:
							tpd = 14080;
							break;
						case 73:
							tpd = 14336;
							break;
						case 74:
							tpd = 14592;
							break;
						case 76:
							tpd = 16416;
							wrt = 0;
							break;
						default:
							wrt = 1;
							// Package types without a code of their own take 5 when the card is
							// inserted and 6 otherwise, and they add the extra digits.
							tpd = context.currentTrans.isCardInserted() ? 5 : 6;
							break;
						}
					}
				} else {
					wrt = 1;
					tpd = 0x2006 | ((context.config.getInt(7) & 0x11) == 17 ? 64 : 96);
				}
			} else {
				tpd = 8214;
			}
			// The code's two bytes fill bytes 4 and 5, but len grows by only 3. The code's last
			// digit is therefore counted only when the extra digits below are added.
			carryover[len / 2] = (byte) ((tpd >> 8) & 0xFF);
			carryover[len / 2 + 1] = (byte) ((tpd) & 0xFF);
			len += 3;
			// Extra digits: len rounds up to 12, and byte 6 starts as 0x20 for an inserted card or
			// 0 otherwise. Types 64 and 65 then count one digit; the listed packages add 1 to the
			// byte and count both of its digits; other packages count one digit. For example,
			// package 1 with an inserted card gets byte 0x21 and a total of 14 digits.
			if (wrt != 0) {
				len++;
				carryover[len / 2] = 0x0;
				if (context.currentTrans.isCardInserted()) {
					carryover[len / 2] = 0x20;
				}
				if (transType == 65 || transType == 64) {
					len += 1;
				} else if (packageType == 1
						|| packageType == 13
						|| packageType == 17
						|| packageType == 18
						|| packageType == 24
						|| packageType == 25
						|| packageType == 20
						|| packageType == 21
						|| packageType == 23
						|| packageType == 22
						|| packageType == 26
						|| packageType == 27
						|| packageType == 28
						|| packageType == 3
						|| packageType == 34) {
					carryover[len / 2]++;
					len += 2;
				} else {
					len++;
				}
			}
			if (transType != 62) {
				// Packages 20 to 23 append two more bytes and three digits: 0x04 0x80 for packages
				// 20 and 21 with bonus type 1, and 0x06 0x50 otherwise. For example, 14 digits
				// become 17.
				if (packageType == 20
						|| packageType == 21
						|| packageType == 23
						|| packageType == 22) {
					if ((packageType == 20 || packageType == 21)
							&& context.currentTrans.getBonusType() == 1) {
						carryover[len / 2] = 0x04;
						carryover[len / 2 + 1] = (byte) 0x80;
					} else {
						carryover[len / 2] = 0x06;
						carryover[len / 2 + 1] = 0x50;
					}
					len += 3;
				}
			}
		}
		packField(60, carryover, len);
	}

	/**
	 * Builds field 61 in a 20-byte array, with ptr counting digits. The layout is six digits of
	 * batch, six of trace, then four digits of original date for some packages, and further
	 * authorization data for packages 9, 15 and 16. A missing value leaves its bytes zero but
	 * still counts toward the length. Package types outside both lists stop after 12 digits.
	 */
	private static void packField61(final boolean online) {
		int ptr = 0;
		byte[] third = new byte[20];
		TransactionRecord rd = context.currentTrans;
		byte status = context.getState();
		int type = context.currentTrans.getType();
		int nInfo = Integer.MIN_VALUE;

		// States 1 and 2 send the record's batch, falling back to the current batch when the
		// record's batch is not positive. Other states send the old batch when it is zero or more.
		if (status == 2 || status == 1) {
			int transIndex = context.currentTrans.getBatchNumber();
			if (transIndex <= 0) {
				transIndex = context.getCurrentBatch().getBatchNumber();
			}
			nInfo = transIndex;
		} else if (rd.getOldBatch() >= 0) {
			nInfo = rd.getOldBatch();
		}
		if (nInfo != Integer.MIN_VALUE) {
			System.arraycopy(NumberCodec.encodeNumber(nInfo, 3), 0, third, ptr / 2, 3);
		}
		ptr += 6;
		nInfo = Integer.MIN_VALUE;
		// State 2 sends the record's own trace; other states send the old trace when it is
		// positive.
		if (status == 2) {
			nInfo = rd.getTrace();
		} else if (rd.getOldTrace() > 0) {
			nInfo = rd.getOldTrace();
		}
		if (nInfo != Integer.MIN_VALUE) {
			System.arraycopy(NumberCodec.encodeNumber(nInfo, 3), 0, third, ptr / 2, 3);
		}
		ptr += 6;
		nInfo = Integer.MIN_VALUE;
		originalInfo: {
			// Transaction type 57 sends the transaction's own date instead of the original one.
			if (context.getTransType() == 57) {
				System.arraycopy(HexUtils.hexToBytes(rd.getTransDate()), 0, third, ptr / 2,
						2);
				ptr += 4;
			} else {
				switch (type) {
				case 3:
				case 5:
				case 6:
				case 7:
				case 8:
				case 19:
				case 23:
				case 28:
				case 30:
				case 31:
				case 32:
				case 33:
				case 36:
				case 48:
				case 50:
				case 51:
				case 52:
				case 53:
					break;
				case 9:
				case 15:
				case 16:
					nInfo = 1;
					break;
				// The labelled break leaves the block before the date digits are counted.
				default:
					break originalInfo;
				}
				// The original date is written unless all three of these hold: the message is
				// online, the package is one of 5, 7, 8, 30, 31, 32, 50, 51 or 52, and the
				// reversal reason is -104. The four digits are counted even when nothing is
				// written.
				if ((!online
						|| rd.getType() != 5 && rd.getType() != 7 && rd.getType() != 8
								&& rd.getType() != 30 && rd.getType() != 31 && rd.getType() != 32
								&& rd.getType() != 50 && rd.getType() != 52 && rd.getType() != 51
						|| rd.getReversalReason() != -104)
						&& rd.getOldTransDate().length() > 0) {
					System.arraycopy(HexUtils.hexToBytes(rd.getOldTransDate()), 0,
							third, ptr / 2, 2);
				}
				ptr += 4;
			}
		}
		// Packages 9, 15 and 16 add two digits of authorization type, which is zero for package
		// 15. They then add an 11-character bank code, padded with "0" to 12 hex characters but
		// counted as 11. In total that makes 16 + 2 + 11 = 29 digits.
		if (nInfo == 1) {
			if (type == 15) {
				third[ptr / 2] = 0;
			} else if (rd.getAuthType() > 0) {
				third[ptr / 2] = rd.getAuthType();
			}
			ptr += 2;
			if (rd.getAuthBankCode().length() == 11) {
				System.arraycopy(HexUtils.hexToBytes(rd.getAuthBankCode() + "0"), 0,
						third, ptr / 2, 6);
				ptr += 11;
			}
		}
		packField(61, third, ptr);
	}

	/**
	 * Builds field 62 as raw bytes and packs it with its own byte count. When no case produces
	 * bytes, the field is omitted. Transaction types 58, 65, 66 and 67 are handled first; all
	 * other types go by package type.
	 */
	private static void packField62(final boolean online) {
		TransactionRecord rd = context.currentTrans;
		byte bProtocolType = context.currentTrans.getProtocolType();
		byte[] byTemp = null;
		if (context.getTransType() == 58) {
			// The image is encoded through JbigInterface before sending, and the result is logged
			// as hex.
			byTemp = (context.currentTrans.getImageBytes());
			byTemp = JbigInterface.encodeBitmap(byTemp);
			Log.v("ISOPackager", HexUtils.bytesToHex(byTemp));
		} else if (context.getTransType() == 65) {
			// 21 characters: three fixed characters; a 0 or 1 depending on whether the card
			// organization equals the fixed literal; two zeros; 12 amount digits at positions 6 to
			// 17; and a 3-character currency code, "000" when none is set.
			byTemp = new byte[21];
			byTemp[0] = '6';
			byTemp[1] = '1';
			byTemp[2] = '0';
			if (rd.getCardOrganization().equals("CUP")) {
				byTemp[3] = '0';
			} else {
				byTemp[3] = '1';
			}
			byTemp[4] = '0';
			byTemp[5] = '0';
			System.arraycopy(AmountFormatter.toBcd(context.currentTrans.getTransAmount(),
					false), 0, byTemp, 6, 12);
			if (TextUtils.isEmpty(context.currentTrans.getTransCurrencyCode())) {
				System.arraycopy("000".getBytes(), 0, byTemp, 18, 3);
			} else {
				System.arraycopy(context.currentTrans.getTransCurrencyCode().getBytes(), 0,
						byTemp, 18, 3);
			}
		} else if (context.getTransType() == 66
				|| context.getTransType() == 67) {
			// The type 65 layout extended to 23 characters. The fifth and sixth characters and the
			// two trailing characters differ between types 66 and 67.
			byTemp = new byte[23];
			byTemp[0] = '7';
			byTemp[1] = '1';
			byTemp[2] = '0';
			if (rd.getCardOrganization().equals("CUP")) {
				byTemp[3] = '0';
			} else {
				byTemp[3] = '1';
			}
			if (context.getTransType() == 66) {
				byTemp[4] = '1';
				byTemp[5] = '1';
			} else {
				byTemp[4] = '0';
				byTemp[5] = '5';
			}
			System.arraycopy(AmountFormatter.toBcd(context.currentTrans.getTransAmount(),
					false), 0, byTemp, 6, 12);
			if (TextUtils.isEmpty(context.currentTrans.getTransCurrencyCode())) {
				System.arraycopy("000".getBytes(), 0, byTemp, 18, 3);
			} else {
				System.arraycopy(context.currentTrans.getTransCurrencyCode().getBytes(), 0,
						byTemp, 18, 3);
			}
			if (context.getTransType() == 66) {
				byTemp[21] = '1';
				byTemp[22] = '0';
			} else {
				byTemp[21] = '2';
				byTemp[22] = '2';
			}
		} else {
			String hint = "";
			switch (rd.getType()) {
			case 11:
				hint = Build.SERIAL;
				// The fixed prefix is followed by the device serial, or by a fixed placeholder
				// when the serial is empty.
				String prefix = "Sequence No203241";
				if (!TextUtils.isEmpty(hint)) {
					byTemp = (prefix + hint).getBytes();
				} else {
					byTemp = (prefix + "WP00000000000000").getBytes();
				}
				break;
			case 17:
				if (!online) {
					byTemp = new byte[62];
					// The first byte set here is overwritten by the installment count, padded to
					// two characters and copied next.
					byTemp[0] = NumberCodec.encodeNumber(
							context.currentTrans.getInstallment(), 1)[0];
					System.arraycopy(HexUtils.padLeft(
							Integer.toString(context.currentTrans.getInstallment()), 2)
							.getBytes(), 0, byTemp, 0, 2);
					// The goods code is right-padded to 30 at positions 2 to 31, followed by "1",
					// the fee pay type digit and 28 spaces, 62 characters in all.
					System.arraycopy(HexUtils.padRight(context.currentTrans.getGoodsCode(),
							30).getBytes(), 0, byTemp, 2, 30);
					byTemp[32] = '1';
					byTemp[33] = (byte) (context.currentTrans.getFeePayType() + '0');
					System.arraycopy(
							"                            ".getBytes(), 0, byTemp,
							34, 28);
				}
				break;
			case 20:
				if (!online) {
					byTemp = HexUtils.padRight(context.currentTrans.getGoodsCode(), 30)
							.getBytes();
				}
				break;
			case 24:
				if (!online) {
					// "90", then the mobile number padded to 11, then the reservation number, with
					// the whole padded to 22 characters.
					byTemp = HexUtils
							.padRight(
									"90"
											+ HexUtils.padRight(context.currentTrans
													.getMobileNumber(), 11)
											+ context.currentTrans.getRsvNumber(),
									22).getBytes();
				}
				break;
			case 26:
			case 29:
			case 31:
			case 34:
				if (!online) {
					// Outside online mode, packages 26, 29, 31 and 34 send "92" followed by a
					// tagged entry for each item present. The mobile and name tags carry a length
					// padded to three characters; the name's length comes from
					// HexUtils.displayWidth. The text is encoded as GB2312, and if encoding fails,
					// nothing is sent.
					if (!TextUtils.isEmpty(rd.getCvn())
							|| !TextUtils.isEmpty(rd.getIdNumber())
							|| !TextUtils.isEmpty(rd.getMobileNumber())
							|| !TextUtils.isEmpty(rd.getCardHolderName())) {
						String strTemp = "92";
						if (!TextUtils.isEmpty(rd.getCvn())) {
							strTemp = strTemp + "CV003" + rd.getCvn();
						}
						if (!TextUtils.isEmpty(rd.getIdNumber())) {
							strTemp = strTemp + "SF006" + rd.getIdNumber();
						}
						if (!TextUtils.isEmpty(rd.getMobileNumber())) {
							strTemp = strTemp
									+ "TX"
									+ HexUtils
									.padLeft(
											Integer.toString(rd.getMobileNumber()
													.length()), 3)
													+ rd.getMobileNumber();
						}
						if (!TextUtils.isEmpty(rd.getCardHolderName())) {
							strTemp = strTemp
									+ "NM"
									+ HexUtils
									.padLeft(
											Integer.toString(HexUtils.displayWidth(rd
													.getCardHolderName())), 3)
													+ rd.getCardHolderName();
						}
						try {
							byTemp = strTemp.getBytes("GB2312");
						} catch (UnsupportedEncodingException e) {
						}
					}
				}
				break;
			case 36:
				byTemp = rd.getOldTid().getBytes();
				break;
			case 40:
			case 44:
				byTemp = context.currentTrans.getPanIn().getBytes();
				break;
			case 41:
				if (context.currentTrans.getIdType() > 0) {
					// Package 41 with an id type sends "0", then the type, then the id number; for
					// example, type 1 gives "01" followed by the number.
					byTemp = ("0" + context.currentTrans.getIdType()
							+ context.currentTrans.getIdNumber()).getBytes();
				}
				break;
			case 69: {
				// Package 69 sends one piece of the payload stored by parseField62 per request,
				// with the packet index recording progress. Protocol 1 sends 12 bytes and moves on
				// by 23, matching the 23-byte records parseField62 counts. Protocol 2 sends one
				// record: three header bytes plus the length in its third byte, capped to what
				// remains. Once the index reaches the payload length nothing more is sent, except
				// that protocol 3 with header flag 50 sends the padded packet length.
				int dataLen = rd.getPacketIndex();
				byte[] payLoad = rd.getPayload();

				boolean bContinue = (dataLen < rd.getPayloadLength());
				if (bProtocolType == 1 && bContinue) {
					byTemp = new byte[12];
					System.arraycopy(payLoad, dataLen, byTemp, 0, 12);
					rd.setPacketIndex(dataLen + 23);
					break;
				}
				if (bProtocolType == 2 && bContinue && dataLen + 2 < payLoad.length) {
					byTemp = new byte[Math.min(3 + (payLoad[dataLen + 2] & 0xFF),
							payLoad.length - dataLen)];
					System.arraycopy(payLoad, dataLen, byTemp, 0, byTemp.length);
					rd.setPacketIndex(dataLen + byTemp.length);
					break;
				}
				if (bProtocolType == 3 && rd.getHeaderFlag() == 50) {
					byTemp = HexUtils.padLeft(
							Integer.toString(rd.getPacketLength()), 3).getBytes();
				}
				break;
			}
			case 71:
				// Protocols other than 1 and 2 send a 127-character parameter string: a fixed
				// opening, then two-digit tags each followed by a value from configuration.
				// Single-digit values are written as one character and two-digit values as two;
				// for example, config slot 13 holding 45 gives "45". The slots used match those
				// that parseField62 fills for tags 12, 13, 18, 19, 20, 21, 23 and 25.
				if (bProtocolType != 1 && bProtocolType != 2) {
					byTemp = new byte[127];
					System.arraycopy("011021031041051116012".getBytes(), 0, byTemp,
							0, 21);
					byTemp[21] = (byte) ((byte) (context.config.getInt(13) / 10) + '0');
					byTemp[22] = (byte) ((byte) (context.config.getInt(13) % 10) + '0');
					System.arraycopy("13".getBytes(), 0, byTemp, 23, 2);
					byTemp[25] = (byte) (context.config.getInt(12) + '0');
					System.arraycopy("14".getBytes(), 0, byTemp, 26, 2);
					System.arraycopy("              ".getBytes(), 0, byTemp, 28, 14);
					System.arraycopy("15".getBytes(), 0, byTemp, 42, 2);
					System.arraycopy("              ".getBytes(), 0, byTemp, 44, 14);
					System.arraycopy("16".getBytes(), 0, byTemp, 58, 2);
					System.arraycopy("              ".getBytes(), 0, byTemp, 60, 14);
					System.arraycopy("17".getBytes(), 0, byTemp, 74, 2);
					System.arraycopy("              ".getBytes(), 0, byTemp, 76, 14);
					System.arraycopy("18".getBytes(), 0, byTemp, 90, 2);
					byTemp[92] = (byte) ((context.config.isSwitcherSet(95) ? 1 : 0) + '0');
					System.arraycopy("19".getBytes(), 0, byTemp, 93, 2);
					byTemp[95] = (byte) ((byte) (context.config.getInt(21) / 10) + '0');
					byTemp[96] = (byte) ((byte) (context.config.getInt(21) % 10) + '0');
					System.arraycopy("20".getBytes(), 0, byTemp, 97, 2);
					byTemp[99] = (byte) ((context.config.isSwitcherSet(22) ? 1 : 0) + '0');
					System.arraycopy("21".getBytes(), 0, byTemp, 100, 2);
					byTemp[102] = (byte) ((context.config.isSwitcherSet(42) ? 1 : 0) + '0');
					System.arraycopy("23".getBytes(), 0, byTemp, 103, 2);
					byTemp[105] = (byte) (context.config.getInt(11) + '0');
					System.arraycopy("25".getBytes(), 0, byTemp, 106, 2);
					byTemp[108] = (byte) (context.config.getInt(14) + '0');
					System.arraycopy("27".getBytes(), 0, byTemp, 109, 2);
					byTemp[111] = (byte) ((byte) (context.config.getInt(17) / 10) + '0');
					byTemp[112] = (byte) ((byte) (context.config.getInt(17) % 10) + '0');
					System.arraycopy("51".getBytes(), 0, byTemp, 113, 2);
					System.arraycopy("0011".getBytes(), 0, byTemp, 115, 4);
					System.arraycopy("00111".getBytes(), 0, byTemp, 119, 5);
					System.arraycopy("098".getBytes(), 0, byTemp, 124, 3);
					break;
				}
				// Protocols 1 and 2 send "1" followed by the packet length padded to two
				// characters.
				byTemp = new byte[3];
				byTemp[0] = '1';
				System.arraycopy(
						HexUtils.padLeft(Integer.toString(rd.getPacketLength()), 2)
						.getBytes(), 0, byTemp, 1, 2);
				break;
			default:
				break;
			}
		}
		if (byTemp != null) {
			packField(62, byTemp, byTemp.length);
		}
	}

	/**
	 * Field 63: packages 9, 10, 15 and 16 send the card organization, packages 11 and 59 send
	 * three fixed characters, and all others send "000". An empty organization omits the field.
	 */
	private static void packField63() {
		byte[] byTemp = null;
		switch (context.currentTrans.getType()) {
		case 9:
		case 10:
		case 15:
		case 16:
			byTemp = context.currentTrans.getCardOrganization().getBytes();
			break;
		case 11:
		case 59:
			byTemp = new byte[] { '0', '1', ' ' };
			break;
		default:
			byTemp = "000".getBytes();
			break;
		}
		if (byTemp != null && byTemp.length > 0) {
			packField(63, byTemp, byTemp.length);
		}
	}

	/**
	 * Parses a reply of len bytes. Every call starts with response code "FF" and no MAC, so a
	 * reply without field 39 leaves "FF". The first 16 bytes are a header, of which only the low
	 * four bits of byte 7 are used; they are saved to config slot 4 when that slot is still zero.
	 * The rest is copied into the shared message, and its MTI is checked against the request.
	 */
	public static int unpackMessage(final byte[] data, int len) {
		int ptr = 0;
		int err = 0;
		panMismatch = false;
		traceMismatch = false;
		TransactionRecord rd = context.currentTrans;
		rd.setHostResponseCode(new byte[] { 'F', 'F' });
		rd.setMacIncluded(false);
		ptr += 5;
		byte ctx = (byte) (data[7] & 0x0F);
		if (ctx != 0 && context.config.getInt(4) == 0) {
			context.config.setInt(4, ctx);
		}
		ptr += 11;
		Log.i("ISOPackager", "Src: " + (len - ptr) + " bytes");
		isoMessage.setPosition((short) 0);
		isoMessage.append(data, ptr, len - ptr);
		// When data is the shared buffer itself, the copy has moved the body to its start, so
		// reading continues from offset 0.
		if (data == isoMessage.getBuffer()) {
			ptr = 0;
		}
		if (data[ptr] == mti[0]
				&& data[ptr + 1] == mti[1] + 16) {
			ptr += 2;
			// Only the primary eight-byte bitmap is read. Field reads in the shared message start
			// at position 10, after the MTI and the bitmap.
			byte[] bands = new byte[] { data[ptr++], data[ptr++], data[ptr++],
					data[ptr++], data[ptr++], data[ptr++], data[ptr++],
					data[ptr++] };
			isoMessage.setPosition((short) 10);
			// Bits run from the high bit of byte 0, with field = i * 8 + j + 1. For example, bit
			// 0x20 of byte 0 is field 3, and bit 0x80 of byte 4 is field 33. The first bit is
			// skipped, so field 1 is never parsed. Fields are handled in ascending order, so
			// fields 2 and 11 are checked before field 39 acts on their flags.
			for (int i = 0; i < 8; i++) {
				byte valTest = (byte) 0x80;
				for (int j = 0; j < 8; j++, valTest = (byte) ((valTest & 0xFF) >>> 1)) {
					if (i == 0 && j == 0) {
						continue;
					}
					if ((bands[i] & valTest) != 0) {
						int field = i * 8 + j + 1;
						try {
							// A nonzero result stops parsing at once and is returned.
							err = unpackField(field);
							if (err != 0) {
								Log.e("ISOPackager", "saveData[" + field + "] fail");
								return err;
							}
						} catch (Exception e) {
							Log.d("ISOPackager", "saveData[" + field
									+ "]Exception");
							e.printStackTrace();
							// the fields after it would be read from the wrong place
							return EnumTransErrCode.Unpack8583Error.getCode();
						}
					}
				}
			}
			// After all fields are read, a reply amount smaller than the requested one (see field
			// 4) is an error unless partial amounts are allowed.
			if (context.currentTrans.getUnpaidAmount() > 0 && !context.isPartialAmountAllowed()) {
				Log.d("ISOPackager", "Amount is not same");
				err = EnumTransErrCode.UnpackAmountError.getCode();
			}
			return err;
		}
		Log.e("ISOPackager", "MessageType Error");
		return EnumTransErrCode.UnpackMsgtypeError.getCode();
	}

	/**
	 * Appends one field to the shared message, sets its bitmap flag at index field minus 2, and
	 * returns 0; a field outside 0 to 65 returns -1. The spec type decides the layout. Fixed types
	 * ignore length. Types 5 and 6 prefix a BCD digit count and copy half as many bytes, rounded
	 * up. Types 13, 10 and 14 prefix a byte count in one or two bytes. Other types set the flag
	 * but append nothing.
	 */
	public static int packField(final int field, final byte[] value,
			final int length) {
		if (field < 0 || field > 65)
			return -1;
		byte value1[] = new byte[1];
		byte value2[] = new byte[2];
		FieldBase[] values = null;
		// Specs set on the message take priority over the FieldSpecs defaults.
		if (isoMessage.fieldSpecs != null) {
			values = isoMessage.fieldSpecs;
		} else {
			values = FieldSpecs.fieldSpecs;
		}
		if (field >= 2) {
			isoMessage.bitmap[field - 2] = 1;
		}

		int cnt = length;
		switch (values[field].type) {
		case 0:
			// Type 0 divides the spec length by 8, so 64 gives 8 bytes. Type 4 halves it rounding
			// up, so 6 gives 3 bytes.
			cnt = values[field].length / 8;
			break;
		case 4:
			cnt = (values[field].length + 1) / 2;
			break;
		case 5:
			// One-byte BCD length: 19 becomes 9 + 1 * 16 = 0x19, followed by 10 bytes.
			value1[0] = (byte) (length % 10 + length / 10 * 16);
			isoMessage.append(value1, 0, 1);
			cnt = (length + 1) / 2;
			break;
		case 6:
			// Two-byte length: the hundreds as a plain byte, then the last two digits as BCD, so
			// 104 gives 0x01 0x04. Type 6 then copies (104 + 1) / 2 = 52 bytes.
			value2[0] = (byte) (length / 100);
			value2[1] = (byte) (length % 100 / 10 * 16 + length % 100 % 10);
			isoMessage.append(value2, 0, 2);
			cnt = (length + 1) / 2;
			break;
		case 8:
		case 12:
			cnt = values[field].length;
			break;
		case 10:
		case 14:
			value2[0] = (byte) (length / 100);
			value2[1] = (byte) (length % 100 / 10 * 16 + length % 100 % 10);
			isoMessage.append(value2, 0, 2);
			break;
		case 13:
			value1[0] = (byte) (length % 10 + length / 10 * 16);
			isoMessage.append(value1, 0, 1);
			break;
		default:
			cnt = 0;
			break;
		}
		if (cnt != 0) {
			Log.d("ISOPackager", "field " + field + ": " + cnt + " bytes");
			isoMessage.append(value, 0, cnt);
		}
		return 0;
	}

	/**
	 * Reads one field from the shared message's current position, working out the count the same
	 * way packField writes it, then checks or stores the value. Returns 0, or an error code that
	 * makes unpackMessage stop. A count of 0 reads no value and returns at once.
	 */
	private static int unpackField(final int field) {
		int intVal = 0;
		byte value1[] = new byte[1];
		byte value2[] = new byte[2];
		byte[] fieldValue = null;
		FieldBase[] values = null;
		if (isoMessage.fieldSpecs != null) {
			values = isoMessage.fieldSpecs;
		} else {
			values = FieldSpecs.fieldSpecs;
		}
		int cnt = 0;
		switch (values[field].type) {
		case 0:
			cnt = values[field].length / 8;
			break;
		case 4:
			cnt = (values[field].length + 1) / 2;
			break;
		case 5:
			isoMessage.read(value1, 0, 1);
			// A one-byte BCD digit count: 0x19 gives 19 digits and (19 + 1) / 2 = 10 bytes.
			cnt = (((value1[0] >> 4) & 0x0F) * 10 + (value1[0] & 0x0F) + 1) / 2;
			break;
		case 6:
			isoMessage.read(value2, 0, 2);
			// Two-byte digit count, in which only the low four bits of the first byte count as
			// hundreds: 0x01 0x04 gives 104 digits and 52 bytes.
			cnt = ((value2[0] & 0x0F) * 100 + ((value2[1] >> 4) & 0x0F) * 10 + (value2[1] & 0x0F) + 1) / 2;
			break;
		case 8:
		case 12:
			cnt = values[field].length;
			break;
		case 10:
		case 14:
			isoMessage.read(value2, 0, 2);
			// Types 10 and 14 read the same prefix, but as a byte count.
			cnt = (value2[0] & 0x0F) * 100 + ((value2[1] >> 4) & 0x0F) * 10 + (value2[1] & 0x0F);
			break;
		case 13:
			isoMessage.read(value1, 0, 1);
			cnt = ((value1[0] >> 4) & 0x0F) * 10 + (value1[0] & 0x0F);
			break;
		default:
			cnt = 0;
			break;
		}
		if (cnt == 0) {
			return intVal;
		}
		TransactionRecord rd = context.currentTrans;
		int pkgType = context.currentTrans.getType();
		fieldValue = new byte[cnt];
		isoMessage.read(fieldValue, 0, fieldValue.length);
		Log.d("ISOPackager", "field " + field + ": " + cnt + " bytes");
		switch (field) {
		case 2:
			byte[] thirdParam = new byte[fieldValue.length * 2];
			// The PAN check is skipped in state 2. For package 24, the reply's PAN replaces the
			// stored one, cut to the digit count from the one-byte prefix. Otherwise the leading
			// digits are compared with the request PAN, or with the second PAN for package 41, and
			// a mismatch only sets panMismatch.
			ByteCodec.unpackBcd(fieldValue, 0, thirdParam, 0, 20, 0);
			if (context.getState() != 2) {
				if (pkgType == 24) {
					int lenVal = (value1[0] >> 4) & 0x0F;
					lenVal = lenVal * 10 + (value1[0] & 0x0F);
					context.currentTrans.setPan(HexUtils.bytesToString(
							thirdParam).substring(0, lenVal));
				} else {
					int nPreSize = rd.getPan().length();
					String strPreMsg = rd.getPan();
					if (pkgType == 41
							&& !TextUtils.isEmpty(context.currentTrans
									.getPanIn())) {
						strPreMsg = context.currentTrans.getPanIn();
						nPreSize = strPreMsg.length();
					}
					if (ByteCodec.compareRange(thirdParam, 0,
							nPreSize, strPreMsg.getBytes(), 0, nPreSize) != 0) {
						Log.e("ISOPackager", "Card number is not same");
						panMismatch = true;
					}
				}
			}
			break;
		case 3:
			// A different processing code ends parsing with an error at once.
			if (ByteCodec.compareRange(processCode, 0,
					processCode.length, fieldValue, 0, fieldValue.length) != 0) {
				Log.e("ISOPackager", "Processcode is not same");
				return EnumTransErrCode.UnpackProcessCodeError.getCode();
			}
			break;
		case 4:
			// The reply amount replaces the requested amount, and the shortfall is stored as
			// unpaid. For example, 10000 requested and 6000 returned leaves 4000 unpaid.
			int iTmp = AmountFormatter.bcdToInt(fieldValue);
			context.currentTrans.setUnpaidAmount(context.currentTrans
					.getTransAmount()
					- iTmp);
			context.currentTrans.setTransAmount(iTmp);
			break;
		case 11:
			// A different trace only sets traceMismatch; it becomes an error when field 39 is
			// read.
			if (AmountFormatter.bcdToInt(fieldValue) != rd.getTrace()) {
				Log.e("ISOPackager", "Stan is not same");
				traceMismatch = true;
			}
			break;
		case 12:
			rd.setTransTime(HexUtils
					.toHexString(fieldValue, false));
			break;
		case 13:
			rd.setTransDate(HexUtils
					.toHexString(fieldValue, false));
			break;
		case 14:
			rd.setExpiryDate(HexUtils.toHexString(fieldValue, false));
			break;
		case 15:
			context.currentTrans.setSettleDate(HexUtils
					.toHexString(fieldValue, false));
			break;
		case 32:
			rd.setAcquirerCode(HexUtils.toHexString(fieldValue, false));
			break;
		case 37:
			rd.setRrn(HexUtils.bytesToString(fieldValue));
			break;
		case 38:
			// An existing authorization code is moved to the old code before the reply's code
			// replaces it.
			if (rd.getAuthorizationCode().length() > 0) {
				rd.setOldAuthCode(rd.getAuthorizationCode());
				rd.setAuthorizationCode(HexUtils.bytesToString(fieldValue));
			} else {
				rd.setAuthorizationCode(HexUtils.bytesToString(fieldValue));
			}
			break;
		case 39:
			rd.setHostResponseCode(fieldValue);
			Log.d("ISOPackager",
					"TheTrans_Resp:" + new String(rd.getHostResponseCode()));
			Log.d("ISOPackager",
					"F39_Resp:"
							+ new String(context.currentTrans.getHostResponseCode()));
			// Mismatches noted in fields 2 and 11 become errors only while context.isVoidPending()
			// is true, and only when the reply carries field 39.
			if (context.isVoidPending()) {
				if (panMismatch) {
					return EnumTransErrCode.UnpackPanError.getCode();
				}
				if (traceMismatch) {
					return EnumTransErrCode.UnpackTraceError.getCode();
				}
			}
			break;
		case 41:
			// Same condition as in packing: for type 69 with protocol 0, the reply's id is saved
			// into configuration. Otherwise it must match the configured value or parsing fails.
			if (context.getTransType() == 69
					&& context.currentTrans.getProtocolType() == 0) {
				Log.i("ISOPackager", "tid:" + new String(fieldValue));
				context.config.setString(2, new String(fieldValue));
				break;
			}
			byte[] secondParam3 = context.config
					.getString(2).getBytes();
			if (ByteCodec.compareRange(secondParam3, 0,
					secondParam3.length, fieldValue, 0, fieldValue.length) != 0) {
				Log.e("ISOPackager", "TID is not same");
				return EnumTransErrCode.UnpackTidError.getCode();
			}
			break;
		case 42:
			if (context.getTransType() == 69
					&& context.currentTrans.getProtocolType() == 0) {
				Log.i("ISOPackager", "mid:" + new String(fieldValue));
				context.config.setString(1, new String(fieldValue));
				break;
			}
			byte[] secondParam2 = context.config
					.getString(1).getBytes();
			if (ByteCodec.compareRange(secondParam2, 0,
					secondParam2.length, fieldValue, 0, fieldValue.length) != 0) {
				Log.e("ISOPackager", "MID is not same");
				return EnumTransErrCode.UnpackMidError.getCode();
			}
			break;
		case 43:
			if (context.getTransType() == 69) {
				try {
					context.config.setString(0, new String(
							fieldValue, "gbk"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			break;
		case 44:
			// Two 11-byte ids, each trimmed with HexUtils.trimChars before storing.
			byte[] field44tmp1 = new byte[11];
			byte[] field44tmp2 = new byte[11];
			System.arraycopy(fieldValue, 0, field44tmp1, 0, 11);
			System.arraycopy(fieldValue, 11, field44tmp2, 0, 11);
			rd.setIssuerId(HexUtils.trimChars(HexUtils
					.bytesToString(field44tmp1), 0));
			rd.setAcquirerId(HexUtils.trimChars(HexUtils
					.bytesToString(field44tmp2), 0));
			break;
		case 48:
			if (!parseSettleFlags(fieldValue)) {
				return EnumTransErrCode.UnpackSettleFlagError.getCode();
			}
			break;
		case 54:
			// Bytes 8 to 19 hold the amount digits. For packages 0, 1 and 54, a byte 7 equal to
			// 0x44 makes the balance negative. Packages 20 and 22 always take it as positive, and
			// other packages ignore it.
			byte[] secondParam = new byte[12];
			System.arraycopy(fieldValue, 8, secondParam, 0, secondParam.length);
			long result = Long.parseLong(HexUtils.bytesToString(secondParam));
			if (pkgType == 0
					|| pkgType == 1
					|| pkgType == 54) {
				rd.setBalanceAmount(fieldValue[7] == 0x44 ? -result : result);
			} else if (pkgType == 20
					|| pkgType == 22) {
				rd.setBalanceAmount(result);
			}
			break;
		case 55:
			rd.setResponseIccData(fieldValue, 0, fieldValue.length);
			break;
		case 57:
			try {
				// The field is decoded as GBK. The first non-empty contents of the Id, Cd and Nm
				// elements go to setTid, setMid and setMerchantName; missing elements leave those
				// values unchanged.
				String bankInfo = new String(fieldValue, "gbk");
				Pattern pattern = Pattern.compile("<Id>(.*?)</Id>");
				Matcher matcher = pattern.matcher(bankInfo);
				if (matcher.find() && !TextUtils.isEmpty(matcher.group(1))) {
					context.currentTrans.setTid(matcher.group(1));
				}
				pattern = Pattern.compile("<Cd>(.*?)</Cd>");
				matcher = pattern.matcher(bankInfo);
				if (matcher.find() && !TextUtils.isEmpty(matcher.group(1))) {
					context.currentTrans.setMid(matcher.group(1));
				}
				pattern = Pattern.compile("<Nm>(.*?)</Nm>");
				matcher = pattern.matcher(bankInfo);
				if (matcher.find() && !TextUtils.isEmpty(matcher.group(1))) {
					context.currentTrans.setMerchantName(matcher.group(1));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case 59:
			saveTmk(fieldValue);
			break;
		case 60:
			// Fields 60, 62 and 63 are parsed only while context.isVoidPending() is true.
			if (context.isVoidPending()) {
				saveBatchNo(fieldValue);
			}
			break;
		case 62:
			if (context.isVoidPending()) {
				parseField62(fieldValue);
			}
			break;
		case 63:
			if (context.isVoidPending()) {
				parseField63(fieldValue);
			}
			break;
		case 64:
			// The reply's MAC is stored, and the record is marked as carrying one.
			rd.setMacIncluded(true);
			rd.setResponseMac(fieldValue);
			break;
		default:
			break;
		}
		return intVal;
	}

	/**
	 * Only package 59 replies are checked. The field is unpacked to digits, and positions 30 and
	 * 61, the ones packField48 leaves unwritten, hold one flag character each. At position 30, '1'
	 * sets response code "00" and bit 0x10, '2' or '3' sets "UP" and bit 0x20 or 0x40, and
	 * anything else fails. At position 61, '1' adds bit 1 and leaves the code; '2' or '3' sets
	 * "UP" with 2 or 4; anything else sets "UE" with 8. For example, '1' and '3' give "UP" and
	 * 0x14.
	 */
	private static boolean parseSettleFlags(final byte[] secondParam) {
		TransactionRecord rd = context.currentTrans;
		if (59 != rd.getType()) {
			return true;
		}

		// The field needs at least 31 bytes so that digit 61 exists.
		byte[] field48 = new byte[secondParam.length * 2];
		ByteCodec.unpackBcd(secondParam, 0, field48, 0, field48.length, 0);
		int intResult = 0;
		String plain;

		if (field48[30] == 0x31) {
			plain = "00";
			intResult |= 0x10;
		} else if (field48[30] == 0x32 || field48[30] == 0x33) {
			plain = "UP";
			intResult |= field48[30] == 0x32 ? 32 : 64;
		} else {
			plain = "UE";
			intResult |= 0x80;
			return false;
		}
		rd.setHostResponseCode(plain.getBytes());

		String action;
		if (field48[61] == 0x31) {
			action = null;
			intResult |= 1;
		} else if (field48[61] != 0x32 && field48[61] != 0x33) {
			action = "UE";
			intResult |= 8;
		} else {
			action = "UP";
			intResult |= field48[61] == 0x32 ? 2 : 4;
		}
		if (action != null) {
			rd.setHostResponseCode(action.getBytes());
		}
		// The bits go to config slot 7, where packField60 tests 0x11 when building later requests.
		context.config.setInt(7, intResult);
		return true;
	}

	/**
	 * For package 76, the bytes from offset 30 onward are kept as hex text in
	 * context.encryptedMasterKey. A field shorter than 30 bytes makes Arrays.copyOfRange throw;
	 * the exception is caught and logged.
	 */
	private static void saveTmk(final byte[] secondParam) {
		try {
			if (context.currentTrans.getType() == 76) {
				byte[] TmkEnc = Arrays.copyOfRange(secondParam, 30,
						secondParam.length);
				context.encryptedMasterKey = HexUtils.toHexString(TmkEnc, false);
			}
		} catch (Exception e) {
			Log.e("ISOPackager", "save tmkEnc error!");
			e.printStackTrace();
		}
	}

	/**
	 * For package 11, bytes 1 to 3 of field 60 become the batch number.
	 */
	private static void saveBatchNo(final byte[] secondParam) {
		if (11 == context.currentTrans.getType()) {
			byte[] byTemp = new byte[3];
			System.arraycopy(secondParam, 1, byTemp, 0, 3);
			context.currentTrans.setBatchNumber(AmountFormatter.bcdToInt(byTemp));
		}
	}

	/**
	 * Reads field 62 by package type, copying fixed offsets into the transaction or context.
	 * Package 69 dispatches on protocol type to the download stores or walks a parameter list.
	 * Package 71 collects payload that later package 69 requests send piece by piece.
	 */
	private static void parseField62(final byte[] secondParam) {
		byte protocol_type = context.currentTrans.getProtocolType();
		switch (context.currentTrans.getType()) {
		case 11:
			// Package 11 reads from offset 2 into the context's key and check arrays: a 16-byte
			// key, 4 check bytes, another 16-byte key and 4 more check bytes, 42 bytes in all.
			int nOffset = 2;
			System.arraycopy(secondParam, nOffset, context.pinKey1, 0, 16);
			nOffset += 16;
			System.arraycopy(secondParam, nOffset, context.pinKeyCheck1, 0, 4);
			nOffset += 4;
			System.arraycopy(secondParam, nOffset, context.pinKey2, 0, 16);
			nOffset += 16;
			System.arraycopy(secondParam, nOffset, context.pinKeyCheck2, 0, 4);
			break;
		case 17:
			// Package 17 reads 12-digit amounts at offsets 0, 15, 40 and 52, and a 3-character
			// currency at offset 12. Bytes 27 to 39 are not read.
			byte[] field62_64 = new byte[12];
			System.arraycopy(secondParam, 0, field62_64, 0, 12);
			context.currentTrans.setFirstTermAmount(NumberCodec.bcdToDecimal(
					field62_64, 0, 10, false));
			byte[] field62_65 = new byte[3];
			System.arraycopy(secondParam, 12, field62_65, 0, 3);
			context.currentTrans.setTransCurrencyCode(new String(field62_65));
			System.arraycopy(secondParam, 15, field62_64, 0, 12);
			context.currentTrans.setFee(NumberCodec.bcdToDecimal(
					field62_64, 0, 10, false));
			System.arraycopy(secondParam, 40, field62_64, 0, 12);
			context.currentTrans.setFirstTermFee(NumberCodec.bcdToDecimal(
					field62_64, 0, 10, false));
			byte[] field62_68 = new byte[12];
			System.arraycopy(secondParam, 52, field62_68, 0, 12);
			context.currentTrans.setPerTermFee(NumberCodec.bcdToDecimal(
					field62_68, 0, 10, false));
			break;
		case 20:
			// Package 20 reads a 10-digit bonus, then a 12-digit self-pay amount.
			field62_64 = new byte[10];
			System.arraycopy(secondParam, 0, field62_64, 0, 10);
			context.currentTrans.setBonus(NumberCodec.bcdToDecimal(
					field62_64, 0, 10, false));
			field62_65 = new byte[12];
			System.arraycopy(secondParam, 10, field62_65, 0, 12);
			context.currentTrans.setSelfPayAmount(NumberCodec.bcdToDecimal(
					field62_65, 0, 10, false));
			break;
		case 41:
			field62_64 = new byte[12];
			System.arraycopy(secondParam, 0, field62_64, 0, 12);
			context.currentTrans.setBalanceAmount(Long.parseLong(HexUtils
					.bytesToString(field62_64)));
			break;
		case 69:
			if (protocol_type == 1) {
				storeCapk(secondParam);
				break;
			}
			if (protocol_type == 2) {
				storeAidParams(secondParam);
				break;
			}
			if (protocol_type == 3) {
				storeBlacklist(secondParam);
				break;
			}
			// Protocol 0: each entry is a two-digit ASCII tag followed by a value whose size is
			// fixed for that tag. For example, tag "12" is followed by two characters parsed into
			// config slot 13, advancing 4 bytes. An unrecognised tag sets len to 0 and ends the
			// walk; recognised tags whose value is not stored are skipped by their size.
			int len = secondParam.length;
			nOffset = 0;
			byte[] tagF307 = new byte[2];
			byte[] tagF308 = new byte[2];
			while (len > 0) {
				System.arraycopy(secondParam, nOffset, tagF307, 0,
						tagF307.length);
				nOffset += tagF307.length;
				len -= tagF307.length;
				int intTemp = 0;
				Log.d("ISOPackager", "param offset:" + nOffset);
				// A tag that is not a decimal number throws NumberFormatException, which
				// unpackMessage reports as Unpack8583Error.
				switch (Integer.parseInt(HexUtils.bytesToString(tagF307))) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					intTemp = 1;
					break;
				case 11:
					intTemp = 2;
					break;
				case 12:
					System.arraycopy(secondParam, nOffset, tagF308, 0,
							tagF308.length);
					context.config.setInt(13, Integer
							.parseInt(HexUtils.trimChars(
									new String(tagF308), 0)));
					intTemp = 2;
					break;
				case 13:
					context.config.setInt(12,
							secondParam[nOffset] - '0');
					intTemp = 1;
					break;
				case 14:
				case 15:
				case 16:
				case 17:
					intTemp = 14;
					break;
				case 18:
					context.config.setSwitcher(95,
							secondParam[nOffset] != '0');
					intTemp = 1;
					break;
				case 19:
					System.arraycopy(secondParam, nOffset, tagF308, 0,
							tagF308.length);
					context.config.setInt(21, Integer
							.parseInt(HexUtils.trimChars(
									new String(tagF308), 0)));
					intTemp = 2;
					break;
				case 20:
					context.config.setSwitcher(22,
							secondParam[nOffset] != '0');
					intTemp = 1;
					break;
				case 21:
					context.config.setSwitcher(42,
							secondParam[nOffset] != '0');
					intTemp = 1;
					break;
				case 22:
					byte[] tagF421 = new byte[40];
					System.arraycopy(secondParam, nOffset, tagF421, 0,
							tagF421.length);
					try {
						context.config.setString(0,
								HexUtils.trimChars(
										new String(tagF421, "GB2312"), 0));
					} catch (UnsupportedEncodingException e) {
					}
					intTemp = 40;
					break;
				case 23:
					context.config.setInt(11,
							secondParam[nOffset] - '0');
					intTemp = 1;
					break;
				case 25:
					context.config.setInt(14,
							secondParam[nOffset] - '0');
					intTemp = 1;
					break;
				case 26:
					byte[] byTemp = new byte[4];
					System.arraycopy(secondParam, nOffset, byTemp, 0,
							byTemp.length);
					// The flag writes are grouped between two setSyncDeferred calls, and the value
					// returned by the first call is passed back afterwards.
					boolean ce = context.config.setSyncDeferred(true);
					// Eight bits of the first byte, and bit 0x08 of the second, map to
					// configuration flags. The other two bytes are skipped along with the rest.
					context.config.setFlagValue(0, byTemp[0] & 0x80);
					context.config.setFlagValue(4, byTemp[0] & 0x40);
					context.config.setFlagValue(5, byTemp[0] & 0x20);
					context.config.setFlagValue(7, byTemp[0] & 0x10);
					context.config.setFlagValue(8, byTemp[0] & 0x08);
					context.config.setFlagValue(1, byTemp[0] & 0x04);
					context.config.setFlagValue(13, byTemp[0] & 0x02);
					context.config.setFlagValue(3, byTemp[0] & 0x01);
					context.config.setFlagValue(35, byTemp[1] & 0x08);
					context.config.setSyncDeferred(ce);
					intTemp = 4;
					break;
				case 27:
					byte[] field62_57Data = new byte[13];
					System.arraycopy(secondParam, nOffset,
							field62_57Data, 0, field62_57Data.length);
					try {
						context.config.setString(20,
								new String(field62_57Data, "gbk"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					intTemp = 13;
					break;
				case 28:
					field62_57Data = new byte[14];
					System.arraycopy(secondParam, nOffset,
							field62_57Data, 0, field62_57Data.length);
					try {
						context.config.setString(21,
								new String(field62_57Data, "gbk"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					intTemp = 14;
					break;
				case 29:
					field62_57Data = new byte[20];
					System.arraycopy(secondParam, nOffset,
							field62_57Data, 0, field62_57Data.length);
					try {
						context.config.setString(22,
								new String(field62_57Data, "gbk"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					intTemp = 20;
					break;
				case 51:
					intTemp = 12;
					break;
				default:
					len = 0;
					break;
				}
				if (intTemp != 0) {
					nOffset += intTemp;
					len -= intTemp;
				}
			}
			break;
		case 71:
			// Only protocols 1 and 2 are handled. The first byte becomes the header flag that
			// packField60 tests. When it is not '0' and more bytes follow, the rest is appended to
			// the payload.
			if (protocol_type != 1 && protocol_type != 2) {
				break;
			}
			context.currentTrans.setHeaderFlag(secondParam[0]);
			if (secondParam[0] != '0' && secondParam.length > 1) {
				if (protocol_type == 2) {
					// each record: 2 header bytes, 1 length byte, then data
					for (int i = 1; i + 2 < secondParam.length; i += 3 + (secondParam[i + 2] & 0xFF)) {
						context.currentTrans.setPacketLength(context.currentTrans
								.getPacketLength() + 1);
					}
				}
				context.currentTrans.appendPayload(secondParam, 1,
						secondParam.length - 1);
			}
			// Protocol 1 records are 23 bytes long, so the packet count is the payload length
			// divided by 23; for example, 92 bytes give 4.
			if (protocol_type == 1) {
				context.currentTrans.setPacketLength(context.currentTrans
						.getPayloadLength() / 23);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Package 11 replies are skipped. Otherwise the first three bytes set the card organization,
	 * the next two are parsed as a decimal print option, and the rest is stored as GBK host text.
	 * A non-numeric option throws NumberFormatException, which unpackMessage's catch turns into
	 * Unpack8583Error.
	 */
	private static void parseField63(final byte[] secondParam) {
		TransactionRecord rd = context.currentTrans;
		if (11 == rd.getType()) {
			return;
		}
		int ptr = 0;
		byte[] orgCode = new byte[3];
		System.arraycopy(secondParam, 0, orgCode, 0, 3);
		rd.setCardOrganization(HexUtils.bytesToString(orgCode));
		ptr += 3;
		byte[] uBitmap = new byte[2];
		System.arraycopy(secondParam, ptr, uBitmap, 0, uBitmap.length);
		try {
			context.currentTrans.setHostTextPrintOpt(
					Integer.parseInt(new String(uBitmap, "gbk")));
			ptr += uBitmap.length;
			byte[] byTemp = new byte[secondParam.length - ptr];
			System.arraycopy(secondParam, ptr, byTemp, 0,
					secondParam.length - ptr);
			context.currentTrans.setHostText1(new String(byTemp, "gbk"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
