/*
 * Wraps a Date for scripts; js_getDate and getDate return the same stored instance.
 */
package de.velnetro.plugin.dateutils;

import com.servoy.j2db.scripting.IScriptable;

import java.util.Date;

/**
 * A point in time.
 */
public class DateTime implements IScriptable
{
	private final Date date;

	public DateTime(Date date)
	{
		this.date = date;
	}

	public Date js_getDate()
	{
		return date;
	}

	public Date getDate()
	{
		return date;
	}
}
