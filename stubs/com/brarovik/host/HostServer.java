/*
 * Keeps every key, balance, record and terminal id only in this process's memory, so all of it is
 * lost when the process stops. It decides each card request itself, where an acquirer's host
 * passes card requests on to the issuer of the card.
 */
package com.brarovik.host;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the acquirer's host, which this machine lacks: a small ISO 8583 server on this
 * machine that the terminal's host address settings (priIP/priPort) point at. It reads the
 * terminal's framing (2-byte length, TPDU, header, message), unpacks the request with the field
 * layout of iso8583.FieldSpecs, and answers sign-on (working keys under the master key, with check
 * values), sign-off, financial messages, uploads (signatures kept with their transactions),
 * reversals, settlement and the downloads from what it approved and keeps: card balances, records
 * per terminal and batch, the keys it handed out. A request from a terminal without working keys
 * here (not signed on under its TID) gets 77.
 * Start: java com.brarovik.host.HostServer [port] (0 picks a free port and prints it). Settings
 * (Properties or -D): host.bind (listen address, default all), host.tmk (master key, 32 hex,
 * default random and printed), host.pin (the cards' PIN, default 123456, the one that run.sh
 * types), host.balance (opening balance in cents), host.blacklist (lost cards, comma separated),
 * host.tid / host.mid / host.merchant / host.timeout (what the parameter download hands out),
 * host.acquirer (its institution code), host.drop (amount in cents of the financial request that is
 * booked but gets no answer, as on a dropped line).
 */
public class HostServer {
	// FieldSpecs' layout: length and type of fields 0 to 64 (4 BCD, 5/6 LL/LLL BCD, 8/12 ASCII,
	// 13 LL bytes, 10/14 LLL bytes, 0 binary bits)
	static final int[] LEN = { 4, 64, 19, 6, 12, 12, 12, 10, 8, 8, 8, 6, 6, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 2,
			2, 1, 8, 8, 8, 8, 11, 11, 28, 37, 104, 12, 6, 2, 3, 8, 15, 40, 25, 76, 999, 999, 999, 3, 3, 3, 64, 16, 120,
			999, 999, 999, 999, 999, 999, 999, 999, 999, 64 };
	static final int[] TYPE = { 4, 0, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
			4, 4, 4, 5, 5, 5, 5, 6, 8, 8, 8, 8, 12, 12, 12, 13, 13, 14, 14, 6, 8, 8, 8, 0, 4, 10, 14, 14, 14, 14, 14, 6,
			6, 14, 14, 0 };
	static final int[] ECHO = { 2, 3, 4, 11, 14, 22, 25, 41, 42, 49, 60 };
	// field 60.1 type codes the terminal's batch totals count as debit and as credit
	static final String DEBIT = "22 54 20 24 36 30", CREDIT = "23 53 21 25 27 46 48";
	static final String[] AIDS = { "A000000333010101", "A000000333010102" };
	static final byte[] RID = hex("A000000333");

	/** One message as the terminal frames it, without the length: 16 header bytes, MTI, bitmap, fields. */
	public static final class Msg {
		public byte[] header = new byte[16];
		public String mti;
		final TreeMap<Integer, byte[]> fields = new TreeMap<>();
		final Map<Integer, Integer> digits = new HashMap<>();
		byte[] raw;
		int macEnd;

		public boolean has(int f) {
			return fields.containsKey(f);
		}

		public byte[] bin(int f) {
			return fields.get(f);
		}

		/** Text of a field: BCD fields as their digits, the others as ASCII. */
		public String str(int f) {
			byte[] v = fields.get(f);
			if (v == null)
				return "";
			if (TYPE[f] != 4 && TYPE[f] != 5 && TYPE[f] != 6)
				return new String(v, StandardCharsets.ISO_8859_1);
			return hex(v).substring(0, TYPE[f] == 4 ? LEN[f] : digits.get(f));
		}

		/** BCD fields take digits (left aligned), the others ASCII (fixed ones padded with spaces). */
		public Msg set(int f, String v) {
			if (TYPE[f] == 4 || TYPE[f] == 5 || TYPE[f] == 6)
				return set(f, hex(v.length() % 2 == 0 ? v : v + "0"), v.length());
			if (TYPE[f] == 8 || TYPE[f] == 12)
				v = String.format("%-" + LEN[f] + "s", v).substring(0, LEN[f]);
			return set(f, v.getBytes(StandardCharsets.ISO_8859_1), 0);
		}

