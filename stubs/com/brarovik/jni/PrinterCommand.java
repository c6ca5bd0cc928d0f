package com.brarovik.jni;

/*
 * Stand-in for the terminal's printer command set (device library): each method gives the
 * ESC/POS-style command bytes that the printer stand-in (PrinterInterface) takes. Every command
 * is 3 bytes long, except init (2) and linefeed (1).
 */
public class PrinterCommand {
	private static byte[] command(int prefix, int code, int n) {
		return new byte[] {(byte) prefix, (byte) code, (byte) n};
	}

	public static byte[] init() {
		return new byte[] {0x1B, '@'};
	}

	public static byte[] linefeed() {
		return new byte[] {0x0A};
	}

	public static byte[] feedLine(int n) {
		return command(0x1B, 'd', n);
	}

	public static byte[] setAlignMode(int n) {
		return command(0x1B, 'a', n);
	}

	public static byte[] setFontBold(int n) {
		return command(0x1B, 'E', n);
	}

	public static byte[] setFontEnlarge(int n) {
		return command(0x1D, '!', n);
	}

	public static byte[] setFont(int n) {
		return command(0x1B, 'M', n);
	}

	public static byte[] setFontCN(int n) {
		return command(0x1C, '!', n);
	}

	public static byte[] setHeatTime(int n) {
		return command(0x1B, '7', n);
	}

	public static byte[] setLineHeight(int n) {
		return command(0x1B, '3', n);
	}

	public static byte[] cutPaper() {
		return command(0x1D, 'V', 1);
	}
}
