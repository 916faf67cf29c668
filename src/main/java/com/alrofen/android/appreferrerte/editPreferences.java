package com.alrofen.android.appreferrerte;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
 * The Settings screen. It shows xml/preferences, which saves the chosen
 * referral type in the default shared preferences under referralType,
 * where a simple click reads it.
 */

public class editPreferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
