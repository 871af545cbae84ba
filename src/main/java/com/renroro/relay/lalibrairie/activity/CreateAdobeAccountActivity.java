/*
 * Loads an account-creation web page, from a URL read from the app properties, into a WebView, and
 * offers a button that switches to LoginAdobeAccountActivity. The WebView stays hidden during the
 * first load, and a non-cancelable progress dialog opens on each page start and closes on finish
 * or error. When a page finishes, a script hides its title, branding, footer and first client
 * section, and only then is the WebView made visible.
 */
package com.renroro.relay.lalibrairie.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;

/**
 * This Activity allow to create Adobe Account
 */
public class CreateAdobeAccountActivity extends BaseAdobeAccountActivity {

	private final String URL = RenroroApplication
			.getProperty("create_adobe_account_url");
	private WebView webView;
	private ProgressDialog dialog;

	// Hides the page's title, branding, footer and client section once loaded
	private final String javaScript = "javascript:("
			+ "function() {"
			+ " elem = document.getElementById('service_title'); if (elem) {elem.style.display = 'none';}"

			+ "elem = document.getElementById('branding'); if (elem) {elem.style.display = 'none';}"

			+ "elem = document.getElementById('footer'); if (elem) {elem.style.display = 'none';}"

			+ "elem = document.getElementsByClassName('client_section')[0]; if (elem) {elem.style.display = 'none';}"

			+ "})()";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_adobe_account);

		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);

		findViewById(R.id.button_login_adobe).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CreateAdobeAccountActivity.this, LoginAdobeAccountActivity.class);
				// These three values are inherited fields, copied into extras so the login screen
				// gets the same settings this screen holds.
				i.putExtra("extra_redirect_library", isNeedRedirectLibrary);
				i.putExtra("extra_open_book_after_activation_success", bookToOpenIfSuccess); 
				i.putExtra("is_finish_after", isFinishAfter);
				startActivity(i);
				// finish() removes this screen, so going back from the login screen does not
				// return here.
				finish();
			}
		});
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only the dialog is closed; the WebView's visibility is left as it is.
				dialog.dismiss();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				dialog.setMessage(getString(R.string.loading));
				dialog.show();

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				dialog.dismiss();
				// The script is injected after every finished page, including pages reached by
				// navigating inside the form.
				webView.loadUrl(javaScript);
				webView.setVisibility(View.VISIBLE);
			}

		});

		// JavaScript is enabled before the first loadUrl so the page's own scripts and the
		// injected javascript: URL can run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVisibility(View.GONE);
		webView.loadUrl(URL);
	}

}
