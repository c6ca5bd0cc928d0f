package com.brarovik.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.db.TransactionRecord;
import com.brarovik.fuyou.iso8583.IsoPackager;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host stand-in answers what the terminal's own IsoPackager packs, and the terminal unpacks it. */
@RunWith(RobolectricTestRunner.class)
public class HostServerTest {
	private static final String TMK = "0123456789ABCDEFFEDCBA9876543210", PAN = "6222020200112233445";
	private final PosApplication app = PosApplication.getInstance();
	private HostServer host;
	private byte[] mak, sent;

	@Before
	public void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("host.bind", InetAddress.getLoopbackAddress().getHostAddress());
		p.setProperty("host.tmk", TMK);
		host = new HostServer(p);
		host.start(0);
		app.config.setString(3, InetAddress.getLoopbackAddress().getHostAddress());
		app.config.setInt(18, host.getPort());
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	// a transaction as the flows start it, in the state ProcessOnline sends it in
	private TransactionRecord begin(int type) {
		app.resetState();
		app.setTransType(type);
		app.currentTrans.setType(type);
		app.currentTrans.loadDefaults();
		app.setState((byte) 3);
		return app.currentTrans;
	}

	private TransactionRecord swiped(int type) {
		TransactionRecord t = begin(type);
		t.setMessage(PAN);
		t.setTrack2(PAN + "=30121010000");
		t.setFlag((byte) 2);
		t.setRetries(1000);
		return t;
	}

	// packed by IsoPackager, MAC added as the PIN pad computes it, sent in the terminal's framing to
	// the host its settings name; the answer unpacked by IsoPackager, its response code returned
	private String exchange() throws Exception {
		assertTrue(IsoPackager.packAndCheck());
		boolean withMac = app.currentTrans.isOnline();
		sent = Arrays.copyOf(IsoPackager.getPackedMessage(), IsoPackager.getPackedLength() + (withMac ? 8 : 0));
		if (withMac)
			System.arraycopy(HostServer.mac(mak, sent, 18, sent.length - 26), 0, sent, sent.length - 8, 8);
		app.finishTrans();
		try (Socket s = new Socket(app.config.getString(3), app.config.getInt(18))) {
			s.getOutputStream().write(sent);
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] rs = new byte[in.readUnsignedShort()];
			in.readFully(rs);
			assertEquals(0, IsoPackager.unpackMessage(rs, rs.length));
		}
		if (withMac) // the answer's MAC, over what DataCommunicationService hands the PIN pad
			assertArrayEquals(HostServer.mac(mak, IsoPackager.getPackedMessage(), 0, IsoPackager.getBitmapSize() - 8),
					app.currentTrans.getKeySerialNumber());
		return new String(app.currentTrans.getMacKey());
	}

	@Test
	public void signOnLoadsKeysASaleIsApprovedAndAVoidOfAnUnknownTraceIsRefused() throws Exception {
		int batch = app.getCurrentBatch().getBatchNumber();
		begin(11);
		assertEquals("00", exchange());
		assertEquals(batch, app.currentTrans.getMenuIndex()); // the host goes on with the terminal's batch
		// the working keys come under the master key, each with the check value the PIN pad verifies
		byte[] tmk = HostServer.hex(TMK), pik = HostServer.des(tmk, app.pinKey1, false);
		mak = HostServer.des(tmk, app.pinKey2, false);
		assertArrayEquals(app.pinKeyCheck1, Arrays.copyOf(HostServer.des(pik, new byte[8], true), 4));
		assertArrayEquals(app.pinKeyCheck2, Arrays.copyOf(HostServer.des(mak, new byte[8], true), 4));

		swiped(1);
		assertEquals("00", exchange());
		// the sale went in the batch that the sign-on handed out
		assertEquals(batch, Integer.parseInt(HostServer.Msg.parse(Arrays.copyOfRange(sent, 2, sent.length),
				sent.length - 2).str(60).substring(2, 8)));

		TransactionRecord v = swiped(13); // a void of a trace the host never approved
		v.setSlotCount(batch);
		v.setSlot(999999);
		assertEquals("25", exchange());
	}
}
