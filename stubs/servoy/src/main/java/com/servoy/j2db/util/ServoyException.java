/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.util;

public class ServoyException extends Exception
{
	public ServoyException(String message)
	{
		super(message);
	}
}
