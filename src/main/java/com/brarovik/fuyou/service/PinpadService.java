package com.brarovik.fuyou.service;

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

	synchronized public byte open(boolean wait) {
		// 0: closed, 2: closing
		if (state == 0 || state == 2) {
			awaitClosing();
			doOpen();
		}
		if (wait) {
			awaitOpening();
		}
		return state;
	}

	private void doOpen() {
		// 3: opening
		state = 3;
		Log.d(logTag, "pinpadService doOpen");
		// with no package path (setContext given none) the pad is opened with an empty one
		String at = "";
		if (settings.packagePath != null) {
			int slashIndex = settings.packagePath.lastIndexOf('/');
			at = settings.packagePath.substring(0, slashIndex) + "";
		}

		if (PinPadInterface.open(at.getBytes(), at.length()) < 0) {
			state = 0;
		} else {
			Log.d(logTag, "pinpad open completed");
			PinPadInterface.setPinLength(12, 1);
			if (settings.getTransType() == 39) {
				PinPadInterface.setPinLength(4, 0);
			}
			// 1: opened
			state = 1;
		}
		notifyOutbox(301010, state);
	}

	@Override
	synchronized public void close() {
		awaitOpening();
		if (state == 1) {
			PinPadInterface.setupCallbackHandler(null);
			state = 2;
			PinPadInterface.close();
			state = 0;
		}
		notifyOutbox(301020, state);
	}

	final void ensureOpened() {
		if (open(true) != 1) {
			notifyOutbox(301030, -1);
		}
	}

	private static final int PIN_INPUT_TIMEOUT = 60000;

	private void inputPin(Bundle data) {
		if (open(true) != 1) {
			notifyOutbox(301030, -1);
			return;
		}
		String szCardNo = settings.currentTrans.getMessage();
		if (TextUtils.isEmpty(szCardNo)
				|| (byte) (settings.currentTrans.getFlag() & 0xFF) == -106) {
			szCardNo = "0000000000000000";
		}
		byte[] output = new byte[8];
		int amount = settings.currentTrans.getRetries();
		int resultCode = 0;
		PinPadInterface.setKey(0x02, settings.config.getInt(14), 0,
				1);
		int ret;
		if (amount > 0) {
			String text = AmountFormatter.format(amount) + "";
			byte[] txtbuff = text.getBytes();
			PinPadInterface.setText(0, txtbuff, txtbuff.length, 0);
		}
		ret = PinPadInterface.inputPIN(szCardNo.getBytes(), szCardNo.length(),
				output, PIN_INPUT_TIMEOUT, 0);

		if (ret < 0) {
			if (ret == -65792) {
				resultCode = -65792;
			} else if (ret == -65646 || ret == -65538) {
				resultCode = -65646;
			} else {
				resultCode = (byte) -1;
			}
		} else {
			if (ret == 0) {
				settings.currentTrans.setWorkingKey((byte[]) null);
				resultCode = (byte) -3;
			} else {
				settings.currentTrans.setWorkingKey(output);
				settings.currentTrans.setDelimiter((byte) 0x10);
			}
		}
		notifyOutbox(301030, resultCode);
	}

	private void sendResult(int result, byte[] data, int iRequester) {
		Bundle bReturn = new Bundle();
		bReturn.putByteArray("aOutput", data);
		switch (iRequester) {
			case 0:
				notifyOutbox(301040, result, -1, bReturn);
				break;

			case 6:
				notifyOutbox(307010, result, -1, bReturn);
				break;
		}
	}

	final void calculateMac(Bundle data) {
		Log.d(logTag, "start calculateMAC");
		byte[] szKey = null;
		String hexKey = null;
		byte[] encrypt = null;
		byte[] rmac = new byte[8];
		if (data == null || !data.containsKey("aInput")) {
			notifyOutbox(301040, -2);
			return;
		}
		int iRequester = data.getInt("iRequester");
		byte[] aInput = data.getByteArray("aInput");
		int inOff = data.getInt("iInputOffset");
		int inLen = data.getInt("iInputLength");
		int gwKeyIndex = settings.config.getInt(14);

		if (open(true) != 1) {
			Log.d(logTag, "pinpad not opened");
			sendResult(-1, null, iRequester);
			return;
		}

		if (aInput == null || inOff < 0 || inLen < 0
				|| inOff > aInput.length - inLen) {
			sendResult(-2, null, iRequester);
			return;
		}

		Log.d("MAC", ByteCodec.dump("Src: ", aInput, inOff, inLen));
		hexKey = settings.config.getString(10);

		if (TextUtils.isEmpty(hexKey)) {
			sendResult(-2, null, iRequester);
			return;
		}

		szKey = HexUtils.hexToBytes(hexKey);
		if (0 > PinPadInterface
				.updateUserKey(gwKeyIndex, 1, szKey, szKey.length)) {
			sendResult(-1, null, iRequester);
			return;
		}
		if (0 > PinPadInterface.setKey(0x02, gwKeyIndex, 1, 0)) {
			sendResult(-1, null, iRequester);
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
		encrypt = HexUtils.toHexString(output, false).getBytes();
		if (0 > PinPadInterface.encrypt(encrypt, 8, mac)) {
			sendResult(-1, null, iRequester);
			return;
		}
		for (int i = 0; i < 8; i++) {
			mac[i] ^= encrypt[i + 8];
		}
		if (0 > PinPadInterface.encrypt(mac, 8, output)) {
			sendResult(-1, null, iRequester);
			return;
		}
		byte[] sOutput = HexUtils.toHexString(output, false).getBytes();
		System.arraycopy(sOutput, 0, rmac, 0, 8);
		sendResult(0, rmac, iRequester);
		return;
	}

	public static byte[] encryptDataECB(byte[] mData) {
		if (mData == null || mData.length == 0) {
			return null;
		}
		byte[] pboc = new byte[8];
		byte[] cipher = new byte[8];
		String hexKey = null;
		byte[] szKey = null;

		int gwKeyIndex = settings.config.getInt(14);
		hexKey = settings.config.getString(10);
		int ret;
		if (instance.open(true) != 1) {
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
		ret = PinPadInterface.setKey(0x02, gwKeyIndex, 1, 1);
		if (0 > ret) {
			Log.e("PinpadService", "encryptDataECB pinpad error!");
			return null;
		}

		int dataPadLen = (mData.length % 8) == 0 ? 0 : (8 - mData.length % 8);
		int dataLen = dataPadLen + mData.length;
		byte[] data = new byte[dataLen];

		Log.d(logTag, "outLen:" + dataLen + ",dataLen:" + mData.length);

		for (int i = 0; i < mData.length; i += 8) {
			ActionIndexer.fill((byte) 0, pboc);
			ActionIndexer.fill((byte) 0, cipher);
			System.arraycopy(mData, i, pboc, 0, ((mData.length - i) > 8) ? 8
					: (mData.length - i));
			ret = PinPadInterface.encrypt(pboc, 8, cipher);
			if (ret < 0) {
				return null;
			}
			System.arraycopy(cipher, 0, data, i, 8);
		}
		return data;
	}

	final void encryptInput(Bundle data) {
		byte[] aWorkingKey = null;
		byte[] aInput = null;
		byte[] drKey = new byte[8];
		int gwKeyIndex = settings.config.getInt(14);

		if (open(true) != 1) {
			notifyOutbox(301050, -1);
			return;
		}

		if (data == null || !data.containsKey("aInput")) {
			notifyOutbox(301050, -2);
			return;
		}
		aInput = data.getByteArray("aInput");
		if (aInput == null || aInput.length < 8) {
			notifyOutbox(301050, -2);
			return;
		}
		if (data.containsKey("aWorkingKey")) {
			aWorkingKey = data.getByteArray("aWorkingKey");
			if (0 > PinPadInterface.updateUserKey(gwKeyIndex, 1, aWorkingKey,
					aWorkingKey.length)) {
				notifyOutbox(301050, -1);
				return;
			}
		}

		int ret = PinPadInterface.setKey(0x02, gwKeyIndex, 1, 1);
		if (0 <= ret) {
			ret = PinPadInterface.encrypt(aInput, 8, drKey);
			if (0 <= ret) {
				Bundle bReturn = new Bundle();
				bReturn.putByteArray("aOutput", drKey);
				notifyOutbox(301050, 0, bReturn);
				return;
			}
		}
		notifyOutbox(301050, -1);
	}

	public static byte[] encryptTrackData(byte[] data) {
		byte[] result = null;
		if (settings.config.isSwitcherSet(85)) {
			int ret;
			int gwKeyIndex = settings.config.getInt(14);
			String hexKey = settings.config.getString(11);
			byte[] trackKey = HexUtils.hexToBytes(hexKey);

			ret = PinPadInterface.updateUserKey(gwKeyIndex, 1, trackKey,
					16);
			if (0 <= ret) {
				ret = PinPadInterface.setKey(0x02, gwKeyIndex, 1, 1);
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

	final void loadMasterKey(Bundle data) {
		byte[] value = null;

		if (open(true) != 1) {
			notifyOutbox(301060, -1);
			return;
		}

		if (data == null || !data.containsKey("sValue")) {
			notifyOutbox(301060, -2);
			return;
		}

		value = HexUtils.hexToBytes(data.getString("sValue"));

		if (0 > PinPadInterface.updateRsaCipherMasterkey(
				settings.config.getInt(14), value, value.length,
				exp, exp.length)) {
			notifyOutbox(301060, -1);
		} else {
			notifyOutbox(301060, 0);
		}
		settings.config.setSwitcher(0, false);
	}

	public void updateWorkingKey() {
		byte[] stdData = { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] checkResult = new byte[8];
		int gwKeyIndex = settings.config.getInt(14);

		if (open(true) != 1) {
			notifyOutbox(301070, -1);
			return;
		}
		if ((settings.pinKey1 == null)
				|| (settings.pinKey2 == null)
				|| ((settings.pinKey3 == null) && (settings.config
						.isSwitcherSet(85)))) {
			notifyOutbox(301070, -2);
			return;
		}

		if (0 <= PinPadInterface.updateUserKey(gwKeyIndex, 0, settings.pinKey1,
				settings.pinKey1.length)) {
			if ((0 <= PinPadInterface.setKey(0x02, gwKeyIndex, 0, 1))
					&& (0 <= PinPadInterface.encrypt(stdData, 8, checkResult))) {
				if (0 != ByteCodec.compare(settings.pinKeyCheck1, 0,
						checkResult, 0, 4)) {
					Log.e(logTag,
							ByteCodec.dump("pinKeyCheck: ",
									settings.pinKeyCheck1, 4));
					Log.e(logTag,
							ByteCodec.dump("pin checkResult = ", checkResult,
									8));
					notifyOutbox(301070, -4);
					return;
				}

				if (0 <= PinPadInterface.updateUserKey(gwKeyIndex, 1,
						settings.pinKey2, settings.pinKey2.length)) {
					if ((0 <= PinPadInterface.setKey(0x02, gwKeyIndex, 1, 1))
							&& (0 <= PinPadInterface.encrypt(stdData, 8,
									checkResult))) {
						if (ByteCodec.compare(settings.pinKeyCheck2, 0,
								checkResult, 0, 4) == 0) {
							Log.d(logTag, "macKey check OK");
							settings.config.setString(10,
									HexUtils.toHexString(settings.pinKey2, false));
							notifyOutbox(301070, 0);
							return;
						} else {
							Log.e(logTag,
									ByteCodec.dump("macKeyCheck = ",
											settings.pinKeyCheck2, 4));
							Log.e(logTag,
									ByteCodec.dump("mac checkResult = ",
											checkResult, 8));
							notifyOutbox(301070, -4);
							return;
						}
					}
				}
			}
		}
		notifyOutbox(301070, -1);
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
			switch (command) {
				case 103010:
					open(false);
					break;

				case 103020:
					close();
					break;

				case 103029:
					ensureOpened();
					break;

				case 103040:
					calculateMac(data);
					break;

				case 103030:
					inputPin(data);
					break;

				case 103050:
					encryptInput(data);
					break;

				case 103060:
					loadMasterKey(data);
					break;

				case 103070:
					updateWorkingKey();
					break;
			}
		}
	}
}
