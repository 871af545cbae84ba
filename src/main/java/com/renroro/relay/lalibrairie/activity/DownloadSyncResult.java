/*
 * Runs one step of the Adobe sync: ExecuteTask downloads the XML at the URL given to the
 * constructor, hands its text to RMSDKSettings.runFulfillment and maps the outcome to an
 * ExecResult.
 */
package com.renroro.relay.lalibrairie.activity;

import android.util.Log;

import com.rennobex.bookeenreaderlib.RMSDKSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the ADEPT XML the sync web page hands out and passes it to the DRM engine.
 */
public class DownloadSyncResult implements AdobeExecTask {

	private final String url;

	public DownloadSyncResult(String url) {
		this.url = url;
	}

	@Override
	public ExecResult ExecuteTask(AdobeSyncAccount.SyncAdobeTask pTask) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status other than 200, redirects included, ends the step as erErrorSync
				// without reading the body.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return ExecResult.erErrorSync;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream xml = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					xml.write(buffer, 0, n);
				}
				// The whole body is buffered first and decoded as UTF-8; a null or empty error
				// string from the engine counts as success.
				String error = RMSDKSettings.runFulfillment(xml.toString("UTF-8"));
				return error == null || error.length() == 0 ? ExecResult.erWebSyncAccountIsOK : ExecResult.erErrorSync;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e("DownloadSyncResult", "sync result", e);
			return ExecResult.erErrorSync;
		}
	}
}
