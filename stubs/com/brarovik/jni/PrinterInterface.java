package com.brarovik.jni;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the terminal's thermal printer (device library), 58 mm paper, 32 columns, no
 * cutter. What is printed is appended as UTF-8 text to the file named by the system property
 * pos.printer.out (with no such setting it is dropped): the text (GB2312, as the device takes
 * it) with its line feeds, "----8<----" where paper is cut, "[image WxH]" for a raster image
 * (GS v 0); the other commands of PrinterCommand leave no trace. pos.printer.paper=out makes
 * query() report that the paper ran out (0; 1 while there is paper).
 */
public class PrinterInterface {
	public static int open() {
		return 0;
	}

	public static int close() {
		return 0;
	}

	public static int begin() {
		return 0;
	}

	public static int end() {
		return 0;
	}

	public static int query() {
		return "out".equals(System.getProperty("pos.printer.paper")) ? 0 : 1;
	}

	/** Fills 4 property bytes: wide paper, cutter, small font; all 0 here. */
	public static int getProperty(byte[] property, int length) {
		for (int i = 0; i < length && i < property.length; i++) {
			property[i] = 0;
		}
		return 0;
	}

	public static synchronized int write(byte[] data, int length) {
		String path = System.getProperty("pos.printer.out");
		if (path == null) {
			return length;
		}
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int i = 0; i < length; ) {
			int b = data[i] & 0xFF;
			if (b != 0x1B && b != 0x1C && b != 0x1D) {
				text.write(b);
				i++;
				continue;
			}
			int code = i + 1 < length ? data[i + 1] : 0;
			if (b == 0x1D && code == 'v') {
				int width = (data[i + 4] & 0xFF) + ((data[i + 5] & 0xFF) << 8);
				int height = (data[i + 6] & 0xFF) + ((data[i + 7] & 0xFF) << 8);
				text.writeBytes(("[image " + width * 8 + "x" + height + "]\n").getBytes());
				i += 8 + width * height;
				continue;
			}
			if (b == 0x1D && code == 'V') {
				text.writeBytes("----8<----\n".getBytes());
			} else if (b == 0x1B && code == 'd') {
				text.writeBytes("\n".repeat(data[i + 2]).getBytes());
			}
			i += code == '@' ? 2 : 3;
		}
		String out = new String(text.toByteArray(), Charset.forName("GB2312"));
		try (FileOutputStream file = new FileOutputStream(path, true)) {
			file.write(out.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return -1;
		}
		return length;
	}
}
