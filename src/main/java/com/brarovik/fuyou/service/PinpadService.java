/*
 * Drives a PIN pad through the native PinPadInterface calls: opening and closing it, PIN entry,
 * MAC calculation, single-block encryption, and loading master and working keys. Incoming messages
 * reach handleMessage, are wrapped in a PinpadTask and handed to Controller.run. The task's run
 * switches on the command code to the worker methods, which report back through notifyOutbox as a
 * result code, sometimes with an "aOutput" byte array. Most workers first call open(true), so the
 * pad is opened on demand. Key operations load a key into slot config int 14 with updateUserKey,
 * select it with setKey, then call encrypt, so that order must be kept.
 */
package com.brarovik.fuyou.service;

import static com.brarovik.jni.PinPadInterface.ALGORITH_3DES;
import static com.brarovik.jni.PinPadInterface.ALGORITH_DES;
import static com.brarovik.jni.PinPadInterface.KEY_TYPE_MASTER;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.fuyou.controller.Controller;
import com.brarovik.jni.PinPadInterface;
import com.brarovik.util.ActionIndexer;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.ByteCodec;
import com.brarovik.util.HexUtils;

public class PinpadService extends DeviceService implements Handler.Callback {
	final static String logTag = PinpadService.class.getSimpleName();

	/**
	 * Set by each constructor call; the static encryptDataECB goes through it, so a service must
	 * have been constructed first.
	 */
	private static PinpadService instance = null;

	public PinpadService() {
		instance = this;
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.d(logTag, "PinpadService Received message: " + msg);
		Controller.run(new PinpadTask(msg.what, (Bundle) msg.obj));
		return true;
	}

	/**
	 * Starts an open only from the closed or closing states, waiting for a close in progress to
	 * finish first. With wait set, it blocks until opening finishes and returns the resulting
	 * state.
	 */
	synchronized public byte open(boolean wait) {
		if (state == DEVICE_CLOSED || state == DEVICE_CLOSING) {
			awaitClosing();
			doOpen();
		}
		if (wait) {
			awaitOpening();
		}
		return state;
	}

	private void doOpen() {
		state = DEVICE_OPENING;
		Log.d(logTag, "pinpadService doOpen");
		// with no package path (setContext given none) the pad is opened with an empty one
		String path = "";
		// The pad gets the package path cut at its last slash, so "/a/b/app.apk" becomes "/a/b".
		if (appState.packagePath != null) {
			int slashIndex = appState.packagePath.lastIndexOf('/');
			path = appState.packagePath.substring(0, slashIndex);
		}

		if (PinPadInterface.open(path.getBytes(), path.length()) < 0) {
			state = DEVICE_CLOSED;
		} else {
			Log.d(logTag, "pinpad open completed");
			PinPadInterface.setPinLength(12, 1);
			// Sent after the general setPinLength(12, 1), so for transaction type 39 this second
			// setting is the last one the pad receives.
			if (appState.getTransType() == 39) {
				PinPadInterface.setPinLength(4, 0);
			}
			state = DEVICE_OPENED;
		}
		// Reported whether or not the open succeeded; on failure the state sent is DEVICE_CLOSED.
		notifyOutbox(PINPAD_C_OPEN_RESULT, state);
	}

	@Override
	synchronized public void close() {
		// Waits for any open in progress so a half-opened pad is not closed. The callback handler
		// is cleared before the native close, and a result is reported even when the pad was not
		// open.
		awaitOpening();
		if (state == DEVICE_OPENED) {
			PinPadInterface.setupCallbackHandler(null);
			state = DEVICE_CLOSING;
			PinPadInterface.close();
			state = DEVICE_CLOSED;
		}
		notifyOutbox(PINPAD_C_CLOSE_RESULT, state);
	}

	final void ensureOpened() {
		// Only a failure is reported; a successful open sends nothing.
		if (open(true) != DEVICE_OPENED) {
			notifyOutbox(PINPAD_C_PIN_RESULT, RET_DEVICE_ERROR);
		}
	}

	private static final int PIN_INPUT_TIMEOUT = 60000;

