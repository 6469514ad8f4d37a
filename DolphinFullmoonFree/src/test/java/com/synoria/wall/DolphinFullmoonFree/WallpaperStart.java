/*
 * Replays a script of wallpaper events against a WallpaperHost and saves PNG pictures of the
 * surface and of the screens the wallpaper opens. Each line that is not blank and not a # comment
 * names an event followed by its arguments. After every event the started activities are printed,
 * and those of the app's own package are launched and pictured. Pictures go to the directory in
 * the pictures system property, by default target/pictures.
 */
package com.synoria.wall.DolphinFullmoonFree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the wallpaper as the system would, on the events of a text file, one a line
 * (see README.md). Run only when named: -Dtest=WallpaperStart -Devents=FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperStart
{
	private final WallpaperHost host = new WallpaperHost();
	private final File pictures = new File(System.getProperty("pictures", "target/pictures"));
	private Activity activity;

	@Test
	public void run() throws Exception
	{
		pictures.mkdirs();
		// Attached but not yet sized: the script's first size line creates the surface.
		host.attach(false);
		for (String line : Files.readAllLines(new File(System.getProperty("events")).toPath()))
		{
			// Splitting on runs of whitespace makes a blank line one empty word, which is skipped
			// along with comments.
			String[] word = line.trim().split("\\s+");
			if (word[0].isEmpty() || word[0].startsWith("#"))
			{
				continue;
			}
			System.out.println("> " + line.trim());
			switch (word[0])
			{
				case "size": host.size(number(word[1]), number(word[2])); break;
				case "visible": host.visible(word[1].equals("on")); break;
				case "preview": host.attach(word[1].equals("on")); break;
				case "down": host.touch(MotionEvent.ACTION_DOWN, number(word[1]), number(word[2])); break;
				case "move": host.touch(MotionEvent.ACTION_MOVE, number(word[1]), number(word[2])); break;
				case "up": host.touch(MotionEvent.ACTION_UP, number(word[1]), number(word[2])); break;
				case "tap": host.tapCommand(number(word[1]), number(word[2])); break;
				case "offset": host.offset(Float.parseFloat(word[1]), Float.parseFloat(word[2])); break;
				// pref TYPE KEY VALUE: int and boolean are parsed, any other type keeps the value
				// as a string.
				case "pref": host.pref(word[2], word[1].equals("int") ? Integer.valueOf(word[3]) : word[1].equals("boolean") ? Boolean.valueOf(word[3]) : word[3]); break;
				case "wait": host.pass(Long.parseLong(word[1])); break;
				case "save": save(host.screen, word[1]); break;
				// open NAME starts an app screen by its class name within the package, such as
				// "open AdPopup".
				case "open": open(new Intent().setClassName(host.service, host.service.appPackage + "." + word[1])); break;
				case "click": click(word[1]); break;
				default: throw new IllegalArgumentException("unknown event: " + line);
			}
			for (Intent intent; (intent = shadowOf(host.service).getNextStartedActivity()) != null; )
			{
				System.out.println("  opens " + intent.toUri(0));
				// Only screens of this app are started and pictured; links such as the store page
				// are just printed.
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(host.service.appPackage))
				{
					open(intent);
				}
			}
		}
	}

	private static int number (String word)
	{
		return Integer.parseInt(word);
	}

	/** Starts an activity of the app as the system would, and saves a picture of it. */
	private void open (Intent intent) throws Exception
	{
		// setup takes the screen to resumed; idling then lets anything it posted run before the
		// picture.
		activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		host.idle();
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		window.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog is drawn over the screen's picture, centred.
		if (dialog != null && dialog.isShowing())
		{
			View box = dialog.getWindow().getDecorView();
			canvas.translate((picture.getWidth() - box.getWidth()) / 2f, (picture.getHeight() - box.getHeight()) / 2f);
			box.draw(canvas);
		}
		save(picture, activity.getClass().getSimpleName());
	}

	/** A button of the latest dialog, or cancelling it. */
	private void click (String button)
	{
		// Acts on the latest dialog from any screen, and reports whether the last screen opened is
		// finishing.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (button.equals("cancel"))
		{
			dialog.cancel();
		}
		else
		{
			dialog.getButton(button.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		}
		host.idle();
		System.out.println("  " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " ended" : " stays"));
	}

	private void save (Bitmap picture, String name) throws Exception
	{
		// Saving under an existing name overwrites the earlier picture.
		File file = new File(pictures, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + file);
	}
}
