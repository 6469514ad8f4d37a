/*
 * Exposes one static interstitial call taking an index and two activities.
 */
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;

/**
 * Stand-in for the interstitial of the Adfurikun ad SDK, which no registry here serves. The ad
 * network is not rebuilt: asking for an interstitial shows nothing.
 */
public class AdfurikunIntersAd
{
	public static void showIntersAd (Activity activity, int index, Activity listener)
	{
	}
}
