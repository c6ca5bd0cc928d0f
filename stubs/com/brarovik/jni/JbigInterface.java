package com.brarovik.jni;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brarovik.fuyou.service.PrinterBitmapUtil;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/*
 * Stand-in for the terminal's JBIG image encoder (device library), used for the signature
 * upload. No JBIG encoder is at hand here: the image is made bi-level as the printer takes it
 * (PrinterBitmapUtil.dots) and compressed with Deflate, after its width and height (two bytes
 * each, high byte first). Bytes that are no image are handed back as they are.
 */
public class JbigInterface {
	public static byte[] encodeBitmap(byte[] image) {
		Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
		if (bitmap == null)
			return image == null ? null : image.clone();
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(width >> 8);
		out.write(width);
		out.write(height >> 8);
		out.write(height);
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(PrinterBitmapUtil.dots(bitmap, 0));
		deflater.finish();
		byte[] buffer = new byte[512];
		while (!deflater.finished())
			out.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		return out.toByteArray();
	}
}
