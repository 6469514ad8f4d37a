/*
 * Backs the settings list with the service's prefs file, posts an interstitial ad task to run
 * after creation, and answers the about entry with a dialog.
 */
package com.synoria.wall.DolphinFullmoonFree;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * The wallpaper's settings screen. It writes into the prefs file that the engine listens to, so a
 * change reaches the running wallpaper at once.
 */
public class WallpaperSettings extends PreferenceActivity
{
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before addPreferencesFromResource, or the entries would bind to the default
		// prefs file instead of the one the wallpaper reads.
		getPreferenceManager().setSharedPreferencesName(WallDolphinFullmoonFree.PREFS_NAME);
		
		addPreferencesFromResource(R.xml.settings);
		
		//Interstitial ad
		new Handler().post(new InterstitialAdRunnable (this));
	}
	
	public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference preference)
	{
		if ("about_key".equals(preference.getKey()))
		{
			new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(R.string.about_text)
				.setPositiveButton(android.R.string.ok, new WallpaperSettingsClickListener (this))
				.show();
			
			// Marks the click handled, so the base class does nothing more with it.
			return true;
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