	private void inputPin(Bundle data) {
		if (open(true) != DEVICE_OPENED) {
			notifyOutbox(PINPAD_C_PIN_RESULT, RET_DEVICE_ERROR);
			return;
		}
		String szCardNo = appState.currentTrans.getPan();
		// Sixteen zero digits stand in for the card number when the PAN is empty or the entry mode
		// is -106.
		if (TextUtils.isEmpty(szCardNo)
				|| appState.currentTrans.getPosEntryMode() == -106) {
			szCardNo = "0000000000000000";
		}
		byte[] output = new byte[8];
		int amount = appState.currentTrans.getTransAmount();
		int resultCode = RET_DEVICE_OK;
		PinPadInterface.setKey(KEY_TYPE_MASTER, appState.config.getInt(14), 0,
				ALGORITH_3DES);
		int ret;
		// The formatted amount is shown on the pad only when it is positive.
		if (amount > 0) {
			String text = AmountFormatter.format(amount);
			byte[] txtbuff = text.getBytes();
			PinPadInterface.setText(0, txtbuff, txtbuff.length, 0);
		}
		// Blocks for up to PIN_INPUT_TIMEOUT ms; a positive return means the 8-byte PIN block was
		// written into output.
		ret = PinPadInterface.inputPIN(szCardNo.getBytes(), szCardNo.length(),
				output, PIN_INPUT_TIMEOUT, 0);

		// Negative returns map to cancel, timeout (both timeout codes fold into
		// RET_PINPAD_TIMEOUT) or device error. Zero means no PIN was entered, so stored PIN data
		// is cleared. Any positive value stores the block with PIN mode 0x10.
		if (ret < 0) {
			if (ret == RET_PINPAD_CANCEL) {
				resultCode = RET_PINPAD_CANCEL;
			} else if (ret == RET_PINPAD_TIMEOUT || ret == RET_PINPAD_TIMEOUT_POS) {
				resultCode = RET_PINPAD_TIMEOUT;
			} else {
				resultCode = RET_DEVICE_ERROR;
			}
		} else {
			if (ret == 0) {
				appState.currentTrans.setPinData(null);
				resultCode = RET_PINPAD_NO_PIN;
			} else {
				appState.currentTrans.setPinData(output);
				appState.currentTrans.setPinMode((byte) 0x10);
			}
		}
		notifyOutbox(PINPAD_C_PIN_RESULT, resultCode);
	}

	/**
	 * Routes a MAC result to the requester's message code; any other requester value sends
	 * nothing.
	 */
	private void sendResult(int result, byte[] data, int iRequester) {
		Bundle bReturn = new Bundle();
		bReturn.putByteArray("aOutput", data);
		switch (iRequester) {
			case DEVICE_CONTROLLER:
				notifyOutbox(PINPAD_C_MAC_RESULT, result, -1, bReturn);
				break;

			case DEVICE_DATA_COMM:
				notifyOutbox(PINPAD_DC_MAC_RESULT, result, -1, bReturn);
				break;
		}
	}

