package com.brarovik.fuyou.app;

/**
 * 16 字节 (128 bit) 常量
 */
public interface ByteConstants {
	/**
	 * Implicitly public static final; only the reference is fixed, the elements stay writable.
	 */
	byte[] codeBytes = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };//length 16Byte

}
