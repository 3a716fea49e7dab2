/*
 * A settings screen built entirely from the systemsetting preference XML, which PreferenceActivity
 * stores in the default shared preferences.
 */
package com.selravia.mcu;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SystemSetting extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.systemsetting);
	}
}
