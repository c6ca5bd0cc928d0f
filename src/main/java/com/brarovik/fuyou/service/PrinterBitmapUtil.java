/*
 * Turns an Android bitmap into a one-bit raster and sends it to the printer in a single write
 * through PrinterInterface. dots does the pixel work, and printBitmap puts the 8-byte GS v 0
 * header in front of its output. Both compute the same row width, so header and data always agree.
 */
package com.brarovik.fuyou.service;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brarovik.jni.PrinterInterface;

/**
 * Prints a bitmap as one raster image (GS v 0): a dot is black where the pixel is opaque and
 * dark. left shifts the image right by that many dots; mode is the raster mode byte.
 */
public class PrinterBitmapUtil {
	public static void printBitmap(Bitmap bitmap, int left, int mode) {
		if (bitmap == null) {
			return;
		}
		int height = bitmap.getHeight();
		// The row width counts the left margin dots too and rounds up to whole bytes; for example
		// left 4 and width 380 give (4 + 380 + 7) / 8 = 48.
		int rowBytes = (left + bitmap.getWidth() + 7) / 8;
		byte[] dots = dots(bitmap, left);
		byte[] data = new byte[8 + dots.length];
		data[0] = 0x1D;
		data[1] = 'v';
		data[2] = '0';
		data[3] = (byte) mode;
		// Width in bytes and height in dots each go as two bytes, low byte first, as the GS v 0
		// header expects.
		data[4] = (byte) rowBytes;
		data[5] = (byte) (rowBytes >> 8);
		data[6] = (byte) height;
		data[7] = (byte) (height >> 8);
		System.arraycopy(dots, 0, data, 8, dots.length);
		PrinterInterface.write(data, data.length);
	}

	/**
	 * The bitmap one bit a dot, rows padded to whole bytes, first dot in the high bit, left dots
	 * blank before each row: set where the pixel is opaque and dark.
	 */
	public static byte[] dots(Bitmap bitmap, int left) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int rowBytes = (left + width + 7) / 8;
		byte[] dots = new byte[rowBytes * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = bitmap.getPixel(x, y);
				// Grey is the plain mean of the three channels, so a grey of 128 stays blank and
				// 127 prints; a pixel at alpha 127 or less never prints.
				int grey = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
				if (Color.alpha(pixel) > 127 && grey < 128) {
					int dot = left + x;
					// Bit 7 of each byte is the leftmost dot; for example dot 10 sets 0x80 >> 2 =
					// 0x20 in byte 10 / 8 = 1 of its row.
					dots[y * rowBytes + dot / 8] |= (byte) (0x80 >> (dot % 8));
				}
			}
		}
		return dots;
	}
}
