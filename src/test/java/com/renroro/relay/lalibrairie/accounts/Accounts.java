package com.renroro.relay.lalibrairie.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroro.relay.lalibrairie.activity.BaseActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import stubs.host.Host;

/** Shared setup of the accounts tests: users on the store server stand-in, stored accounts, screens. */
public class Accounts {
	public static final String PASSWORD = "secret12";

	/** A new user made on the server stand-in, as the create form posts it; returns its e-mail. */
	public static String newUser() {
		String email = "reader" + System.nanoTime() + "@example.com";
		post("/api/user/create", "api-key=stub-api-key&email=" + enc(email) + "&password=" + PASSWORD
				+ "&firstname=Ann&lastname=Reader");
		return email;
	}

	/** Stores the user's account as the app's log-in leaves it (tokens from the server); returns the access token. */
	public static String storeAccount(String email) {
		JsonObject t = new JsonParser().parse(post("/oauth2/requestAccess",
				"grant_type=password&username=" + enc(email) + "&password=" + PASSWORD)).getAsJsonObject();
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		Account a = new Account(email, BaseActivity.ACCOUNT_TYPE);
		am.addAccountExplicitly(a, null, null);
		am.setAuthToken(a, "authtoken", t.get("access_token").getAsString());
		am.setUserData(a, "refresh_token", t.get("refresh_token").getAsString());
		return t.get("access_token").getAsString();
	}

	/** Gives the user a card on the server stand-in, as the card form posts it. */
	public static void addCard(String token) {
		post("/api/payment/card?store-id=3&oauth-token=" + token, "api-key=stub-api-key&cardNumber=4970100000001111"
				+ "&firstname=Ann&lastname=Reader&cardType=VISA&expirationDateMonth=12&expirationDateYear=2099&cvx=123");
	}

	/** The options menu the activity builds when its window asks for it. */
	public static android.view.Menu options(Activity a) {
		try {
			android.view.Menu m = (android.view.Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
					.getConstructor(android.content.Context.class).newInstance(a);
			a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
			a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, m);
			return m;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Picks the item from the activity's menu, then returns the screen it leads to. */
	public static Activity menu(Activity a, int id) {
		android.view.MenuItem item = options(a).findItem(id);
		if (!item.isVisible()) throw new AssertionError("hidden menu item");
		a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		Host.pump();
		return Host.current(a);
	}

	/** Launches the app and returns the screen shown after the splash. */
	public static Activity start() {
		return start(null);
	}

	/** Launches the app with the intent (null: from the launcher) and returns the screen shown after the splash. */
	public static Activity start(android.content.Intent intent) {
		Activity splash = Host.launch(intent).get();
		Host.waitFor(splash::isFinishing, 10000);
		return Host.current(splash);
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks the view, then lets the app's tasks run until the condition holds. */
	public static void click(Activity a, int id, java.util.function.BooleanSupplier until) {
		a.findViewById(id).performClick();
		Host.waitFor(until, 10000);
	}

	/** Clicks the view showing the string. */
	public static void clickText(Activity a, int stringId) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(stringId), android.view.View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	public static String post(String path, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) {
				o.write(form.getBytes("UTF-8"));
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString("UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
