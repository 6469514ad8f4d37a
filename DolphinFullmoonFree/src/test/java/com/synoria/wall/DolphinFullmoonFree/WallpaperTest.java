/*
 * Checks what the renderer draws by reading frame codes at points of the surface bitmap: stop
 * frames at rest, taps starting and stopping playback, the pass limit, slides and flings between
 * slots, types 3 and 4, hiding and showing, and landscape. Each test gets a fresh non-preview
 * engine from attach; start then sizes the surface and shows it.
 */
package com.synoria.wall.DolphinFullmoonFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 1 to 5: the wallpaper on its surface, through the service, its engine and the renderer.
 * Frame art: topNN is the first set, secNN the second; with type 1, slot 0 shows the first set
 * (stop frame 9) and slot 1 the second (stop frame 7).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest
{
	private final WallpaperHost host = new WallpaperHost();

	@Before
	public void attach() throws Exception
	{
		host.attach(false);
	}

	private void start (int width, int height)
	{
		host.size(width, height);
		host.visible(true);
	}

	@Test
	public void showsStopFrameUnderLogo()
	{
		start(480, 854);

		assertEquals("top09", host.frameAt(240, 600));
		// (5,125) lies in the logo box, y 120 to 240 at width 480, so it shows the logo's colour.
		assertEquals("#007800", host.frameAt(5, 125));
	}

	@Test
	public void tapPlaysFramesAndTapStops()
	{
		start(480, 854);
		host.tap(240, 600);
		// The tap drew stop frame 9 and moved on, so each step's posted frame draws the next one:
		// 10, then 11.
		host.step();
		assertEquals("top10", host.frameAt(240, 600));
		host.step();
		assertEquals("top11", host.frameAt(240, 600));

		host.tap(240, 600);
		host.pass(1000);
		assertEquals("top11", host.frameAt(240, 600));
	}

	@Test
	public void countLimitStopsOnStopFrame()
	{
		host.pref("count_key", "1");
		start(480, 854);
		host.tap(240, 600);
		for (int frame = 0; frame < 28; frame++)
		{
			host.step();
		}
		assertEquals("top09", host.frameAt(240, 600));
		host.pass(1000);
		assertEquals("top09", host.frameAt(240, 600));

		host.pref("count_key", "99");
		host.tap(240, 600);
		host.pass(5000);
		String shown = host.frameAt(240, 600);
		host.step();
		assertNotEquals(shown, host.frameAt(240, 600));
	}

	@Test
	public void scrollSlidesToSecondSetAndSnapsBack()
	{
		start(480, 854);
		host.offset(0, 0.25f);
		// Half a page: pixel -60 puts slot 0 at x -240..240 and slot 1 at 240..720.
		host.offset(0.125f, 0.25f);
		assertEquals("top", host.frameAt(100, 600).substring(0, 3));
		assertEquals("sec", host.frameAt(400, 600).substring(0, 3));

		host.offset(0.25f, 0.25f);
		assertEquals("sec07", host.frameAt(100, 600));
		host.step();
		assertEquals("sec08", host.frameAt(100, 600));

		// Released within one step of the start, 0.125 gives pixelDiff -120 + 120 = 0 and snaps to
		// page 0; the 0.0625 after it only pushes against that edge.
		host.offset(0.125f, 0.25f);
		host.offset(0.0625f, 0.25f);
		assertEquals("top", host.frameAt(400, 600).substring(0, 3));
	}

	@Test
	public void firstOffsetPicksSlotByPageParity()
	{
		start(480, 854);
		// 0.75 over step 0.25 is page 3, odd, so the first offset picks slot 1.
		host.offset(0.75f, 0.25f);

		assertEquals("sec07", host.frameAt(240, 600));
	}

	@Test
	public void flingSwapsSlotsWithoutStepOffsets()
	{
		start(480, 854);
		host.offset(0, 0.25f);
		host.touch(MotionEvent.ACTION_DOWN, 400, 600);
		// The launcher stops giving a step: the wallpaper falls back to flings.
		host.offset(0.0625f, 0);
		host.offset(0, 0);
		host.offset(0, 0);
		host.touch(MotionEvent.ACTION_UP, 100, 600);
		// The finger moved left and the offset went from 0 to -120, so they agree and the slot
		// flips to 1.
		host.offset(0.25f, 0);

		assertEquals("sec07", host.frameAt(240, 600));
	}

	@Test
	public void typesThreeAndFourRestartIdleAnimationOnScroll()
	{
		host.pref("auto_key", false);
		host.pref("type_key", "4");
		start(480, 854);
		// Type 4 keeps slot 0, which holds the second set, and with auto-play off only a scroll
		// starts it.
		host.offset(0, 0.25f);
		host.pass(1000);
		assertEquals("sec07", host.frameAt(240, 600));

		host.offset(0.25f, 0.25f);
		host.step();
		assertEquals("sec08", host.frameAt(240, 600));

		host.tap(240, 600);
		host.pref("scroll_key", false);
		host.offset(0.5f, 0.25f);
		host.pass(1000);
		assertEquals("sec08", host.frameAt(240, 600));
	}

	@Test
	public void hidingResetsToStopFramesAndShowingResumes()
	{
		start(480, 854);
		host.tap(240, 600);
		host.step();
		host.step();
		host.visible(false);
		assertEquals("top09", host.frameAt(240, 600));
		host.pass(1000);
		assertEquals("top09", host.frameAt(240, 600));

		host.visible(true);
		host.step();
		assertEquals("top10", host.frameAt(240, 600));

		host.pref("auto_key", false);
		host.visible(false);
		host.visible(true);
		host.pass(1000);
		assertEquals("top09", host.frameAt(240, 600));
	}

	@Test
	public void landscapeShowsBothSlotsAnimatingTogether()
	{
		// Each half is a 427-wide page; a tap advances both slots together.
		start(854, 480);
		assertEquals("top09", host.frameAt(100, 400));
		assertEquals("sec07", host.frameAt(700, 400));

		host.tap(100, 400);
		host.step();
		assertEquals("top10", host.frameAt(100, 400));
		assertEquals("sec08", host.frameAt(700, 400));
	}

	@Test
	public void portraitAfterRepeatedLandscapeSlidesAgain()
	{
		start(854, 480);
		host.size(854, 480);
		host.size(480, 854);
		host.offset(0, 0.25f);
		host.offset(0.25f, 0.25f);

		assertEquals("sec07", host.frameAt(240, 600));
	}
}
