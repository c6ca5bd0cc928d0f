/*
 * Stand-in for the terminal's RSA library (librsaDec), which deciphers a master key sent under
 * the terminal's RSA key. No such private key is on this machine: the key block is taken as it
 * comes, the key being its last 16 bytes (where a deciphered PKCS#1 block carries it).
 */
#include <string.h>

/* Writes the 16-byte key into key and returns 16, or -1 when the block is shorter. */
int rsa_key_block(const unsigned char *block, int length, unsigned char *key) {
	if (length < 16) {
		return -1;
	}
	memcpy(key, block + length - 16, 16);
	return 16;
}
