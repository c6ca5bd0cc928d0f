/*
 * Prints two slices of one array through BasicPrinter, with pos.printer.out naming a temporary
 * file. It expects RECEIPT and then TAIL, with the dash at index 7 left out.
 */
package com.brarovik.fuyou.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BasicPrinterTest {
	@Test
	public void printsOnlyTheAskedRange() throws Exception {
		File out = File.createTempFile("printer", ".out");
		String was = System.setProperty("pos.printer.out", out.getPath());
		try {
			byte[] line = "RECEIPT-TAIL".getBytes();
			BasicPrinter.print(line, 0, 7);
			BasicPrinter.print(line, 8, 4);
			assertEquals("RECEIPTTAIL", new String(Files.readAllBytes(out.toPath())));
		} finally {
			// Puts the property back as it was, or clears it if it was unset.
			if (was == null) {
				System.clearProperty("pos.printer.out");
			} else {
				System.setProperty("pos.printer.out", was);
			}
			out.delete();
		}
	}
}
