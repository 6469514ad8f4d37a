/*
 * Checks the free version's ads through a WallpaperHost: logo taps open the store page or the ad
 * wall, the daily pop-up is limited by the stored day and a delay, the full-screen ad comes with
 * surface creation, and an installed add-on package turns these off. Results come from opened(),
 * which empties the started-activity queue, so each call also clears it.
 */
package com.synoria.wall.DolphinFullmoonFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 7 to 10: the free version's ads around the wallpaper. The logo box of a 480x854 surface is
 * x 0..480, y 60..240 for taps; its right part starts at x 316.8.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest
{
	private final WallpaperHost host = new WallpaperHost();

	private void start (boolean preview) throws Exception
	{
		host.attach(preview);
		host.size(480, 854);
		host.visible(true);
		// Drains the full-screen ad started on surface creation, so each test's checks see only
		// their own events.
		opened();
	}

	/** What the wallpaper asked the system to open since the last call, or null. */
	private String opened ()
	{
		String opened = null;
		for (Intent intent; (intent = shadowOf(host.service).getNextStartedActivity()) != null; )
		{
			// Own screens are named by short class name, as ".AdWall"; intents without a
			// component, such as the store link, by their data string.
			String name = intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
			opened = opened == null ? name : opened + " " + name;
		}
		return opened;
	}

	private void installAddOn ()
	{
		PackageInfo addOn = new PackageInfo();
		addOn.packageName = "com.synoria.wall.DMFLwpSub";
		// Registering a package with the add-on's name makes checkAdAllowed find it on the next
		// check.
		shadowOf(host.service.getPackageManager()).installPackage(addOn);
	}

	@Test
	public void logoTapsOpenStoreOrAdWall() throws Exception
	{
		start(false);
		host.tap(100, 150);
		assertEquals("market://details?id=com.synoria.wall.DolphinFullmoon", opened());
		host.tap(400, 150);
		assertEquals(".AdWall", opened());

		// Below the box nothing opens, and a touch without the tap command opens nothing either.
		host.tap(100, 400);
		assertNull(opened());
		host.touch(MotionEvent.ACTION_DOWN, 100, 150);
		host.touch(MotionEvent.ACTION_UP, 100, 150);
		assertNull(opened());

		// The test expects ad_key "1" to stop logo taps from opening anything.
		host.pref("ad_key", "1");
		host.tap(100, 150);
		assertNull(opened());
	}

	@Test
	@Config(qualifiers = "ja")
	public void rightLogoTapOpensAdPageInJapanese() throws Exception
	{
		start(false);
		// Under the ja locale the right part opens a web page instead of the AdWall screen.
		host.tap(400, 150);

		assertEquals("http://ad.applipromotion.com/v2h/wall?os=android&ak=YOUR_APP_KEY", opened());
	}

	@Test
	public void oneTouchOnLogoOpensStoreInPreview() throws Exception
	{
		start(true);
		host.touch(MotionEvent.ACTION_DOWN, 100, 150);
		host.touch(MotionEvent.ACTION_UP, 100, 150);

		assertEquals("market://details?id=com.synoria.wall.DolphinFullmoon", opened());
	}

	@Test
	public void popupShowsAtMostOnceADay() throws Exception
	{
		host.pref("ad_key", "1");
		host.attach(false);
		host.size(480, 854);
		// The full-screen ad started with the surface is drained first, so the pop-up is seen
		// alone.
		opened();
		host.visible(true);
		assertEquals(".AdPopup", opened());
		// Creating the pop-up screen stores today's date, which the next show then finds.
		Robolectric.setupActivity(AdPopup.class);
		assertEquals(AdPopup.getToday(), host.prefs.getInt("ad_day_key", 0));

		host.visible(false);
		host.visible(true);
		assertNull(opened());
	}

	@Test
	public void popupHeldBackOneVisibilityChange() throws Exception
	{
		host.pref("ad_key", "1");
		// With ad_status_key 1, the pop-up after a hide and show waits 1500 ms.
		host.pref("ad_status_key", 1);
		start(false);
		host.visible(false);
		host.visible(true);
		host.pass(1499);
		assertNull(opened());
		host.pass(1);
		assertEquals(".AdPopup", opened());
	}

	@Test
	public void fullScreenAdAtStartOnlyWithoutAddOn() throws Exception
	{
		host.attach(false);
		host.size(480, 854);
		assertTrue(opened().matches("\\.AdFull[23]"));

		host.attach(true);
		host.size(480, 854);
		assertNull(opened());

		installAddOn();
		host.attach(false);
		host.size(480, 854);
		assertNull(opened());
	}

	@Test
	public void addOnHidesLogoAndPopup() throws Exception
	{
		installAddOn();
		start(false);
		host.tap(240, 600);
		// The tap started playback, and a step draws frame 10 where the logo would otherwise be.
		host.step();
		assertEquals("top10", host.frameAt(5, 125));

		host.pref("ad_key", "1");
		host.visible(false);
		host.visible(true);
		host.pass(2000);
		assertNull(opened());

		host.pref("ad_key", "0");
		host.tap(100, 150);
		assertNull(opened());
		host.tap(240, 600);
		assertEquals("top", host.frameAt(5, 125).substring(0, 3));
	}
}
