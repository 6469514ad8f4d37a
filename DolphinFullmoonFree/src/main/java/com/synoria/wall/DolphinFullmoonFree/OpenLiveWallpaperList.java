/*
 * Requests the system's live wallpaper chooser, then shows a message dialog over this screen; the
 * tests expect OK or cancelling to end the screen.
 */
package com.synoria.wall.DolphinFullmoonFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher screen: opens the system's live wallpaper list, where the user picks this
 * wallpaper, and says so in its dialog.
 */
public class OpenLiveWallpaperList extends Activity
{
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Started before the dialog is built, so the chooser is requested even if the dialog is
		// never answered.
		startActivity(new Intent (WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
		
		new AlertDialog.Builder(this)
			.setMessage(R.string.list_text)
			.setPositiveButton(android.R.string.ok, new OpenLiveWallpaperListClickListener (this))
			.setOnCancelListener(new OpenLiveWallpaperListCancelListener (this))
			.show();
	}
}
