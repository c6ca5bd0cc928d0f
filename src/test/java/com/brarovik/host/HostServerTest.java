package com.brarovik.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HostServerTest {
	private static final String TMK = "0123456789ABCDEFFEDCBA9876543210", TID = "12345678";
	private HostServer host;
	private byte[] pik, mak;

	@Before
	public void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("host.bind", InetAddress.getLoopbackAddress().getHostAddress());
		p.setProperty("host.tmk", TMK);
		p.setProperty("host.pin", "123456");
		host = new HostServer(p);
		host.start(0);
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	private HostServer.Msg msg(String mti) {
		HostServer.Msg m = new HostServer.Msg();
		m.header = HostServer.hex("6000030000613200489816" + TID + "00");
		m.mti = mti;
		return m.set(11, "000002").set(41, TID).set(42, "123456789012345");
	}

	private HostServer.Msg send(byte[] body) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), host.getPort())) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeShort(body.length);
			out.write(body);
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] rs = new byte[in.readUnsignedShort()];
			in.readFully(rs);
			return HostServer.Msg.parse(rs, rs.length);
		}
	}

	// sign-on: the keys come under the master key, each with the check value the PIN pad verifies
	private void signOn() throws Exception {
		HostServer.Msg rs = send(msg("0800").set(60, "00000001003").set(62, "Sequence No203241".getBytes(), 0).pack());
		assertEquals("0810", rs.mti);
		assertEquals("00", rs.str(39));
		byte[] keys = rs.bin(62), tmk = HostServer.hex(TMK);
		pik = HostServer.des(tmk, Arrays.copyOfRange(keys, 2, 18), false);
		mak = HostServer.des(tmk, Arrays.copyOfRange(keys, 22, 38), false);
		assertArrayEquals(Arrays.copyOfRange(keys, 18, 22), Arrays.copyOf(HostServer.des(pik, new byte[8], true), 4));
		assertArrayEquals(Arrays.copyOfRange(keys, 38, 42), Arrays.copyOf(HostServer.des(mak, new byte[8], true), 4));
	}

	private HostServer.Msg card(HostServer.Msg m, String proc, String f60) {
		return m.set(2, "6222020200112233445").set(3, proc).set(4, "000000001000").set(22, "021").set(25, "00")
				.set(49, "156").set(60, f60);
	}

	@Test
	public void signOnThenASaleWithPinIsApprovedUnderTheKeysHandedOut() throws Exception {
		signOn();
		byte[] pinBlock = HostServer.des(pik, HostServer.xor(HostServer.hex("06123456FFFFFFFF"),
				HostServer.hex("0000020011223344")), true);
		HostServer.Msg sale = card(msg("0200"), "000000", "2200000100060").set(52, pinBlock, 0).set(53,
				"2600000000000000");
		HostServer.Msg rs = send(sale.packWithMac(mak));
		assertEquals("0210", rs.mti);
		assertEquals("00", rs.str(39));
		assertEquals("000000001000", rs.str(4));
		assertEquals(6, rs.str(38).length());
		assertArrayEquals(HostServer.mac(mak, rs.raw, 16, rs.macEnd - 16), rs.bin(64));
	}

	@Test
	public void voidOfATraceTheHostNeverApprovedIsRefused() throws Exception {
		signOn();
		HostServer.Msg rs = send(card(msg("0200"), "200000", "2300000100060").set(61, "000001999999")
				.packWithMac(mak));
		assertEquals("25", rs.str(39));
	}
}
