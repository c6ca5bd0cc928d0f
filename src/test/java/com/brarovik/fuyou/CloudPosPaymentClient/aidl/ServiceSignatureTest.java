/*
 * Checks a sale's signature path. The copy printed before the CARDHOLDER COPY mark carries the
 * signature image after a fixed label, and the cardholder copy carries none. The stored record
 * starts with its upload flag at 0, and the settlement later hands the signature to the host under
 * the sale's reference number. A second sale, refused with 55 because the pad's PIN differs, must
 * show no SignFragment; c.pages collects every page shown so this can be checked.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.brarovik.fuyou.db.TransactionDetail;
import com.brarovik.fuyou.screen.fragment.SignFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceSignatureTest {
	@Test
	public void aSaleSignedOnThePagePrintsTheSignatureAndSettlementUploadsIt() throws Exception {
		// ServiceCall signs the page that follows the approved sale
		ServiceCall c = ServiceCall.sold(ServiceCall.SWIPE + ServiceCall.SWIPE);
		ServiceCall.slip(c.printed, 1);
		String[] copies = new String(Files.readAllBytes(c.printed.toPath()), "UTF-8").split("CARDHOLDER COPY");
		assertTrue(copies[0], copies[0].contains(c.app.getStringRes(20) + "\n[image "));
		assertFalse(copies[1], copies[1].contains("[image "));
		TransactionDetail record = new TransactionDetail();
		int trace = Integer.parseInt(c.sale.getString("CertNum"));
		// findTrans looks the sale up by its trace and fills record; the two byte arguments are
		// passed as -1.
		assertTrue(c.app.transDao.findTrans(trace, (byte) -1, (byte) -1, record));
		// The flag is still 0 before settlement; the host's copy of the signature is checked only
		// after settle.
		assertEquals(0, record.getUploadSignFlag());
		// a sale that the host refuses (the pad's PIN is not the host's) waits on no signature page
		List<Fragment> shown = new ArrayList<>();
		c.pages = shown::add;
		System.setProperty("pos.pin", "999999");
		JSONObject refused = c.start(() -> c.pay.payCash("{\"TransAmount\":640}")).confirm().answer();
		assertEquals(refused.toString(), "55", refused.getString("RespCode"));
		assertFalse("a signature page waited", shown.stream().anyMatch(f -> f instanceof SignFragment));
		JSONObject settle = c.start(() -> c.pay.settle("{}")).confirm().answer();
		assertEquals(settle.toString(), "00", settle.getString("RespCode"));
		// host.signature looks the upload up by reference number. A non-null result shows the
		// first sale's signature was sent even though a refused sale came between.
		assertNotNull(c.host.signature(c.sale.getString("ReferCode")));
	}
}
