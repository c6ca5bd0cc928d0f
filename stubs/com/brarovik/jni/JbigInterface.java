package com.brarovik.jni;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/*
 * Stand-in for the terminal's JBIG image encoder (device library), used for the signature
 * upload. No JBIG encoder is at hand here: the image is made bi-level (one bit a pixel, set for a
 * dark pixel, rows padded to whole bytes) and compressed with Deflate, after its width and height
 * (two bytes each, high byte first). Bytes that are no image are handed back as they are.
 */
public class JbigInterface {
	public static byte[] encodeBitmap(byte[] image) {
		Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
		if (bitmap == null)
			return image == null ? null : image.clone();
		int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
		byte[] bits = new byte[rowBytes * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int pixel = bitmap.getPixel(x, y);
				if (Color.alpha(pixel) > 127 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384)
					bits[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(width >> 8);
		out.write(width);
		out.write(height >> 8);
		out.write(height);
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(bits);
		deflater.finish();
		byte[] buffer = new byte[512];
		while (!deflater.finished())
			out.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		return out.toByteArray();
	}
}