	/**
	 * Reads "aInput", "iRequester", "iInputOffset" and "iInputLength" from the bundle;
	 * Bundle.getInt gives 0 for a missing key, so the offset and length default to 0.
	 */
	final void calculateMac(Bundle data) {
		Log.d(logTag, "start calculateMAC");
		byte[] szKey = null;
		String hexKey = null;
		byte[] encrypt = null;
		byte[] rmac = new byte[8];
		if (data == null || !data.containsKey("aInput")) {
			notifyOutbox(PINPAD_C_MAC_RESULT, RET_INVALID_DATA);
			return;
		}
		int iRequester = data.getInt("iRequester");
		byte[] aInput = data.getByteArray("aInput");
		int inOff = data.getInt("iInputOffset");
		int inLen = data.getInt("iInputLength");
		int gwKeyIndex = appState.config.getInt(14);

		if (open(true) != DEVICE_OPENED) {
			Log.d(logTag, "pinpad not opened");
			sendResult(RET_DEVICE_ERROR, null, iRequester);
			return;
		}

		// Written as inOff > length - inLen so that inOff + inLen cannot overflow. For a 20-byte
		// input, offset 4 with length 16 passes, while offset 5 fails.
		if (aInput == null || inOff < 0 || inLen < 0
				|| inOff > aInput.length - inLen) {
			sendResult(RET_INVALID_DATA, null, iRequester);
			return;
		}

		Log.d("MAC", ByteCodec.dump("Src: ", aInput, inOff, inLen));
		hexKey = appState.config.getString(10);

		if (TextUtils.isEmpty(hexKey)) {
			sendResult(RET_INVALID_DATA, null, iRequester);
			return;
		}

		// The MAC key comes from config string 10 as hex and goes into sub-slot 1 of the key slot,
		// selected for single DES.
		szKey = HexUtils.hexToBytes(hexKey);
		if (0 > PinPadInterface
				.updateUserKey(gwKeyIndex, 1, szKey, szKey.length)) {
			sendResult(RET_DEVICE_ERROR, null, iRequester);
			return;
		}
		if (0 > PinPadInterface.setKey(KEY_TYPE_MASTER, gwKeyIndex, 1, ALGORITH_DES)) {
			sendResult(RET_DEVICE_ERROR, null, iRequester);
			return;
		}

		byte[] output = new byte[8];
		byte[] mac = new byte[8];

		// XOR all 8-byte blocks of the input into one block
		for (int i = inOff; i < (inOff + inLen);) {
			int nThis = Math.min(8, inOff + inLen - i);
			for (int j = 0; j < nThis; j++, i++) {
				output[j] ^= aInput[i];
			}
		}
		// The XOR block becomes a 16-character hex string. Its first 8 characters are encrypted,
		// that result is XORed with the last 8 characters and encrypted again, and the first 8 hex
		// characters of the final cipher are returned as the MAC.
		encrypt = HexUtils.toHexString(output, false).getBytes();
		if (0 > PinPadInterface.encrypt(encrypt, 8, mac)) {
			sendResult(RET_DEVICE_ERROR, null, iRequester);
			return;
		}
		for (int i = 0; i < 8; i++) {
			mac[i] ^= encrypt[i + 8];
		}
		if (0 > PinPadInterface.encrypt(mac, 8, output)) {
			sendResult(RET_DEVICE_ERROR, null, iRequester);
			return;
		}
		byte[] sOutput = HexUtils.toHexString(output, false).getBytes();
		System.arraycopy(sOutput, 0, rmac, 0, 8);
		sendResult(RET_DEVICE_OK, rmac, iRequester);
		return;
	}

	/**
	 * Returns null on empty input or any device failure. It loads the key from config string 10
	 * into sub-slot 1 and selects 3DES, then encrypts each 8-byte block on its own in ECB fashion.
	 */
	public static byte[] encryptDataECB(byte[] mData) {
		if (mData == null || mData.length == 0) {
			return null;
		}
		byte[] plain = new byte[8];
		byte[] cipher = new byte[8];
		String hexKey = null;
		byte[] szKey = null;

		int gwKeyIndex = appState.config.getInt(14);
		hexKey = appState.config.getString(10);
		int ret;
		if (instance.open(true) != DEVICE_OPENED) {
			Log.e("PinpadService", "encryptDataECB open pinpad error!");
			return null;
		}
		szKey = HexUtils.hexToBytes(hexKey);
		ret = PinPadInterface
				.updateUserKey(gwKeyIndex, 1, szKey, 16);
		if (0 > ret) {
			Log.e("PinpadService", "encryptDataECB pinpad error!");
			return null;
		}
		ret = PinPadInterface.setKey(KEY_TYPE_MASTER, gwKeyIndex, 1, ALGORITH_3DES);
		if (0 > ret) {
			Log.e("PinpadService", "encryptDataECB pinpad error!");
			return null;
		}

		// Rounds the output length up to a multiple of 8: 13 bytes gives pad 3, so 16 bytes out.
		int dataPadLen = (mData.length % 8) == 0 ? 0 : (8 - mData.length % 8);
		int dataLen = dataPadLen + mData.length;
		byte[] data = new byte[dataLen];

		Log.d(logTag, "outLen:" + dataLen + ",dataLen:" + mData.length);

		for (int i = 0; i < mData.length; i += 8) {
			ActionIndexer.fill((byte) 0, plain);
			ActionIndexer.fill((byte) 0, cipher);
			// The last partial block is copied into a zeroed buffer, so for 13 bytes the second
			// block holds 5 data bytes and 3 zeros.
			System.arraycopy(mData, i, plain, 0, ((mData.length - i) > 8) ? 8
					: (mData.length - i));
			ret = PinPadInterface.encrypt(plain, 8, cipher);
			if (ret < 0) {
				return null;
			}
			System.arraycopy(cipher, 0, data, i, 8);
		}
		return data;
	}