		public Msg set(int f, byte[] v, int nDigits) {
			fields.put(f, v);
			digits.put(f, nDigits);
			return this;
		}

		public static Msg parse(byte[] body, int len) {
			Msg m = new Msg();
			m.raw = body;
			System.arraycopy(body, 0, m.header, 0, 16);
			m.mti = hex(Arrays.copyOfRange(body, 16, 18));
			int p = 26;
			for (int f = 2; f <= 64; f++) {
				if ((body[18 + (f - 1) / 8] & (0x80 >> ((f - 1) % 8))) == 0)
					continue;
				int t = TYPE[f], n = 0, cnt;
				if (t == 5 || t == 13)
					n = bcd(body[p++]);
				else if (t == 6 || t == 10 || t == 14)
					n = bcd(body[p++]) * 100 + bcd(body[p++]);
				cnt = t == 0 ? LEN[f] / 8 : t == 4 ? (LEN[f] + 1) / 2 : t == 8 || t == 12 ? LEN[f]
						: t == 5 || t == 6 ? (n + 1) / 2 : n;
				if (f == 64)
					m.macEnd = p;
				if (p + cnt > len)
					throw new IllegalArgumentException("field " + f + " runs past the message");
				m.set(f, Arrays.copyOfRange(body, p, p += cnt), n);
			}
			return m;
		}

		public byte[] pack() {
			byte[] out = new byte[2048];
			System.arraycopy(header, 0, out, 0, 16);
			System.arraycopy(hex(mti), 0, out, 16, 2);
			int p = 26;
			for (Map.Entry<Integer, byte[]> e : fields.entrySet()) {
				int f = e.getKey(), t = TYPE[f], n = t == 5 || t == 6 ? digits.get(f) : e.getValue().length;
				out[18 + (f - 1) / 8] |= 0x80 >> ((f - 1) % 8);
				if (t == 5 || t == 13)
					out[p++] = (byte) (n / 10 * 16 + n % 10);
				else if (t == 6 || t == 10 || t == 14) {
					out[p++] = (byte) (n / 100);
					out[p++] = (byte) (n % 100 / 10 * 16 + n % 10);
				}
				if (f == 64)
					macEnd = p;
				System.arraycopy(e.getValue(), 0, out, p, e.getValue().length);
				p += e.getValue().length;
			}
			return raw = Arrays.copyOf(out, p);
		}

		/** Packs with a MAC in field 64, computed as the terminal does over MTI to field 63. */
		public byte[] packWithMac(byte[] mak) throws GeneralSecurityException {
			set(64, new byte[8], 0);
			byte[] out = pack();
			System.arraycopy(mac(mak, out, 16, macEnd - 16), 0, out, macEnd, 8);
			return out;
		}
	}

	static final class Term {
		byte[] pik, mak, tdk;
		// the key its messages are encrypted under: the MAC key of its last sign-on, kept after a
		// sign-off and under the TID that a parameter download gives it
		byte[] data;
		int settled = -1;
	}

	static final class Rec {
		String tid, type, trace, rrn = "", auth = "", pan;
		int batch, state; // state 0 standing, 1 voided or used, 2 reversed
		long amount, delta, refunded;
		boolean foreign;
		Rec orig;
		byte[] sign;
	}

	private final Properties settings;
	private final byte[] tmk;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Term> terms = new HashMap<>();
	private final Map<String, String> tidBySerial = new HashMap<>();
	private final Map<String, Long> balances = new HashMap<>();
	private final List<Rec> recs = new ArrayList<>();
	private final List<Socket> clients = new ArrayList<>();
	private byte[][] capk; // modulus, exponent, generated on first use
	private int seq;
	private ServerSocket server;

	public HostServer(Properties settings) {
		this.settings = settings;
		String k = setting("host.tmk", null);
		// Without host.tmk every run has a new master key, so terminals must load it again after
		// each restart. An acquirer keeps a terminal's master key from one run to the next.
		tmk = k != null ? hex(k) : new byte[16];
		if (k == null)
			random.nextBytes(tmk);
		seq = random.nextInt(900000);
	}

