/*
 * Shows the draw dialog as soon as the screen is created; the tests expect OK, Cancel and
 * cancelling each to end the screen through the listeners given here.
 */
package com.synoria.wall.DolphinFullmoonFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

/**
 * A screen that is only its dialog: both buttons and cancelling end it.
 */
public class DrawDialog extends Activity
{
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.draw_title)
			.setMessage(R.string.draw_text)
			.setPositiveButton(android.R.string.ok, new DrawDialogClickListener (this))
			.setNegativeButton(android.R.string.cancel, new DrawDialogClickListener (this))
			.setOnCancelListener(new DrawDialogCancelListener (this))
			.show();
	}
}
