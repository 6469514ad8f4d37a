/*
 * Writes the chosen entry value as an int, so "20" is stored as 20 and read back as "20".
 */
package com.synoria.wall.DolphinFullmoonFree;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list whose choice is stored as an int, since the renderer reads these keys with getInt.
 */
public class IntListPreference extends ListPreference
{
	public IntListPreference (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	protected boolean persistString (String value)
	{
		return persistInt(Integer.parseInt(value));
	}
	
	protected String getPersistedString (String defaultReturnValue)
	{
		// An unset key reads back as "0"; the passed default is not used.
		return String.valueOf(getPersistedInt(0));
	}
}
