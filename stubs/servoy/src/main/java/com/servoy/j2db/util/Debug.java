/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.util;

/**
 * The server log: every line goes to standard error with its level.
 */
public class Debug
{
	private static void print(String level, Object message)
	{
		System.err.println(level + " " + message);
		if (message instanceof Throwable) ((Throwable)message).printStackTrace();
	}

	public static void debug(Object message)
	{
		if (Boolean.getBoolean("servoy.debug")) print("DEBUG", message);
	}

	public static void log(Object message)
	{
		print("INFO", message);
	}

	public static void warn(Object message)
	{
		print("WARN", message);
	}

	public static void error(Object message)
	{
		print("ERROR", message);
	}

	public static void error(String message, Throwable cause)
	{
		print("ERROR", message);
		print("ERROR", cause);
	}
}
