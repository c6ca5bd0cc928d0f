/*
 * Keeps one transaction's tags, the card in each reader and the kernel stage in static fields, so
 * all callers share one terminal and one transaction, and emv_trans_initialize must run before
 * each new one. Results go out as messages through Controller.notifyOutboxHandlers and are not
 * returned. Most setters return 0 whatever they are given.
 */
package com.brarovik.jni;

import com.brarovik.fuyou.controller.Controller;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the terminal's EMV kernel and its IC card readers (device library): reader 1 takes
 * inserted cards, reader 2 tapped ones, from the card list (Card). A card that is there when its
 * reader opens is reported as message 501020 (arg 0) by the reader's poll 100 ms later, as the
 * PIN pad opened with the transaction has answered by then; get_card_type() tells the reader. Each
 * emv_process_next() runs the next kernel stage and reports it as message 501010 (arg1, arg2):
 *   1,3  application selected (an AID of the loaded list starts the card's AID), records read
 *   1,4  data authenticated
 *   1,6  online PIN wanted (only when the card goes online)
 *   1,8  first GENERATE AC: the card asks to go online (kernel type 2, a tapped card: its
 *        only cryptogram, the host's answer ends the transaction)
 *   2,2  approved by the card: offline electronic cash (an amount within the EC balance, no
 *        forced online, a kernel type other than 1), or after the host approved
 *   2,3  declined after going online (or when no online result came)
 *   2,4  declined by the card after the host approved (a load on a card without EC)
 *   3,1  no application         3,5  card expired (against the date of tag 9A)
 * The host's answer comes in through emv_set_online_result; the next emv_process_next reports the
 * outcome. An approved load credits the EC balance (9F79) and sets script result DF31; an offline
 * sale debits it. The card keeps a log of its approved transactions for emv_get_card_record.
 */
public class EMVKernelInterface {
	private static final List<byte[]> aids = new ArrayList<>();
	private static final Map<Integer, byte[]> tags = new HashMap<>();
	private static final Card[] slots = new Card[3];
	private static byte[] terminal = new byte[77];
	private static Card card;
	private static int cardType;
	private static int kernelType = 1;
	private static int forceOnline;
	private static int stage;
	private static long amount;
	private static boolean hostApproved;
	private static boolean approved;

	/** The kernel is built into this stand-in: nothing to load. */
	public static int loadEMVKernel(byte[] path, int length) {
		return 0;
	}

	public static int emv_kernel_initialize() {
		aids.clear();
		return 0;
	}

	public static int emv_aidparam_clear() {
		aids.clear();
		return 0;
	}

	public static int emv_aidparam_add(byte[] tlv, int length) {
		byte[] aid = find(tlv, length, 0x9F06);
		if (aid == null) {
			return -1;
		}
		aids.add(aid);
		return 0;
	}

	public static int emv_capkparam_clear() {
		return 0;
	}

	public static int emv_capkparam_add(byte[] tlv, int length) {
		// Only checks that 9F06 and 9F22 are present and stores nothing, so no offline data
		// authentication ever uses the key. An EMV kernel keeps the CA public key to verify the
		// card's certificates.
		return find(tlv, length, 0x9F06) == null || find(tlv, length, 0x9F22) == null ? -1 : 0;
	}

	public static int emv_terminal_param_set(byte[] info) {
		terminal = info.clone();
		terminalTags();
		return 0;
	}

	public static int emv_trans_initialize() {
		tags.clear();
		terminalTags();
		stage = 0;
		amount = 0;
		forceOnline = 0;
		hostApproved = approved = false;
		return 0;
	}

	public static int emv_set_kernel_type(int type) {
		kernelType = type;
		return 0;
	}

	public static int emv_get_kernel_type() {
		return kernelType;
	}

	public static int emv_set_trans_type(int type) {
		tags.put(0x9C, new byte[] {(byte) type});
		return 0;
	}

	/** The amount comes as decimal digits ended by a zero byte. */
	public static int emv_set_trans_amount(byte[] digits) {
		int n = 0;
		while (n < digits.length && digits[n] != 0) {
			n++;
		}
		amount = Long.parseLong(new String(digits, 0, n));
		tags.put(0x9F02, bcd(amount, 6));
		tags.put(0x9F03, new byte[6]);
		return 0;
	}

	public static int emv_set_force_online(int on) {
		forceOnline = on;
		return 0;
	}

	public static int emv_set_fastest_qpboc_process(int on) {
		return 0;
	}

	public static int emv_set_tag_data(int tag, byte[] data, int length) {
		tags.put(tag, Arrays.copyOf(data, length));
		return 0;
	}

	public static int emv_is_tag_present(int tag) {
		return tags.containsKey(tag) ? 0 : -1;
	}

	/** Copies the tag's value and returns the length copied, or -1 when the tag is absent. */
	public static int emv_get_tag_data(int tag, byte[] data, int length) {
		byte[] value = tags.get(tag);
		if (value == null) {
			return -1;
		}
		int n = Math.min(value.length, length);
		System.arraycopy(value, 0, data, 0, n);
		return n;
	}

	/** Writes the present tags of the list as TLV and returns its length (-1: too long). */
	public static int emv_get_tag_list_data(int[] list, int count, byte[] data, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			byte[] value = tags.get(list[i]);
			if (value != null) {
				if (list[i] > 0xFF) {
					out.write(list[i] >> 8);
				}
				out.write(list[i]);
				if (value.length > 127) {
					out.write(0x81);
				}
				out.write(value.length);
				out.writeBytes(value);
			}
		}
		if (out.size() > length) {
			return -1;
		}
		System.arraycopy(out.toByteArray(), 0, data, 0, out.size());
		return out.size();
	}

	public static int emv_get_candidate_list(byte[] data, int length) {
		byte[] label = tags.getOrDefault(0x50, new byte[0]);
		if (card == null || label.length + 1 > length) {
			return 0;
		}
		data[0] = (byte) label.length;
		System.arraycopy(label, 0, data, 1, label.length);
		return 1;
	}

	public static int emv_set_candidate_list_result(int index) {
		// The index is ignored, since emv_get_candidate_list never offers more than one
		// application.
		return 0;
	}

	public static int emv_set_online_pin_entered(int entered) {
		tags.put(0x9F34, entered == 1 ? new byte[] {0x42, 0x03, 0x00} : new byte[] {0x1F, 0x03, 0x02});
		return 0;
	}

	public static int emv_set_pin_bypass_confirmed(int confirmed) {
		return 0;
	}

	public static int emv_set_id_check_result(int result) {
		return 0;
	}

	public static int emv_process_next() {
		Card c = card;
		if (c == null) {
			return -1;
		}
		switch (stage++) {
			case 0:
				return select(c);
			case 1:
				if (kernelType == 2) {
					return generateAc(c);
				}
				return report(1, 4);
			case 2:
				// Online PIN is always requested when the card will go online, and no cardholder
				// verification list is consulted. An EMV kernel chooses the method from the card's
				// CVM list (tag 8E).
				if (!expired(c) && !offline(c)) {
					return report(1, 6);
				}
				return generateAc(c);
			case 3:
				return generateAc(c);
			case 4:
				return report(2, approved ? 2 : hostApproved ? 4 : 3);
			default:
				return -1;
		}
	}

	/** The host's answer: result 1 when it was reached, arc its response code. */
	public static int emv_set_online_result(int result, byte[] arc, byte[] data, int length) {
		Card c = card;
		tags.put(0x8A, Arrays.copyOf(arc, 2));
		hostApproved = result == 1 && arc[0] == '0' && arc[1] == '0';
		boolean load = isLoad();
		approved = hostApproved && c != null && (c.ec || !load);
		if (approved && load) {
			c.balance += amount;
			balanceTags(c);
			tags.put(0xDF31, new byte[] {0x20, 0, 0, 0, 0});
		}
		if (approved) {
			log(c, load ? c.balance - amount : c.balance);
		}
		tags.put(0x9F27, new byte[] {(byte) (approved ? 0x40 : 0x00)});
		cryptogram(c);
		return 0;
	}

	/** Reads the EC balance of the card again into 9F79; -1 for a card without EC. */
	public static int emv_reload_upcash_balance() {
		if (card == null || !card.ec) {
			return -1;
		}
		balanceTags(card);
		return 0;
	}

	/**
	 * Copies the card's log as 45-byte records and returns their count. Transaction log
	 * (transaction type 0x0A): date, time, amount, other amount, country, currency, merchant,
	 * transaction type, ATC. Load log (0x0C), loads only: type, 0, balance before and after, then
	 * the fields that DF4F lists.
	 */
	public static int emv_get_card_record(byte[] data, int length) {
		if (card == null) {
			return 0;
		}
		boolean loads = type() == 0x0C;
		int n = 0;
		for (byte[] entry : card.log) {
			boolean isLoad = entry[0] == 0x60 || entry[0] == 0x62 || entry[0] == 0x63;
			if ((n + 1) * 45 > length || (loads && !isLoad)) {
				continue;
			}
			byte[] r = new byte[45];
			if (!loads) {
				System.arraycopy(entry, 20, r, 0, 6);
				System.arraycopy(entry, 1, r, 6, 6);
				System.arraycopy(entry, 26, r, 18, 4);
				System.arraycopy(entry, 30, r, 22, 20);
				r[42] = entry[0];
				System.arraycopy(entry, 50, r, 43, 2);
			} else {
				r[0] = entry[0];
				System.arraycopy(entry, 8, r, 2, 12);
				System.arraycopy(entry, 20, r, 14, 8);
				System.arraycopy(entry, 30, r, 22, 22);
			}
			System.arraycopy(r, 0, data, n++ * 45, 45);
		}
		return n;
	}

	public static int open_reader(int reader) {
		if (present(reader)) {
			Card c = card;
			new Thread(() -> {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				if (slots[reader] == c) {
					Controller.notifyOutboxHandlers(501020, 0);
				}
			}).start();
		}
		return 0;
	}

	/** Mode 1: the card is already in the reader; fails when there is none. */
	public static int open_reader_ex(int reader, int mode) {
		return present(reader) ? 0 : -1;
	}

	public static int close_reader(int reader) {
		if (slots[reader] != null) {
			slots[reader] = null;
			Card.taken();
		}
		return 0;
	}

	/** 1: the card was inserted, 2: it was tapped. */
	public static int get_card_type() {
		return cardType;
	}

	/**
	 * The card answers SELECT of its own application with 90 00, of any other with 6A 82; READ
	 * BINARY with its number; 80 F8 (mobile chip: the terminal's data) with its number, tracks 2
	 * and 3, expiry and a cryptogram over the terminal's data.
	 */
	public static int transmit_card(byte[] apdu, int length, byte[] response, int responseLength) {
		Card c = slots[1] != null ? slots[1] : slots[2];
		if (c == null || responseLength < 2) {
			return -1;
		}
		int sw = 0x6D00;
		byte[] data = new byte[0];
		if (length > 5 && apdu[1] == (byte) 0xA4) {
			byte[] name = Arrays.copyOfRange(apdu, 5, length);
			byte[] aid = hex(c.aid);
			sw = name.length <= aid.length && Arrays.equals(name, Arrays.copyOf(aid, name.length)) ? 0x9000 : 0x6A82;
		} else if (apdu[1] == (byte) 0xB0 || apdu[1] == (byte) 0xF8) {
			data = apdu[1] == (byte) 0xB0 ? hex(c.pan) : mobile(c, Arrays.copyOfRange(apdu, 5, length));
			sw = 0x9000;
		}
		System.arraycopy(data, 0, response, 0, data.length);
		response[data.length] = (byte) (sw >> 8);
		response[data.length + 1] = (byte) sw;
		return data.length + 2;
	}

	/**
	 * 80 F8's answer: number at 20, track 2's length and digits at 30 and 31, track 3's at 50 and
	 * 52, expiry at 104, and at 108 a cryptogram over the card number and the terminal's data.
	 */
	private static byte[] mobile(Card c, byte[] terminalData) {
		String track2 = c.track2().replace('=', 'D'), track3 = c.track3().replace('=', 'D');
		ByteBuffer r = ByteBuffer.allocate(116);
		r.position(20).put(hex(c.pan));
		r.position(30).put(bcd(track2.length(), 1)).put(hex(track2));
		r.position(50).put(bcd(track3.length(), 2)).put(hex(track3));
		r.position(104).put(hex(c.expiry));
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(c.pan.getBytes());
			r.position(108).put(digest.digest(terminalData), 0, 8);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return r.array();
	}

	private static boolean present(int reader) {
		Card c = Card.presented(reader == 1 ? "insert" : "tap");
		if (c == null) {
			return false;
		}
		slots[reader] = card = c;
		cardType = reader;
		return true;
	}

	private static int select(Card c) {
		byte[] aid = hex(c.aid);
		boolean listed = false;
		for (byte[] a : aids) {
			listed |= a.length <= aid.length && Arrays.equals(a, Arrays.copyOf(aid, a.length));
		}
		if (!listed) {
			stage = 5;
			return report(3, 1);
		}
		tags.put(0x4F, aid);
		tags.put(0x84, aid);
		tags.put(0x9F06, aid);
		tags.put(0x50, "PBOC APP".getBytes());
		tags.put(0x5A, hex(c.pan));
		tags.put(0x57, hex(c.pan + "D" + c.expiry + c.service + "00000"));
		int day = YearMonth.of(2000 + Integer.parseInt(c.expiry.substring(0, 2)), Integer.parseInt(c.expiry.substring(2))).lengthOfMonth();
		tags.put(0x5F24, hex(c.expiry + day));
		tags.put(0x5F34, new byte[] {1});
		tags.put(0x82, new byte[] {0x7C, 0x00});
		tags.put(0x95, new byte[5]);
		tags.put(0x9B, new byte[] {(byte) 0xE8, 0x00});
		tags.put(0x9F10, hex("07010103A0000000"));
		tags.put(0x9F37, hex(String.format("%08X", (int) (Math.random() * Integer.MAX_VALUE))));
		tags.put(0xDF4F, hex("9A039F21039F1A029F4E149F3602"));
		if (c.ec) {
			balanceTags(c);
		}
		return report(1, 3);
	}

	private static int generateAc(Card c) {
		c.atc++;
		tags.put(0x9F36, new byte[] {(byte) (c.atc >> 8), (byte) c.atc});
		if (expired(c)) {
			tags.get(0x95)[1] |= 0x40;
			tags.put(0x9F27, new byte[] {0x00});
			cryptogram(c);
			stage = 5;
			return report(3, 5);
		}
		if (offline(c)) {
			c.balance -= amount;
			balanceTags(c);
			log(c, c.balance + amount);
			tags.put(0x9F27, new byte[] {0x40});
			tags.put(0x8A, "Y1".getBytes());
			tags.put(0x9F74, "ECC001".getBytes());
			cryptogram(c);
			stage = 5;
			return report(2, 2);
		}
		tags.put(0x9F27, new byte[] {(byte) 0x80});
		cryptogram(c);
		stage = 4;
		return report(1, 8);
	}

	private static boolean expired(Card c) {
		byte[] date = tags.get(0x9A);
		String today = date != null ? text(date).substring(0, 4) : LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMM"));
		return c.expiry.compareTo(today) < 0;
	}

	private static boolean offline(Card c) {
		return c.ec && forceOnline == 0 && type() == 0x00 && kernelType != 1 && 0 < amount && amount <= c.balance;
	}

	private static boolean isLoad() {
		int type = type();
		return type == 0x60 || type == 0x62 || type == 0x63;
	}

	private static int type() {
		byte[] type = tags.get(0x9C);
		return type == null ? 0 : type[0] & 0xFF;
	}

	private static int report(int arg1, int arg2) {
		Controller.notifyOutboxHandlers(501010, arg1, arg2);
		return 0;
	}

	private static void balanceTags(Card c) {
		tags.put(0x9F79, bcd(c.balance, 6));
		tags.put(0x9F5D, bcd(c.balance, 6));
	}

	/** Cryptogram 9F26 from the card number, amount, counter, unpredictable number and kind. */
	private static void cryptogram(Card c) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(c.pan.getBytes());
			for (int tag : new int[] {0x9F02, 0x9F36, 0x9F37, 0x9F27}) {
				digest.update(tags.getOrDefault(tag, new byte[0]));
			}
			tags.put(0x9F26, Arrays.copyOf(digest.digest(), 8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Log entry (52 bytes): type, amount (6), balance before (6) and after (6), pad, date (3),
	 * time (3), country (2), currency (2), merchant name (20), ATC (2).
	 */
	private static void log(Card c, long before) {
		byte[] e = new byte[52];
		e[0] = (byte) type();
		System.arraycopy(bcd(amount, 6), 0, e, 1, 6);
		System.arraycopy(bcd(before, 6), 0, e, 8, 6);
		System.arraycopy(bcd(c.balance, 6), 0, e, 14, 6);
		LocalDateTime now = LocalDateTime.now();
		byte[] date = tags.getOrDefault(0x9A, hex(now.format(DateTimeFormatter.ofPattern("yyMMdd"))));
		byte[] time = tags.getOrDefault(0x9F21, hex(now.format(DateTimeFormatter.ofPattern("HHmmss"))));
		System.arraycopy(date, 0, e, 20, 3);
		System.arraycopy(time, 0, e, 23, 3);
		System.arraycopy(terminal, 0, e, 26, 2);
		System.arraycopy(terminal, 18, e, 28, 2);
		System.arraycopy(terminal, 31, e, 30, 20);
		e[50] = (byte) (c.atc >> 8);
		e[51] = (byte) c.atc;
		c.log.add(e);
	}

	private static void terminalTags() {
		tags.put(0x9F1A, Arrays.copyOfRange(terminal, 0, 2));
		tags.put(0x9F1E, Arrays.copyOfRange(terminal, 10, 18));
		tags.put(0x5F2A, Arrays.copyOfRange(terminal, 18, 20));
		tags.put(0x9F33, Arrays.copyOfRange(terminal, 20, 23));
		tags.put(0x9F35, Arrays.copyOfRange(terminal, 23, 24));
		tags.put(0x9F40, Arrays.copyOfRange(terminal, 25, 30));
	}

	/** The value of a tag in BER-TLV data, or null. */
	private static byte[] find(byte[] tlv, int length, int wanted) {
		for (int i = 0; i < length; ) {
			int tag = tlv[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				do {
					tag = (tag << 8) | (tlv[i] & 0xFF);
				} while ((tlv[i++] & 0x80) != 0);
			}
			int len = tlv[i++] & 0xFF;
			if (len > 0x80) {
				int bytes = len & 0x7F;
				len = 0;
				while (bytes-- > 0) {
					len = (len << 8) | (tlv[i++] & 0xFF);
				}
			}
			if (tag == wanted) {
				return Arrays.copyOfRange(tlv, i, i + len);
			}
			i += len;
		}
		return null;
	}

	private static byte[] bcd(long value, int length) {
		return hex(String.format("%0" + length * 2 + "d", value));
	}

	/** Hex digits to bytes; an odd count is padded with F. */
	private static byte[] hex(String digits) {
		if (digits.length() % 2 != 0) {
			digits += "F";
		}
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static String text(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02X", b));
		}
		return s.toString();
	}
}
