/*
 * Static helpers that drive the receipt printer through PrinterInterface. Text is encoded in the
 * current encoding and written as bytes, while formatting, feeds and cuts are command bytes from
 * PrinterCommand. openPrinter must run first: it opens and initialises the device and fills
 * paperWidth, canCutPaper and canSmallFont, which the layout helpers read. closePrinter ends the
 * session. All state is static and shared by every caller.
 */
package com.brarovik.fuyou.service;

import com.brarovik.jni.PrinterCommand;
import com.brarovik.jni.PrinterInterface;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.HexUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BasicPrinter extends DeviceService {
	private static String encoding = "GB2312";
	public static boolean canCutPaper = false;
	public static int paperWidth = 0;
	public static boolean canSmallFont = false;

	public BasicPrinter() {
	}

	/**
	 * Returns the previous encoding so a caller can restore it.
	 */
	public String setEncoding(String newEncoding) {
		String oldEncoding = encoding;
		encoding = newEncoding;
		return oldEncoding;
	}

	public static void println(String format, Object... args) {
		printf(format, args);
		feedline();
	}

	public static void println(String s) {
		print(s);
		feedline();
	}

	public static void printf(String format, Object... args) {
		// A null or empty format prints nothing; with no args the format is printed as it stands,
		// so a literal % needs no escaping.
		if (null != format && format.length() > 0) {
			if (args.length > 0) {
				format = String.format(format, args);
			}
			print(format);
		}
	}

	public static void print(String s) {
		if (null != s && s.length() > 0) {
			// Each newline becomes a feedline command instead of a byte. Example: AB, newline,
			// newline, C writes AB, feeds, feeds again for the empty segment, then writes C with
			// no feed after it.
			for (int processed = 0, max = s.length(), limit = max; processed < max; processed = limit + 1) {
				int newline = s.indexOf('\n', processed);
				limit = newline;
				if (limit < 0) {
					limit = max;
				}
				if (processed < limit){
	 				try {
						byte[] bytes = s.substring(processed, limit).getBytes(encoding);
						PrinterInterface.write(bytes, bytes.length);
					} catch (UnsupportedEncodingException e) {
						// segment is skipped when the encoding is not supported
					}
				}
				// True exactly when a newline was found, since indexOf never returns a position
				// below processed; a segment whose encoding failed still gets its feed.
				if (processed <= newline) {
					feedline();
				}
			}
		}
	}

	public static void print(byte[] bytes) {
		if (bytes != null && bytes.length > 0) {
			PrinterInterface.write(bytes, bytes.length);
		}
	}

	public static void print(byte[] bytes, int offset, int length) {
		if (bytes != null && 0 <= offset && 0 < length && offset + length <= bytes.length) {
			// With offset 0 the original array goes out unchanged, and length limits how much of
			// it is written.
			if (0 < offset) {
				byte[] tmp = new byte[length];
				System.arraycopy(bytes, offset, tmp, 0, length);
				bytes = tmp;
			}
			PrinterInterface.write(bytes, length);
		}
	}

	public static void setAlignMode(int n) {
		print(PrinterCommand.setAlignMode(n));
	}

	public static void setFontBold(int n) {
		print(PrinterCommand.setFontBold(n));
	}

	public static void setFontEnlarge(int n) {
		print(PrinterCommand.setFontEnlarge(n));
	}

	public static void setFontSmall(int n) {
		print(PrinterCommand.setFont(1));
		print(PrinterCommand.setFontCN(1));
	}

	public static void setHeatTime(int heatTime) {
		print(PrinterCommand.setHeatTime(heatTime));
	}

	public static void setLineHeight(int n) {
		print(PrinterCommand.setLineHeight(n));
	}

	public static void feedline(int n) {
		print(PrinterCommand.feedLine(n));
	}

	public static void feedline() {
		print(PrinterCommand.linefeed());
	}

	public static boolean openPrinter(int enlarge, int aln, int bld) {
		// A negative result from open means failure, and nothing else is sent then.
		boolean ok = (PrinterInterface.open() >= 0);
		if (ok) {
			PrinterInterface.begin();
			print(PrinterCommand.init());
			setAlignMode(aln);
			setFontBold(bld);

			canCutPaper = false;
			// Defaults of 32 columns and no cutter, kept when getProperty fails.
			paperWidth = 32;	
		    byte[] propBytes = new byte[4];
		    if (PrinterInterface.getProperty(propBytes, 4) >= 0) {
				if (propBytes[0] == 1) {
					paperWidth = 48;
				}
				if (propBytes[1] == 1) {
					canCutPaper = true;
				}
				if (propBytes[2] == 1) {
					// Small font widens the line: 32 columns become 42 and 48 become 62.
					paperWidth = (32 == paperWidth) ? 42 : 62;
					canSmallFont = true;
					setFontSmall(1);
					setLineHeight(24);
				}
		    }
		}
		return ok;
	}

	public static void closePrinter() {
		PrinterInterface.end();
		PrinterInterface.close();
	}

	public static void println_LabelValue(String name, String value) {
		print(name);
		println(value);
	}
	public static void println_LabelValue(int id, String value) {
		println_LabelValue(appState.getStringRes(id), value);
	}
	public static void println_LabelValue(String name, long value) {
		println_LabelValue(name, Long.toString(value));
	}
	public static void println_LabelAmount(String name, long amount) {
		println_LabelValue(name, AmountFormatter.format(amount));
	}
	public static void println_LabelCountAmount(String name, int count, long amount) {
		// Name padded to 7 columns, count to 3 and the formatted amount right-aligned in 17, 27
		// columns in all.
		println("%-7s%3d%17s", name, count, AmountFormatter.format(amount));	
	}

	public static void println_LabelCountAmount(String name, int labelLen, int count, long amount) {
		// The name field is 12 minus labelLen wide, so labelLen 4 gives %-8s.
		println("%-"+(12-labelLen)+"s%3d%17s", name, count, AmountFormatter.format(amount));	
	}

	public static int paperWidth() {
		return paperWidth;
	}

	public static boolean widePaper() {
		// True for the 42, 48 and 62 column widths that openPrinter can set.
		return 32 < paperWidth;
	}

	public static void cutPaper(int nLines) {
		if (canCutPaper) {
			print(PrinterCommand.cutPaper());
		} else {
			feedline(nLines);
		}
	}

	public static void println_Seperator() {
		println_Seperator('-');
	}

	public static void println_Seperator(char sep) {
		// Before openPrinter, paperWidth is 0, so the line is empty and only the feed goes out.
		char[] seperators = new char[paperWidth()];
		Arrays.fill(seperators, sep);
		println(String.valueOf(seperators));
	}

	public static void println_If(String line) {
		if (!HexUtils.isBlank(line)) {
			println(line);
		}
	}
	
	public static void println_LV_If (String label, String value) {
		if (!HexUtils.isBlank(value)){
			println_LabelValue(label, value);
		}
	}

	public static boolean isPaperOut() {
		int status = -1;
		// Opens the device on its own and closes it again; a failed open leaves status -1, so only
		// a query result of 0 returns true.
		if (PrinterInterface.open() >= 0) {
			status = PrinterInterface.query();
			PrinterInterface.close();
		}
		return status == 0;
	}
}
