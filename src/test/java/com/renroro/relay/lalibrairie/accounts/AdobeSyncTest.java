/*
 * Drives the sync screen under Robolectric. open starts AdobeSyncAccount with a user id, a link
 * URL and an ebook title. sync waits until the screen's WebView has loaded that URL. download
 * passes a URL to the WebView's download listener, the way the page hands over the web step's
 * result. One test serves a result from a local HttpServer and expects a success toast and the
 * screen finishing, and expects a second open to finish too; the other test expects the ERROR_TAG
 * fragment.
 */
package com.renroro.relay.lalibrairie.accounts;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.AdobeSyncAccount;
import com.rennobex.bookeenreaderlib.RMSDKSettings;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdobeSyncTest {
	private static final String USER = "urn:uuid:0f3c-reader";

	/** The sync screen as the reader's error dialog opens it, with its three extras. */
	private static Activity open() {
		return Robolectric.buildActivity(AdobeSyncAccount.class, new Intent(RuntimeEnvironment.getApplication(),
				AdobeSyncAccount.class).putExtra(AdobeSyncAccount.ADOBE_USER_ID, USER)
				.putExtra(AdobeSyncAccount.ADOBE_ACT_URL, "http://127.0.0.1:18080/adobe/link")
				.putExtra(AdobeSyncAccount.ADOBE_EBOOK_TITLE, "The Lighthouse in the Fog")).setup().get();
	}

	private static Activity sync() {
		Activity a = open();
		WebView web = a.findViewById(R.id.webViewSync);
		// The load URL is polled rather than read straight after setup, and a false result from
		// Host.waitFor fails the test.
		assertTrue(Host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
		assertEquals("http://127.0.0.1:18080/adobe/link", shadowOf(web).getLastLoadedUrl());
		return a;
	}

	/** The web step's download, as the page hands it to the WebView. */
	private static void download(Activity a, String url) {
		shadowOf((WebView) a.findViewById(R.id.webViewSync)).getDownloadListener()
				.onDownloadStart(url, "", "", "application/vnd.adobe.adept+xml", 0);
	}

	@Test
	public void webStepResultLinksTheAccount() throws Exception {
		Host.start();
		RMSDKSettings.runActivation("AdobeID", "ann@adobe.example", "adobe-pass", null);
		// Port 0 lets the system choose a free loopback port, which getAddress reads back when the
		// download URL is built.
		HttpServer adobe = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		adobe.createContext("/result", x -> {
			// The body names the same USER that open passes as ADOBE_USER_ID, and its content type
			// matches the mime type that download reports.
			byte[] b = ("<linkResult><user>" + USER + "</user></linkResult>").getBytes("UTF-8");
			x.getResponseHeaders().set("Content-Type", "application/vnd.adobe.adept+xml");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		adobe.start();
		try {
			Activity a = sync();
			download(a, "http://127.0.0.1:" + adobe.getAddress().getPort() + "/result");
			assertTrue(Host.waitFor(a::isFinishing, 10000));
			assertEquals(a.getString(R.string.Succes_AdobeSync_account), ShadowToast.getTextOfLatestToast());
		} finally {
			// Placed in finally so a failed assertion still stops the server.
			adobe.stop(0);
		}
		// Opening the screen again with the same extras must finish without another web step.
		Activity linked = open();
		assertTrue(Host.waitFor(linked::isFinishing, 10000));
	}

	@Test
	public void failedWebStepShowsTheSyncError() {
		Host.start();
		Activity a = sync();
		// The host and port match the link URL, but nothing in this test serves this path.
		download(a, "http://127.0.0.1:18080/adobe/missing-result");
		assertTrue(Host.waitFor(() -> ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("ERROR_TAG") != null, 10000));
		assertNotNull(((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("ERROR_TAG"));
	}
}
