/*
 * Plays the system's side of one wallpaper service under Robolectric. attach makes an engine and
 * gives it a surface that draws into the screen bitmap, size creates or changes that surface, and
 * the event methods pass visibility, touches, taps, offsets and preferences to the engine, then
 * run the main looper so posted work happens. Only the newest engine can draw; tests read the
 * picture back with frameAt.
 */
package com.synoria.wall.DolphinFullmoonFree;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

/**
 * Does the system's part for the live wallpaper under Robolectric: creates the service and its
 * engine, gives the engine a surface that draws into a bitmap, and passes events on to it.
 */
class WallpaperHost
{
	final WallDolphinFullmoonFree service = Robolectric.setupService(WallDolphinFullmoonFree.class);
	/**
	 * Opened on the settings file the service uses, so tests write and read the same values as the
	 * wallpaper.
	 */
	final SharedPreferences prefs = service.getSharedPreferences(WallDolphinFullmoonFree.PREFS_NAME, Context.MODE_PRIVATE);
	DolphinWallpaperEngine engine;
	SurfaceHolder holder;
	Bitmap screen;

	/** A new engine, as the system makes one for the home screen or for the preview. */
	void attach (boolean preview) throws Exception
	{
		if (engine != null)
		{
			// The engine shown so far is now covered.
			engine.onVisibilityChanged(false);
		}
		// A null screen makes the next size call create the surface, and blocks drawing until
		// then.
		screen = null;
		engine = (DolphinWallpaperEngine) service.onCreateEngine();
		holder = engine.getSurfaceHolder();
		// What the system's attach would set: the engine's connection, and leave to draw.
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		// allocateInstance skips the wrapper's constructor, and only its preview field is then
		// set.
		Object connection = ((Unsafe) unsafe.get(null)).allocateInstance(Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
		ReflectionHelpers.setField(connection, "mIsPreview", preview);
		ReflectionHelpers.setField(engine, "mIWallpaperEngine", connection);
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		// Draws into the screen while this engine is the one shown.
		DolphinWallpaperEngine shown = engine;
		((BaseSurfaceHolder) holder).mSurface = new Surface()
		{
			public Canvas lockCanvas (Rect dirty)
			{
				// A null canvas before the first size or once a newer engine is attached, so those
				// draws are skipped.
				return screen == null || engine != shown ? null : new Canvas(screen);
			}

			// Nothing to post: drawing already went straight into the bitmap.
			public void unlockCanvasAndPost (Canvas canvas)
			{
			}
		};
		engine.onCreate(holder);
	}

	/** The surface is created with its first size, and changed with each later one. */
	void size (int width, int height)
	{
		boolean created = screen != null;
		// A new bitmap per call, so each size starts from a blank picture.
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (!created)
		{
			engine.onSurfaceCreated(holder);
		}
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
	}

	void visible (boolean visible)
	{
		engine.onVisibilityChanged(visible);
		idle();
	}

	void touch (int action, float x, float y)
	{
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle();
	}

	void tapCommand (int x, int y)
	{
		engine.onCommand(WallpaperManager.COMMAND_TAP, x, y, 0, null, false);
		idle();
	}

	/** A tap as the launcher reports it: the touch, then the tap command. */
	void tap (int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		tapCommand(x, y);
	}

	void offset (float xOffset, float xOffsetStep)
	{
		// The pixel x passed is the negated fraction of the width: 0.25 on a 480-wide surface
		// gives -120, while y stays at 0.5 and 0.
		engine.onOffsetsChanged(xOffset, 0.5f, xOffsetStep, 0, -Math.round(xOffset * screen.getWidth()), 0);
		idle();
	}

	void pref (String key, Object value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		// The value's type picks the setter, so "1" is stored as a string and 1 as an int.
		if (value instanceof Boolean)
		{
			editor.putBoolean(key, (Boolean) value);
		}
		else if (value instanceof Integer)
		{
			editor.putInt(key, (Integer) value);
		}
		else
		{
			editor.putString(key, (String) value);
		}
		editor.apply();
		idle();
	}

	/** Runs what the main thread has due now. */
	void idle ()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass, so that the renderer's handler runs its frames. */
	void pass (long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the next task of the main thread, such as the next frame. */
	void step ()
	{
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	/** The frame art at a point of the surface, as "top09" or "sec07", else the colour. */
	String frameAt (int x, int y)
	{
		int color = screen.getPixel(x, y);
		int red = Color.red(color);
		int blue = Color.blue(color);
		if (red == 0 && blue == 255)
		{
			// Green encodes the frame number in steps of 8, so green 72 reads as "top09".
			return String.format("top%02d", Color.green(color) / 8);
		}
		if (red == 255 && blue == 0)
		{
			return String.format("sec%02d", Color.green(color) / 8);
		}
		// Other pixels, such as the logo, give their RGB in hex with alpha dropped.
		return String.format("#%06x", color & 0xffffff);
	}
}
