/*
 * Stand-in for the terminal's PIN pad library (libbrarovik_pinpad): the natives of
 * com.brarovik.jni.PinPadInterface. Keys are kept in memory: master keys 0-9 (plain, under a
 * master key, or in an RSA block), and for each a PIN key (0) and a MAC key (1) that arrive
 * enciphered under it. The master keys start as the hex value of the Java system property
 * pos.pinpad.tmk, if set. The PIN "typed" on the pad is the system property pos.pin: digits are
 * the PIN, "" is Enter alone, any other text is Cancel, and unset means nobody types (timeout).
 * setKey(keyType, masterKey, userKey, algorithm) picks the key for encrypt, inputPIN and
 * calculateMac; algorithm 1 is triple DES, 0 DES with the key's first half.
 */
#include <jni.h>
#include <string.h>

void des_block(const unsigned char *key, int keyLength, const unsigned char *in, unsigned char *out, int decrypt);
int rsa_key_block(const unsigned char *block, int length, unsigned char *key);

#define CANCELLED -65792
#define TIMEOUT -65646

static unsigned char masterKeys[10][16], userKeys[10][2][16];
static int masterLengths[10], userLengths[10][2];
static int master = -1, user, algorithm, callbackOn;

static jstring property(JNIEnv *env, const char *name) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
}

static int nibble(char c) {
	return c <= '9' ? c - '0' : (c | 0x20) - 'a' + 10;
}

/* Enciphers one block with the key chosen by setKey; -1 when it is not loaded. */
static int cipher(const unsigned char *in, unsigned char *out) {
	if (master < 0 || userLengths[master][user] == 0) {
		return -1;
	}
	int length = algorithm == 1 ? userLengths[master][user] : 8;
	des_block(userKeys[master][user], length, in, out, 0);
	return 0;
}