	/**
	 * Encrypts only the first 8 bytes of "aInput". When "aWorkingKey" is present it first replaces
	 * the key in sub-slot 1; otherwise whatever key that slot already holds is used.
	 */
	final void encryptInput(Bundle data) {
		byte[] aWorkingKey = null;
		byte[] aInput = null;
		byte[] encrypted = new byte[8];
		int gwKeyIndex = appState.config.getInt(14);

		if (open(true) != DEVICE_OPENED) {
			notifyOutbox(PINPAD_C_ENC_RESULT, RET_DEVICE_ERROR);
			return;
		}

		if (data == null || !data.containsKey("aInput")) {
			notifyOutbox(PINPAD_C_ENC_RESULT, RET_INVALID_DATA);
			return;
		}
		aInput = data.getByteArray("aInput");
		if (aInput == null || aInput.length < 8) {
			notifyOutbox(PINPAD_C_ENC_RESULT, RET_INVALID_DATA);
			return;
		}
		if (data.containsKey("aWorkingKey")) {
			aWorkingKey = data.getByteArray("aWorkingKey");
			if (0 > PinPadInterface.updateUserKey(gwKeyIndex, 1, aWorkingKey,
					aWorkingKey.length)) {
				notifyOutbox(PINPAD_C_ENC_RESULT, RET_DEVICE_ERROR);
				return;
			}
		}

		int ret = PinPadInterface.setKey(KEY_TYPE_MASTER, gwKeyIndex, 1, ALGORITH_3DES);
		if (0 <= ret) {
			ret = PinPadInterface.encrypt(aInput, 8, encrypted);
			if (0 <= ret) {
				Bundle bReturn = new Bundle();
				bReturn.putByteArray("aOutput", encrypted);
				notifyOutbox(PINPAD_C_ENC_RESULT, RET_DEVICE_OK, bReturn);
				return;
			}
		}
		notifyOutbox(PINPAD_C_ENC_RESULT, RET_DEVICE_ERROR);
	}

	/**
	 * Returns null unless switcher 85 is set. The track key comes from config string 11, and only
	 * the first 8 bytes of data are encrypted.
	 */
	public static byte[] encryptTrackData(byte[] data) {
		byte[] result = null;
		if (appState.config.isSwitcherSet(85)) {
			int ret;
			int gwKeyIndex = appState.config.getInt(14);
			String hexKey = appState.config.getString(11);
			byte[] trackKey = HexUtils.hexToBytes(hexKey);

			ret = PinPadInterface.updateUserKey(gwKeyIndex, 1, trackKey,
					16);
			if (0 <= ret) {
				ret = PinPadInterface.setKey(KEY_TYPE_MASTER, gwKeyIndex, 1, ALGORITH_3DES);
				if (0 <= ret) {
					result = new byte[8];
					ret = PinPadInterface.encrypt(data, 8, result);
					if (ret < 0) {
						result = null;
					}
				}
			}
		}
		return result;
	}

	// RSA public exponent (65537) handed with the RSA-enciphered master key.
	private static final byte[] exp = { 0x01, 0x00, 0x01 };

	/**
	 * Decodes the hex "sValue" and hands it with the exponent to the pad's RSA master-key update
	 * at slot config int 14.
	 */
	final void loadMasterKey(Bundle data) {
		byte[] value = null;

		if (open(true) != DEVICE_OPENED) {
			notifyOutbox(PINPAD_C_UPDATE_MK_RESULT, RET_DEVICE_ERROR);
			return;
		}

		if (data == null || !data.containsKey("sValue")) {
			notifyOutbox(PINPAD_C_UPDATE_MK_RESULT, RET_INVALID_DATA);
			return;
		}

		value = HexUtils.hexToBytes(data.getString("sValue"));

		if (0 > PinPadInterface.updateRsaCipherMasterkey(
				appState.config.getInt(14), value, value.length,
				exp, exp.length)) {
			notifyOutbox(PINPAD_C_UPDATE_MK_RESULT, RET_DEVICE_ERROR);
		} else {
			notifyOutbox(PINPAD_C_UPDATE_MK_RESULT, RET_DEVICE_OK);
		}
		// Switcher 0 is cleared whatever the outcome, after the result has been sent.
		appState.config.setSwitcher(0, false);
	}

