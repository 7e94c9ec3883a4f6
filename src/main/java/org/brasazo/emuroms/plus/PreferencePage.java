package org.brasazo.emuroms.plus;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: auto_update, gae and keep_awake, read by the pages.
 */
public class PreferencePage extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys land in the default SharedPreferences, where the pages read them.
		addPreferencesFromResource(R.xml.preference);
	}
}