static int setMaster(int index, const unsigned char *key, int length) {
	if (index < 0 || index > 9 || (length != 8 && length != 16)) {
		return -1;
	}
	memcpy(masterKeys[index], key, length);
	masterLengths[index] = length;
	userLengths[index][0] = userLengths[index][1] = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_open(JNIEnv *env, jclass c, jbyteArray sign, jint length) {
	jstring tmk = property(env, "pos.pinpad.tmk");
	if (tmk != NULL) {
		const char *hex = (*env)->GetStringUTFChars(env, tmk, NULL);
		unsigned char key[16];
		int n = strlen(hex) / 2;
		for (int i = 0; i < n && i < 16; i++) {
			key[i] = nibble(hex[2 * i]) << 4 | nibble(hex[2 * i + 1]);
		}
		for (int i = 0; i < 10; i++) {
			if (masterLengths[i] == 0) {
				setMaster(i, key, n);
			}
		}
		(*env)->ReleaseStringUTFChars(env, tmk, hex);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_close(JNIEnv *env, jclass c) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_setText(JNIEnv *env, jclass c, jint id, jbyteArray text, jint length, jint font) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_setPinLength(JNIEnv *env, jclass c, jint min, jint max) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_setPinblockCallback(JNIEnv *env, jclass c) {
	callbackOn = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_setKey(JNIEnv *env, jclass c, jint keyType, jint masterIndex, jint userIndex, jint mode) {
	if (masterIndex < 0 || masterIndex > 9 || userIndex < 0 || userIndex > 1 || userLengths[masterIndex][userIndex] == 0) {
		return -1;
	}
	master = masterIndex;
	user = userIndex;
	algorithm = mode;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_encrypt(JNIEnv *env, jclass c, jbyteArray in, jint length, jbyteArray out) {
	unsigned char data[8], result[8];
	for (int i = 0; i + 8 <= length; i += 8) {
		(*env)->GetByteArrayRegion(env, in, i, 8, (jbyte *) data);
		if (cipher(data, result) < 0) {
			return -1;
		}
		(*env)->SetByteArrayRegion(env, out, i, 8, (jbyte *) result);
	}
	return 0;
}

/* ISO 9564 format 0 PIN block, enciphered; returns the PIN length, 0 for Enter alone. */
JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_inputPIN(JNIEnv *env, jclass c, jbyteArray pan, jint panLength, jbyteArray pinBlock, jint timeout, jint mode) {
	jstring typed = property(env, "pos.pin");
	if (typed == NULL) {
		return TIMEOUT;
	}
	char pin[32], digits[32];
	const char *text = (*env)->GetStringUTFChars(env, typed, NULL);
	int n = strlen(text);
	strncpy(pin, text, sizeof pin - 1);
	pin[sizeof pin - 1] = 0;
	(*env)->ReleaseStringUTFChars(env, typed, text);
	if (n > 12 || strspn(pin, "0123456789") != (size_t) n) {
		return CANCELLED;
	}
	jmethodID callback = (*env)->GetStaticMethodID(env, c, "pinpadCallback", "([B)V");
	for (int i = 1; callbackOn && i <= n + 1; i++) {
		jbyte event[2] = {(jbyte) (i <= n ? i : n), i > n};
		jbyteArray data = (*env)->NewByteArray(env, 2);
		(*env)->SetByteArrayRegion(env, data, 0, 2, event);
		(*env)->CallStaticVoidMethod(env, c, callback, data);
		if ((*env)->ExceptionCheck(env)) {
			return -1;
		}
	}
	if (n == 0) {
		return 0;
	}
	unsigned char block[8], field[8] = {0}, out[8];
	memset(block, 0xFF, 8);
	block[0] = n;
	for (int i = 0; i < n; i++) {
		block[1 + i / 2] = i % 2 ? (block[1 + i / 2] & 0xF0) | (pin[i] - '0') : (pin[i] - '0') << 4 | 0x0F;
	}
	if (panLength > (int) sizeof digits) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, pan, 0, panLength, (jbyte *) digits);
	for (int i = 0; i < 12 && panLength > 12; i++) {
		int d = digits[panLength - 13 + i] - '0';
		field[2 + i / 2] |= i % 2 ? d : d << 4;
	}
	for (int i = 0; i < 8; i++) {
		block[i] ^= field[i];
	}
	if (cipher(block, out) < 0) {
		return -1;
	}
	(*env)->SetByteArrayRegion(env, pinBlock, 0, 8, (jbyte *) out);
	return n;
}

/* Method 0 (X9.9): CBC over the zero-padded data; method 1 (ECB): the XOR of all blocks. */
JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_calculateMac(JNIEnv *env, jclass c, jbyteArray data, jint length, jint method, jbyteArray mac) {
	unsigned char block[8] = {0}, chunk[8];
	for (int i = 0; i < length; i += 8) {
		int n = length - i < 8 ? length - i : 8;
		memset(chunk, 0, 8);
		(*env)->GetByteArrayRegion(env, data, i, n, (jbyte *) chunk);
		for (int j = 0; j < 8; j++) {
			block[j] ^= chunk[j];
		}
		if (method == 0 && cipher(block, block) < 0) {
			return -1;
		}
	}
	if (method == 1 && cipher(block, block) < 0) {
		return -1;
	}
	(*env)->SetByteArrayRegion(env, mac, 0, 8, (jbyte *) block);
	return 0;
}

/* The user key arrives enciphered under master key keyId. */
JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_updateUserKey(JNIEnv *env, jclass c, jint keyId, jint group, jbyteArray key, jint length) {
	if (keyId < 0 || keyId > 9 || group < 0 || group > 1 || masterLengths[keyId] == 0 || (length != 8 && length != 16)) {
		return -1;
	}
	unsigned char data[16];
	(*env)->GetByteArrayRegion(env, key, 0, length, (jbyte *) data);
	for (int i = 0; i < length; i += 8) {
		des_block(masterKeys[keyId], masterLengths[keyId], data + i, userKeys[keyId][group] + i, 1);
	}
	userLengths[keyId][group] = length;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_updateMasterKey(JNIEnv *env, jclass c, jint keyId, jbyteArray in, jint length, jbyteArray check, jint count) {
	unsigned char key[16];
	if (length != 8 && length != 16) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, in, 0, length, (jbyte *) key);
	return setMaster(keyId, key, length);
}

/* The new master key arrives enciphered under the present master key keyIndex. */
JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_updateCipherMasterKey(JNIEnv *env, jclass c, jint keyIndex, jbyteArray in, jint length, jbyteArray check, jint count) {
	unsigned char data[16], key[16];
	if (keyIndex < 0 || keyIndex > 9 || masterLengths[keyIndex] == 0 || (length != 8 && length != 16)) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, in, 0, length, (jbyte *) data);
	for (int i = 0; i < length; i += 8) {
		des_block(masterKeys[keyIndex], masterLengths[keyIndex], data + i, key + i, 1);
	}
	return setMaster(keyIndex, key, length);
}

JNIEXPORT jint JNICALL Java_com_brarovik_jni_PinPadInterface_updateRsaCipherMasterkey(JNIEnv *env, jclass c, jint keyIndex, jbyteArray in, jint length, jbyteArray check, jint count) {
	unsigned char block[512], key[16];
	if (length <= 0 || length > (int) sizeof block) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, in, 0, length, (jbyte *) block);
	return rsa_key_block(block, length, key) < 0 ? -1 : setMaster(keyIndex, key, 16);
}
