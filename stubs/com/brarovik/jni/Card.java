/*
 * Rereads the whole card file on every presented() call, so edits take effect at once, and returns
 * null instead of failing when the file cannot be read; a repeated card number gives back the same
 * Card.
 */
package com.brarovik.jni;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the person at the terminal, used by the device library stand-ins: the cards that
 * are swiped, inserted or tapped. They come from the data file named by the system property
 * pos.cards (default stubs/cards.txt), one card a line, presented in turn:
 *   swipe|insert|tap  card-number  expiry-YYMM  service-code  [EC balance in fen]  [AID]
 * Blank lines and lines starting with '#' are skipped. A card stays at its reader until that
 * reader has read it and closed (a swiped card, until its tracks are read); then the next line
 * is presented. Naming another file starts again at its first line. A card keeps its balance,
 * counter and log for the whole run.
 */
final class Card {
	final String pan, expiry, service, aid;
	final boolean ec;
	long balance;
	int atc;
	final List<byte[]> log = new ArrayList<>();

	private static final Map<String, Card> known = new HashMap<>();
	private static String file;
	private static int next;

	private Card(String[] f) {
		pan = f[1];
		expiry = f[2];
		service = f[3];
		ec = f.length > 4;
		balance = ec ? Long.parseLong(f[4]) : 0;
		aid = f.length > 5 ? f[5] : "A000000333010101";
	}

	/** The card now held to the reader that takes cards this way, or null. */
	static synchronized Card presented(String way) {
		String path = System.getProperty("pos.cards", "stubs/cards.txt");
		if (!path.equals(file)) {
			file = path;
			next = 0;
		}
		List<String> lines = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					lines.add(line.trim());
				}
			}
		} catch (IOException e) {
			return null;
		}
		if (next >= lines.size()) {
			return null;
		}
		String[] f = lines.get(next).split("\\s+");
		if (!f[0].equals(way)) {
			return null;
		}
		Card card = known.get(f[1]);
		if (card == null) {
			card = new Card(f);
			known.put(f[1], card);
		}
		return card;
	}

	/** The card that was read is taken away; the next one is presented. */
	static synchronized void taken() {
		next++;
	}

	String track2() {
		return pan + "=" + expiry + service + "00000";
	}

	String track3() {
		return "99" + pan + "=156" + "0".repeat(24) + "=" + expiry;
	}
}