	private String setting(String key, String def) {
		return settings.getProperty(key, System.getProperty(key, def));
	}

	public synchronized void start(int port) throws IOException {
		String bind = setting("host.bind", null);
		server = new ServerSocket(port, 50, bind == null ? null : InetAddress.getByName(bind));
		Thread t = new Thread(this::acceptLoop, "host-accept");
		t.setDaemon(true);
		t.start();
	}

	/** The signature kept with the transaction of this reference number, as the terminal sent it, or null. */
	public synchronized byte[] signature(String rrn) {
		for (Rec r : recs)
			if (r.rrn.equals(rrn))
				return r.sign;
		return null;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized void stop() throws IOException {
		server.close();
		for (Socket s : clients)
			s.close();
	}

	private void acceptLoop() {
		try {
			while (true) {
				Socket s = server.accept();
				synchronized (this) {
					clients.add(s);
				}
				Thread t = new Thread(() -> serve(s), "host-conn");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException closed) {
		}
	}

	// one connection: requests answered in turn until the terminal closes it
	private void serve(Socket s) {
		try (Socket c = s) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			while (true) {
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				byte[] rs = answer(body);
				if (rs == null)
					continue;
				byte[] framed = new byte[rs.length + 2];
				framed[0] = (byte) (rs.length >> 8);
				framed[1] = (byte) rs.length;
				System.arraycopy(rs, 0, framed, 2, rs.length);
				out.write(framed);
				out.flush();
			}
		} catch (Exception e) { // the end of the connection, or a message that can't be unpacked: it closes
			if (!(e instanceof EOFException || e instanceof SocketException))
				System.err.println("host: " + e);
		}
	}

	synchronized byte[] answer(byte[] body) throws GeneralSecurityException {
		Term t = terms.get(hex(Arrays.copyOfRange(body, 11, 15))); // the header carries the TID
		boolean enc = body[15] == 1;
		int n = (body.length - 16) & ~7;
		byte[] data = t == null ? null : t.data;
		if (enc && data == null)
			throw new GeneralSecurityException("an encrypted message from a terminal it gave no key");
		if (enc) // the whole message after the header, ECB under the MAC key
			System.arraycopy(des(data, Arrays.copyOfRange(body, 16, 16 + n), false), 0, body, 16, n);
		Msg rq = Msg.parse(body, body.length), rs = new Msg();
		String tid = rq.has(41) ? rq.str(41).trim() : hex(Arrays.copyOfRange(body, 11, 15));
		t = terms.computeIfAbsent(tid, k -> new Term());
		rs.header = rq.header.clone();
		System.arraycopy(rq.header, 1, rs.header, 3, 2); // TPDU: source and destination change places
		System.arraycopy(rq.header, 3, rs.header, 1, 2);
		rs.mti = rq.mti.substring(0, 2) + (char) (rq.mti.charAt(2) + 1) + rq.mti.charAt(3);
		for (int f : ECHO)
			if (rq.has(f))
				rs.set(f, rq.bin(f), rq.digits.get(f));
		LocalDateTime now = LocalDateTime.now();
		rs.set(12, now.format(DateTimeFormatter.ofPattern("HHmmss")));
		rs.set(13, now.format(DateTimeFormatter.ofPattern("MMdd")));
		String f60 = rq.str(60), type = f60.length() >= 2 ? f60.substring(0, 2) : "";
		String rc;
		if (rq.has(64) && t.mak == null)
			rc = "77";
		else if (rq.has(64) && !Arrays.equals(rq.bin(64), mac(t.mak, rq.raw, 16, rq.macEnd - 16)))
			rc = "A0";
		else if (rq.mti.startsWith("08"))
			rc = network(rq, rs, t, tid, f60.length() >= 11 ? f60.substring(8, 11) : "");
		else if (t.mak == null)
			rc = "77";
		else if (rq.mti.equals("0500"))
			rc = settle(rq, rs, t, tid);
		else if (rq.mti.equals("0400")) {
			Rec r = find(tid, x -> x.trace.equals(rq.str(11)) && x.batch == batch(f60));
			if (r != null)
				undo(r);
			rc = "00"; // an unknown original never reached the host: nothing to reverse
		} else if (rq.mti.startsWith("03") || rq.mti.startsWith("06"))
			rc = "00"; // batch, offline and script uploads are taken as they come
		else {
			rc = financial(rq, rs, t, tid, type);
			if (rq.str(4).equals(String.format("%012d", Long.parseLong(setting("host.drop", "-1")))))
				return null; // booked, and the answer lost on the line
		}
		rs.set(39, rc);
		if (rq.has(55)) // IC answer: the authorisation response code
			rs.set(55, tlv(rc.getBytes(), "8A"), 0);
		byte[] out = rq.has(64) && t.mak != null && !rc.equals("A0") ? rs.packWithMac(t.mak) : rs.pack();
		if (enc) { // the terminal runs the answer through its ECB encryption, so it is sent decrypted
			out = Arrays.copyOf(out, 16 + (out.length - 16 + 7) / 8 * 8);
			System.arraycopy(des(data, Arrays.copyOfRange(out, 16, out.length), false), 0, out, 16, out.length - 16);
		}
		return out;
	}

	private String network(Msg rq, Msg rs, Term t, String tid, String code) throws GeneralSecurityException {
		switch (code) {
		case "001":
		case "003":
		case "004": { // sign-on: PIN, MAC (and track) keys under the master key, each with its check value
			t.pik = key(16);
			t.mak = Arrays.copyOf(key(8), 16);
			System.arraycopy(t.mak, 0, t.mak, 8, 8); // single-length MAC key, so DES and 3DES agree
			t.data = t.mak;
			t.tdk = code.equals("004") ? key(16) : null;
			byte[] f62 = new byte[2 + (t.tdk == null ? 40 : 60)];
			int p = 2;
			for (byte[] k : new byte[][] { t.pik, t.mak, t.tdk }) {
				if (k == null)
					break;
				System.arraycopy(des(tmk, k, true), 0, f62, p, 16);
				System.arraycopy(des(k, new byte[8], true), 0, f62, p + 16, 4);
				p += 20;
			}
			rs.set(62, f62, 0);
			String f60 = rq.str(60);
			int b = Math.max(batch(f60), t.settled + 1);
			rs.set(60, f60.substring(0, 2) + String.format("%06d", b) + f60.substring(8));
			return "00";
		}
		case "002":
			t.pik = t.mak = t.tdk = null;
			return "00";
		case "360": { // parameters: terminal and merchant ids by serial number, then the parameter list
			String serial = rq.str(59).trim();
			String id = tidBySerial.computeIfAbsent(serial, k -> String.format("%08d",
					Integer.parseInt(setting("host.tid", "10000001")) + tidBySerial.size()));
			String name = setting("host.merchant", "STAND-IN MERCHANT");
			rs.set(41, id).set(42, setting("host.mid", "100000000000001"));
			if (!id.equals(tid)) // a new TID has no working keys until the terminal signs on under it
				terms.computeIfAbsent(id, k -> new Term()).data = t.data;
			rs.set(43, String.format("%-40s", name).getBytes(Charset.forName("GBK")), 0);
			rs.set(62, (String.format("12%02d133", Integer.parseInt(setting("host.timeout", "60"))) + "22"
					+ String.format("%-40s", name)).getBytes(Charset.forName("GB2312")), 0);
			return "00";
		}
		case "372": // public key list from the count the terminal holds: RID, index, expiry
			// The index argument is ignored: the list always holds one key, the fixed RID with
			// index 1 and a fixed expiry. An acquirer's host lists the card scheme's published CA
			// keys.
			return list(rq, rs, 1, i -> tlv(RID, "9F06", new byte[] { 1 }, "9F22", "20301231".getBytes(), "DF05"));
		case "382":
			return list(rq, rs, AIDS.length, i -> tlv(hex(AIDS[i]), "9F06"));
		case "370": {
			byte[] q = rq.bin(62);
			if (q == null || q.length < 12 || !Arrays.equals(Arrays.copyOfRange(q, 3, 8), RID) || q[11] != 1)
				return "25";
			byte[][] k = capk();
			byte[] sum = MessageDigest.getInstance("SHA-1").digest(concat(RID, new byte[] { 1 }, k[0], k[1]));
			rs.set(62, concat("1".getBytes(), tlv(RID, "9F06", new byte[] { 1 }, "9F22", "20301231".getBytes(), "DF05",
					new byte[] { 1 }, "DF06", new byte[] { 1 }, "DF07", k[0], "DF02", k[1], "DF04", sum, "DF03")), 0);
			return "00";
		}
		case "380": {
			byte[] q = rq.bin(62);
			String aid = q == null || q.length < 3 ? "" : hex(Arrays.copyOfRange(q, 3, Math.min(q.length, 3 + q[2])));
			if (!Arrays.asList(AIDS).contains(aid))
				return "25";
			rs.set(62, concat("1".getBytes(), tlv(hex(aid), "9F06", new byte[] { 0 }, "DF01", hex("0020"), "9F09",
					hex("D84000A800"), "DF11", hex("0010000000"), "DF12", hex("D84004F800"), "DF13", hex("9F3704"),
					"DF14", hex("00000000"), "9F1B", hex("00000000"), "DF15", new byte[] { 0 }, "DF16",
					new byte[] { 0 }, "DF17", new byte[] { 1 }, "DF18", hex("000000100000"), "9F7B",
					hex("000000050000"), "DF19", hex("000000100000"), "DF20", hex("000000030000"), "DF21")), 0);
			return "00";
		}
		case "390": { // blacklist from the index the terminal asks for, at most 20 cards a message
			List<String> cards = blacklist();
			int from = rq.has(62) ? Integer.parseInt(rq.str(62).trim()) : 0, to = Math.min(cards.size(), from + 20);
			byte[] f62 = concat((from >= to ? "0" : to < cards.size() ? "2" : "1").getBytes(),
					hex(String.format("%06d", Math.max(to - 1, 0))));
			for (String c : cards.subList(Math.min(from, to), to))
				f62 = concat(f62, hex(String.format("%04d", c.length())), c.getBytes());
			rs.set(62, f62, 0);
			return "00";
		}
		case "402": // master key download: the device id echoed, then the key as the PIN pad loads it
			// The master key goes out unencrypted after the device id, which is padded to 30
			// bytes. Remote key loading on a live network sends the key protected.
			rs.set(59, concat(Arrays.copyOf(rq.bin(59) == null ? new byte[0] : rq.bin(59), 30), tmk), 0);
			return "00";
		case "800": { // signature upload: kept with the transaction the host approved
			Rec r = find(tid, x -> x.rrn.equals(rq.str(37)) && x.trace.equals(rq.str(11)));
			if (r == null)
				return "25";
			r.sign = rq.bin(62);
			return "00";
		}
		case "301": // echo test, bonus login, status upload and the ends of the downloads
		case "401":
		case "362":
		case "371":
		case "381":
		case "391":
			return "00";
		default:
			return "12";
		}
	}

	private String list(Msg rq, Msg rs, int count, java.util.function.IntFunction<byte[]> entry) {
		String q = rq.str(62);
		int from = q.length() >= 3 ? Integer.parseInt(q.substring(1, 3)) : 0;
		byte[] f62 = (from < count ? "1" : "0").getBytes();
		for (int i = from; i < count; i++)
			f62 = concat(f62, entry.apply(i));
		rs.set(62, f62, 0);
		return "00";
	}

	private String settle(Msg rq, Msg rs, Term t, String tid) {
		String f48 = rq.str(48), own = "";
		int b = batch(rq.str(60));
		if (f48.length() < 62)
			return "12";
		for (boolean foreign : new boolean[] { false, true }) {
			long[] s = new long[4];
			for (Rec r : recs)
				if (r.tid.equals(tid) && r.batch == b && r.state != 2 && r.foreign == foreign && type(r) != 0) {
					int i = type(r) == 'D' ? 0 : 2;
					s[i] += r.amount;
					s[i + 1]++;
				}
			String sums = String.format("%012d%03d%012d%03d", s[0], s[1], s[2], s[3]);
			own += sums + (sums.equals(f48.substring(foreign ? 31 : 0, foreign ? 61 : 30)) ? '1' : '2');
		}
		rs.set(48, own);
		rs.set(15, rs.str(13));
		t.settled = Math.max(t.settled, b);
		return "00";
	}

	private String financial(Msg rq, Msg rs, Term t, String tid, String type) throws GeneralSecurityException {
		String proc = rq.str(3), track = track2(rq, t), f61 = rq.str(61);
		int d = track.indexOf('D');
		String pan = rq.has(2) ? rq.str(2) : d > 0 ? track.substring(0, d) : track;
		String exp = rq.has(14) ? rq.str(14) : d > 0 && track.length() >= d + 5 ? track.substring(d + 1, d + 5) : "";
		long amt = rq.has(4) ? Long.parseLong(rq.str(4)) : 0, bal = balances.computeIfAbsent(pan,
				k -> Long.parseLong(setting("host.balance", "10000000")));
		Rec r = new Rec();
		r.tid = tid;
		r.type = type;
		r.trace = rq.str(11);
		r.batch = batch(rq.str(60));
		r.pan = pan;
		r.amount = amt;
		r.foreign = !org(pan).equals("CUP");
		if (!pan.isEmpty()) {
			rs.set(2, pan);
			rs.set(63, org(pan) + "00");
			rs.set(44, String.format("%-11s%-11s", pan.substring(0, Math.min(6, pan.length())), acquirer()));
		}
		rs.set(15, rs.str(13)).set(32, acquirer());
		rs.set(37, String.format("%s%06d", rs.str(12), seq = (seq + 1) % 1000000));
		String rc = pin(rq, t, pan);
		if (rc != null)
			return rc;
		if (blacklist().contains(pan))
			return "41";
		if (exp.length() == 4 && exp.compareTo(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMM"))) < 0)
			return "54";
		Rec o = null;
		String trace = f61.length() >= 12 && !f61.substring(6, 12).equals("000000") ? f61.substring(6, 12) : null;
		switch (proc.length() >= 2 ? proc.substring(0, 2) : "") {
		case "31": // balance
			rs.set(54, String.format("1002156%c%012d", bal < 0 ? 'D' : 'C', Math.abs(bal)).getBytes(), 0);
			return "00";
		case "33": // cardholder check, cash load query (loadable amount in 62)
			if (rq.str(48).equals("11"))
				rs.set(62, String.format("%012d", bal).getBytes(), 0);
			return "00";
		case "03": // pre-authorisation holds the amount
		case "60":
		case "62": // account loads to the chip draw on the account
			if (amt <= 0)
				return "13";
			if (bal < amt)
				return "51";
			r.delta = -amt;
			break;
		case "00":
			if (type.equals("20") || type.equals("24")) { // completion of a pre-authorisation
				o = find(tid, x -> x.type.equals("10") && x.auth.equals(rq.str(38)) && x.pan.equals(pan));
				if (o == null || o.state != 0)
					return "25";
				if (amt > o.amount * 115 / 100)
					return "61";
				r.delta = o.amount - amt;
			} else if (type.equals("34") || type.equals("32")) { // adjustment of a booked amount
				o = trace == null ? null : find(tid, x -> x.trace.equals(trace));
				if (o == null || o.state != 0)
					return "25";
				long to = type.equals("32") ? amt : o.amount + (rq.has(48) ? Long.parseLong(rq.str(48)) : 0);
				balances.put(o.pan, balances.get(o.pan) - (to - o.amount));
				o.delta -= to - o.amount;
				o.amount = to;
				return "00";
			} else {
				if (find(tid, x -> x.trace.equals(r.trace) && x.batch == r.batch && x.amount == amt) != null
						&& (rq.mti.equals("0220") || type.equals("36")))
					return "00"; // an advice sent again is booked once
				if (amt <= 0)
					return "13";
				if (bal < amt && rq.mti.equals("0200") && !type.equals("36") && !type.equals("30"))
					return "51";
				r.delta = -amt;
				String f62 = rq.has(62) ? rq.str(62) : "";
				if (f62.length() == 62 && f62.charAt(32) == '1') { // installments: the first term takes the remainder, no fees
					int n = Math.max(1, Integer.parseInt(f62.substring(0, 2).trim()));
					rs.set(62, String.format("%012d156%012d%13s%012d%012d", amt - amt / n * (n - 1), 0, "", 0, 0).getBytes(), 0);
				} else if (f62.length() == 30) { // points: one point a cent, all paid in points, the balance left
					rs.set(62, String.format("%010d%012d", amt, 0).getBytes(), 0);
					rs.set(54, String.format("1002156C%012d", bal - amt).getBytes(), 0);
				}
			}
			break;
		case "09": // adjustment advice: the original must be known
			return trace != null && find(tid, x -> x.trace.equals(trace)) != null ? "00" : "25";
		case "20":
		case "17":
			if (type.equals("25") || type.equals("27")) { // refund against the original's reference number
				o = find(tid, x -> x.rrn.equals(rq.str(37)) && in(DEBIT, x.type));
				if (o == null)
					return "25";
				if (o.state != 0)
					return "12";
				if (amt <= 0 || amt + o.refunded > o.amount)
					return "61";
				o.refunded += amt;
				r.delta = amt;
				break;
			}
			// voids and cancellations: by the original's trace, or a pre-authorisation's code
			o = trace != null ? find(tid, x -> x.trace.equals(trace))
					: find(tid, x -> x.auth.equals(rq.str(38)) && x.type.equals("10"));
			if (o == null || !pan.isEmpty() && !o.pan.equals(pan))
				return "25";
			if (o.state != 0 || !in(type.equals("23") ? "22 54 36 30" : type.equals("53") ? "54" : type.equals("21")
					? "20 24" : type.equals("11") ? "10" : type.equals("51") ? "46 45 47" : DEBIT, o.type))
				return "12";
			if (amt != o.amount && !type.equals("11"))
				return "64";
			o.state = 1;
			if (o.orig != null) // a voided completion gives its pre-authorisation back
				o.orig.state = 0;
			r.delta = -o.delta;
			break;
		case "40": { // account load: the account pays, the card named in field 62 takes the amount
			String in = rq.str(62).trim();
			if (amt <= 0)
				return "13";
			if (in.isEmpty())
				return "14";
			if (bal < amt)
				return "51";
			balances.put(in, balances.computeIfAbsent(in, k -> Long.parseLong(setting("host.balance", "10000000"))) + amt);
			r.delta = -amt;
			break;
		}
		case "63": // cash loads: to the chip, or to the account
			if (amt <= 0)
				return "13";
			if (rq.mti.equals("0220") && find(tid, x -> x.trace.equals(r.trace)) != null)
				return "00";
			r.delta = type.equals("46") ? 0 : amt;
			break;
		default:
			return "12";
		}
		r.orig = o;
		if (o != null && o.type.equals("10"))
			o.state = 1;
		r.rrn = rs.str(37);
		r.auth = String.format("%06d", random.nextInt(1000000));
		rs.set(38, r.auth);
		balances.put(pan, bal + r.delta);
		recs.add(r);
		return "00";
	}

	// a reversal takes a record back, with what it did to its original
	private void undo(Rec r) {
		r.state = 2;
		balances.put(r.pan, balances.get(r.pan) - r.delta);
		if (r.orig != null && (r.type.equals("25") || r.type.equals("27")))
			r.orig.refunded -= r.amount;
		else if (r.orig != null)
			r.orig.state = 0;
	}

	private String pin(Msg rq, Term t, String pan) throws GeneralSecurityException {
		if (!rq.has(52))
			return null;
		byte[] b = des(t.pik, rq.bin(52), false);
		if (rq.str(53).startsWith("2") && pan.length() > 12) // ANSI X9.8 with the PAN
			b = xor(b, hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1)));
		String p = hex(b);
		int n = Character.digit(p.charAt(1), 16);
		if (p.charAt(0) != '0' || n < 4 || n > 12 || !p.substring(2, 2 + n).matches("\\d+")
				|| !p.substring(2 + n).matches("F*"))
			return "99";
		// Every card shares the one host.pin PIN, where an issuer checks each card's own.
		return setting("host.pin", "123456").equals(p.substring(2, 2 + n)) ? null : "55";
	}

	// track 2 digits, decrypted when field 53 says the terminal encrypted them with the track key
	private static String track2(Msg rq, Term t) throws GeneralSecurityException {
		if (!rq.has(35))
			return "";
		byte[] tr = rq.bin(35).clone();
		if (t.tdk != null && rq.str(53).length() > 2 && rq.str(53).charAt(2) == '1' && tr.length >= 9)
			System.arraycopy(des(t.tdk, Arrays.copyOfRange(tr, tr.length - 9, tr.length - 1), false), 0, tr,
					tr.length - 9, 8);
		return hex(tr).substring(0, rq.digits.get(35));
	}

	private Rec find(String tid, Predicate<Rec> p) {
		for (int i = recs.size() - 1; i >= 0; i--)
			if (recs.get(i).tid.equals(tid) && recs.get(i).state != 2 && p.test(recs.get(i)))
				return recs.get(i);
		return null;
	}

	private static char type(Rec r) {
		return in(DEBIT, r.type) ? 'D' : in(CREDIT, r.type) ? 'C' : 0;
	}

	private static boolean in(String list, String code) {
		return Arrays.asList(list.split(" ")).contains(code);
	}

	private static int batch(String f60) {
		return f60.length() >= 8 ? Integer.parseInt(f60.substring(2, 8)) : 0;
	}

	private static String org(String pan) {
		return pan.startsWith("4") ? "VIS" : pan.matches("5[1-5].*") ? "MCC" : pan.startsWith("35") ? "JCB"
				: pan.matches("3[47].*") ? "AEX" : "CUP";
	}

	private String acquirer() {
		return setting("host.acquirer", "01000000");
	}

	private List<String> blacklist() {
		List<String> l = new ArrayList<>();
		for (String c : setting("host.blacklist", "").split(","))
			if (!c.trim().isEmpty())
				l.add(c.trim());
		return l;
	}

	private byte[] key(int n) {
		byte[] k = new byte[n];
		random.nextBytes(k);
		return k;
	}

	private byte[][] capk() throws GeneralSecurityException {
		if (capk == null) {
			// The key is made at random on first use, 1024 bits with exponent 3, so card data
			// signed under a scheme's CA key will not verify under it. A scheme's CA keys are
			// fixed and published.
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(3)), random);
			RSAPublicKey k = (RSAPublicKey) g.generateKeyPair().getPublic();
			byte[] m = k.getModulus().toByteArray();
			capk = new byte[][] { m[0] == 0 ? Arrays.copyOfRange(m, 1, m.length) : m, new byte[] { 3 } };
		}
		return capk;
	}

	// two-byte tags, each given after its value; BER lengths
	static byte[] tlv(Object... valueThenTag) {
		byte[] out = new byte[0];
		for (int i = 0; i < valueThenTag.length; i += 2) {
			byte[] v = (byte[]) valueThenTag[i];
			byte[] len = v.length > 127 ? new byte[] { (byte) 0x81, (byte) v.length } : new byte[] { (byte) v.length };
			out = concat(out, hex((String) valueThenTag[i + 1]), len, v);
		}
		return out;
	}

	/** 3DES ECB (a key of 8 or 16 bytes; K||K is single DES). */
	public static byte[] des(byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		byte[] k = concat(key, key.length == 8 ? key : new byte[0], Arrays.copyOf(key, 8));
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	/** The terminal's MAC: blocks XORed, then the hex of the result through DES twice, 8 hex chars. */
	public static byte[] mac(byte[] mak, byte[] data, int off, int len) throws GeneralSecurityException {
		byte[] x = new byte[8];
		for (int i = 0; i < len; i++)
			x[i % 8] ^= data[off + i];
		byte[] h = hex(x).getBytes(StandardCharsets.US_ASCII);
		byte[] m = xor(des(mak, Arrays.copyOf(h, 8), true), Arrays.copyOfRange(h, 8, 16));
		return hex(des(mak, m, true)).substring(0, 8).getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] xor(byte[] a, byte[] b) {
		byte[] r = a.clone();
		for (int i = 0; i < r.length; i++)
			r[i] ^= b[i];
		return r;
	}

	static byte[] concat(byte[]... parts) {
		byte[] out = new byte[0];
		for (byte[] p : parts) {
			out = Arrays.copyOf(out, out.length + p.length);
			System.arraycopy(p, 0, out, out.length - p.length, p.length);
		}
		return out;
	}

	static int bcd(byte b) {
		return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x & 0xFF));
		return s.toString();
	}

	public static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static void main(String[] args) throws Exception {
		HostServer host = new HostServer(new Properties());
		host.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("host listening on port " + host.getPort() + ", master key " + hex(host.tmk));
		Thread.currentThread().join();
	}
}
