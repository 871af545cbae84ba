/*
 * Shows the about screen: it inflates the layout, enables the up arrow and fills the version label
 * with the app name followed by the package's versionName.
 */
package com.renroro.relay.lalibrairie.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;

/**
 * The app's name and version, and the general terms (GeneralTermsFragment, placed by the layout).
 */
public class AboutAppActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_app);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Stays empty if the package lookup fails, so the label then reads the app name and a
		// trailing space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.about_app_version)).setText(getString(R.string.app_name) + " " + version);
	}
}
