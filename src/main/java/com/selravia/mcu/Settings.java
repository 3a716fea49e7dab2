/*
 * Shows the settings menu built from the settings XML resource and opens a matching activity
 * through an explicit Intent when an entry is clicked. The help entry is kept and wired only when
 * the locale's country is "CN"; otherwise it is removed from the screen, so it can never be
 * clicked.
 */
package com.selravia.mcu;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	
	public static final String KEY_SYSTEM_SETTING = "key_system_setting";
	
	public static final String KEY_ABOUT = "key_about";
	
	public static final String KEY_SYSTEM_HELP = "key_system_help";
	public static final String KEY_FILL_MANAGE = "key_file_manage";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		PreferenceScreen ps=getPreferenceScreen();
		
		Preference p=findPreference(KEY_SYSTEM_HELP);
		// Case-sensitive comparison with the country code of the current configuration's locale.
		if (getResources().getConfiguration().locale.getCountry().equals("CN")){
			p.setOnPreferenceClickListener(this);
		} else {
			ps.removePreference(p);
		}
		findPreference(KEY_ABOUT).setOnPreferenceClickListener(this);
		findPreference(KEY_SYSTEM_SETTING).setOnPreferenceClickListener(this);
		findPreference(KEY_FILL_MANAGE).setOnPreferenceClickListener(this);
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// A click on any key not matched below falls through without starting an activity.
		Intent intent=new Intent();
		if (preference.getKey().equals(KEY_SYSTEM_HELP)){
			intent.setClass(Settings.this, SystemHelp.class);
			startActivity(intent);
		} else if (preference.getKey().equals(KEY_ABOUT)){
			intent.setClass(Settings.this, About.class);
			startActivity(intent);
		} else if (preference.getKey().equals(KEY_SYSTEM_SETTING)){
			intent.setClass(Settings.this, SystemSetting.class);
			startActivity(intent);
		}else if(preference.getKey().equals(KEY_FILL_MANAGE)){
			intent.setClass(Settings.this, LocalStorageFiles.class);
			startActivity(intent);
		}
		// Returning false reports the click as unhandled, so the framework's default preference
		// handling still runs.
		return false;
	}
	
	
}
