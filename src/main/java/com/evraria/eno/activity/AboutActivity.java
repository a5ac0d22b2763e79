/*
 * Fills the about screen inside the body that TitleActivity provides. The label comes from the
 * application info, and the version name comes from the package manager and is placed into the
 * about_version format string.
 */
package com.evraria.eno.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.evraria.eno.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends TitleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		setBackVisible();
		setTitle(R.string.about_title);
		((TextView) findViewById(R.id.about_app_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		// Stays empty if the lookup fails, so the version line still shows with a blank version.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
	}
}
