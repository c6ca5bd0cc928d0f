package com.brarovik.fuyou.service;

import static org.junit.Assert.assertEquals;

import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.util.HexUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardReadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a swiped card reaches the transaction through MSRService, an inserted chip card (EC balance
	// query) through the kernel and EMVFunction
	@Test
	public void readsSwipedAndInsertedCards() throws Exception {
		File cards = folder.newFile();
		Files.writeString(cards.toPath(), "swipe 6212340000000000029 3012 101\n"
				+ "insert 6212340000000000011 2912 220 100000\n");
		System.setProperty("pos.cards", cards.getPath());
		PosApplication app = PosApplication.getInstance();

		new MSRService().run();
		assertEquals("6212340000000000029", app.currentTrans.getMessage());
		assertEquals("3012", app.currentTrans.getHeader());

		byte[] aid = HexUtils.hexToBytes("9F0605A000000333");
		EMVFunction.emv_aidparam_add(aid, aid.length);
		EMVFunction.open_reader(1);
		app.setTransType(139);
		EMVFunction.initEMVTrans();
		EMVFunction.emv_process_next();
		EMVFunction.getEMVAppData();
		assertEquals("6212340000000000011", app.currentTrans.getMessage());
		assertEquals("2912", app.currentTrans.getHeader());
	}
}
