/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.util;

public class Utils
{
	/**
	 * The number a string holds, 0 when it holds none.
	 */
	public static int getAsInteger(String s)
	{
		return (int)getAsLong(s);
	}

	public static long getAsLong(String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}
}
