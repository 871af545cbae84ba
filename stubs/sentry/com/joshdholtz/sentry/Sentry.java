// Stand-in for the Sentry Android client (com.joshdholtz.sentry), which no registry serves:
// an event goes through the capture listener and is logged; nothing is sent.
package com.joshdholtz.sentry;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Capture runs the listener, then logs the builder it returns; init here is empty, unlike the real
 * client, which configures event delivery from the DSN.
 */
public class Sentry {

	private static SentryEventCaptureListener captureListener;

	public static void init(Context context, String url, String dsn) {
	}

	public static void setCaptureListener(SentryEventCaptureListener listener) {
		captureListener = listener;
	}

	public static void captureEvent(SentryEventBuilder builder) {
		if (captureListener != null) {
			builder = captureListener.beforeCapture(builder);
		}
		Log.w("Sentry", builder.message + " at " + builder.timestamp + " tags " + builder.tags + " extra " + builder.extra);
	}

	public interface SentryEventCaptureListener {
		SentryEventBuilder beforeCapture(SentryEventBuilder builder);
	}

	public static class SentryEventBuilder {
		private final JSONObject extra = new JSONObject();
		private final JSONObject tags = new JSONObject();
		private String message;
		private long timestamp = System.currentTimeMillis();

		public SentryEventBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public SentryEventBuilder setTimestamp(long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public JSONObject getExtra() {
			return extra;
		}

		public JSONObject getTags() {
			return tags;
		}
	}
}
