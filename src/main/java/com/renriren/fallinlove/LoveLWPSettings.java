/*
 * Shows the preferences from R.xml.livewpsettings; the shared file's name is set before they are
 * added, so they read and write the file the wallpaper uses.
 */
package com.renriren.fallinlove;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The wallpaper's settings screen, opened by the wallpaper picker.
public class LoveLWPSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getPreferenceManager().setSharedPreferencesName(LoveLWP.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.livewpsettings);
	}
}
