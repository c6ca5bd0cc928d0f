package com.brarovik.jni;

/*
 * Stand-in for the terminal's JBIG image encoder (device library), used for the signature
 * upload. No JBIG encoder is at hand here: the image bytes are handed back as they are.
 */
public class JbigInterface {
	public static byte[] encodeBitmap(byte[] image) {
		return image == null ? null : image.clone();
	}
}
