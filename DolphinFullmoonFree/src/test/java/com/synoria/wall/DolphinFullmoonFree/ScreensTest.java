/*
 * Checks the app's screens with Robolectric: a settings change reaches a running engine at once,
 * the about entry shows a dialog that closes without ending settings, the draw entry starts
 * DrawDialog, and the dialog-only screens end on every button and on cancel.
 */
package com.synoria.wall.DolphinFullmoonFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 6, 11 and 12: the settings screen, the launcher screen and the draw dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest
{
	/**
	 * setValue persists the choice the way a user's pick would, through IntListPreference's int
	 * storage.
	 */
	private static void choose (PreferenceActivity screen, String key, String value)
	{
		((ListPreference) screen.findPreference(key)).setValue(value);
	}

	/** Clicks the entry of the settings list that holds the key. */
	private static void click (PreferenceActivity screen, String key)
	{
		ListView list = screen.getListView();
		for (int position = 0; position < list.getCount(); position++)
		{
			// Matched by identity with the preference; a click at that list position reaches
			// onPreferenceTreeClick.
			if (list.getItemAtPosition(position) == screen.findPreference(key))
			{
				list.performItemClick(null, position, 0);
			}
		}
	}

	@Test
	public void settingsChangeReachesRunningWallpaper() throws Exception
	{
		WallpaperHost host = new WallpaperHost();
		host.attach(false);
		host.size(480, 854);
		PreferenceActivity settings = Robolectric.setupActivity(WallpaperSettings.class);

		choose(settings, "animestop1_key", "20");
		// Stop offset 20 of the first set shows at once, and the key holds the int 20.
		assertEquals("top20", host.frameAt(240, 600));
		assertEquals(20, host.prefs.getInt("animestop1_key", 0));

		choose(settings, "type_key", "4");
		// Type 4 swaps the sets, so slot 0 now shows the second set's stop frame 7.
		assertEquals("sec07", host.frameAt(240, 600));
	}

	@Test
	public void settingsEntriesOpenDialogAndDrawScreen()
	{
		PreferenceActivity settings = Robolectric.setupActivity(WallpaperSettings.class);
		click(settings, "about_key");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dismissal run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(settings.isFinishing());

		click(settings, "draw_key");
		// The draw entry opens DrawDialog as a screen of its own.
		assertEquals(DrawDialog.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A fresh screen per button, since one click ends it, then one more to check cancelling.
	 */
	private static void assertEveryWayOutEnds (Class<? extends Activity> screen, int... buttons)
	{
		for (int button : buttons)
		{
			Activity activity = Robolectric.setupActivity(screen);
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
		}
		Activity activity = Robolectric.setupActivity(screen);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void drawDialogEndsByEitherButtonOrCancel()
	{
		assertEveryWayOutEnds(DrawDialog.class, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void launcherScreenOpensLiveWallpaperList()
	{
		Activity list = Robolectric.setupActivity(OpenLiveWallpaperList.class);
		// The chooser is requested as soon as the launcher screen is created.
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());

		assertEveryWayOutEnds(OpenLiveWallpaperList.class, AlertDialog.BUTTON_POSITIVE);
	}
}