	/**
	 * Verifies each working key by encrypting eight zero bytes and comparing the first 4 bytes
	 * with the expected check value. pinKey1 goes into sub-slot 0 and pinKey2 into sub-slot 1;
	 * pinKey3 is required only when switcher 85 is set.
	 */
	public void updateWorkingKey() {
		byte[] stdData = { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] checkResult = new byte[8];
		int gwKeyIndex = appState.config.getInt(14);

		if (open(true) != DEVICE_OPENED) {
			notifyOutbox(PINPAD_C_UPDATE_WK_RESULT, RET_DEVICE_ERROR);
			return;
		}
		if ((appState.pinKey1 == null)
				|| (appState.pinKey2 == null)
				|| ((appState.pinKey3 == null) && (appState.config
						.isSwitcherSet(85)))) {
			notifyOutbox(PINPAD_C_UPDATE_WK_RESULT, RET_INVALID_DATA);
			return;
		}

		if (0 <= PinPadInterface.updateUserKey(gwKeyIndex, 0, appState.pinKey1,
				appState.pinKey1.length)) {
			if ((0 <= PinPadInterface.setKey(KEY_TYPE_MASTER, gwKeyIndex, 0, ALGORITH_3DES))
					&& (0 <= PinPadInterface.encrypt(stdData, 8, checkResult))) {
				if (0 != ByteCodec.compare(appState.pinKeyCheck1, 0,
						checkResult, 0, 4)) {
					Log.e(logTag,
							ByteCodec.dump("pinKeyCheck: ",
									appState.pinKeyCheck1, 4));
					Log.e(logTag,
							ByteCodec.dump("pin checkResult = ", checkResult,
									8));
					notifyOutbox(PINPAD_C_UPDATE_WK_RESULT, RET_PINPAD_CHECKSUM_ERROR);
					return;
				}

				if (0 <= PinPadInterface.updateUserKey(gwKeyIndex, 1,
						appState.pinKey2, appState.pinKey2.length)) {
					if ((0 <= PinPadInterface.setKey(KEY_TYPE_MASTER, gwKeyIndex, 1, ALGORITH_3DES))
							&& (0 <= PinPadInterface.encrypt(stdData, 8,
									checkResult))) {
						if (ByteCodec.compare(appState.pinKeyCheck2, 0,
								checkResult, 0, 4) == 0) {
							Log.d(logTag, "macKey check OK");
							// The verified pinKey2 is saved as hex in config string 10, which
							// calculateMac and encryptDataECB later read as the MAC key.
							appState.config.setString(10,
									HexUtils.toHexString(appState.pinKey2, false));
							notifyOutbox(PINPAD_C_UPDATE_WK_RESULT, RET_DEVICE_OK);
							return;
						} else {
							Log.e(logTag,
									ByteCodec.dump("macKeyCheck = ",
											appState.pinKeyCheck2, 4));
							Log.e(logTag,
									ByteCodec.dump("mac checkResult = ",
											checkResult, 8));
							notifyOutbox(PINPAD_C_UPDATE_WK_RESULT, RET_PINPAD_CHECKSUM_ERROR);
							return;
						}
					}
				}
			}
		}
		// Reached when any updateUserKey, setKey or encrypt call fails; checksum mismatches return
		// earlier with their own code.
		notifyOutbox(PINPAD_C_UPDATE_WK_RESULT, RET_DEVICE_ERROR);
	}

	public class PinpadTask implements Runnable {
		private int command;
		private Bundle data;

		public PinpadTask(int command, Bundle data) {
			this.command = command;
			this.data = data;
		}

		@Override
		public void run() {
			Log.d(logTag, "Process message: " + command);
			// Unknown command codes are ignored. C_PINPAD_OPEN opens without waiting, while the
			// other commands block on open(true) inside their workers.
			switch (command) {
				case C_PINPAD_OPEN:
					open(false);
					break;

				case C_PINPAD_CLOSE:
					close();
					break;

				case C_PINPAD_PREPIN:
					ensureOpened();
					break;

				case C_PINPAD_MAC:
					calculateMac(data);
					break;

				case C_PINPAD_PIN:
					inputPin(data);
					break;

				case C_PINPAD_ENC:
					encryptInput(data);
					break;

				case C_PINPAD_UPDATE_MK:
					loadMasterKey(data);
					break;

				case C_PINPAD_UPDATE_WK:
					updateWorkingKey();
					break;
			}
		}
	}
}
