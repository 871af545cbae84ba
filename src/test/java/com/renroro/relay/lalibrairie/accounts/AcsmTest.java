/*
 * Checks how the app handles an ACSM file opened through an ACTION_VIEW intent. openAcsm writes a
 * minimal fulfillment token pointing at a local download URL into the cache folder and launches
 * the app with it. On an activated device the book is fulfilled and saved to the public folder; on
 * a device not activated the user is sent to the activation screen and nothing is downloaded.
 */
package com.renroro.relay.lalibrairie.accounts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.activity.ActivateAdobeAccountActivity;
import com.renroro.relay.lalibrairie.activity.WelcomeActivity;
import com.rennobex.bookeenreaderlib.RMSDKSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AcsmTest {
	private static Activity openAcsm() throws Exception {
		File acsm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "order.acsm");
		// The token carries only the resourceItemInfo src, the EPUB URL the fulfilment downloads
		// from.
		Files.write(acsm.toPath(), ("<fulfillmentToken><resourceItemInfo><src>http://127.0.0.1:18080/download/"
				+ "9782900000011.epub</src></resourceItemInfo></fulfillmentToken>").getBytes("UTF-8"));
		return Accounts.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(acsm)));
	}

	@Test
	public void acsmOpenedOnAnActivatedDeviceBringsTheBook() throws Exception {
		Host.start();
		// Activating before the launch selects the fulfilment path; the other test, without this
		// call, gets the activation screen instead.
		RMSDKSettings.runActivation("AdobeID", "ann@adobe.example", "adobe-pass", null);
		Activity welcome = openAcsm();
		assertEquals(WelcomeActivity.class, welcome.getClass());
		// The success toast can come after the welcome screen appears, so the test polls for it
		// before checking that the file is non-empty.
		assertTrue(Host.waitFor(() -> welcome.getString(R.string.fulfillment_performed)
				.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(new File(RenroroApplication.getPublicDir(), "9782900000011.epub").length() > 0);
	}

	@Test
	public void acsmOnADeviceNotActivatedAsksForActivation() throws Exception {
		Host.start();
		Activity activate = openAcsm();
		assertEquals(activate.getString(R.string.device_is_not_activated), ShadowToast.getTextOfLatestToast());
		assertEquals(ActivateAdobeAccountActivity.class, activate.getClass());
		// The activation screen must receive is_finish_after as true, and no EPUB file may exist
		// in the public folder.
		assertTrue(activate.getIntent().getBooleanExtra("is_finish_after", false));
		assertFalse(new File(RenroroApplication.getPublicDir(), "9782900000011.epub").exists());
	}
}
