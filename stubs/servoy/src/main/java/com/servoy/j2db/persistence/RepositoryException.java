/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.persistence;

import com.servoy.j2db.util.ServoyException;

public class RepositoryException extends ServoyException
{
	public RepositoryException(String message)
	{
		super(message);
	}
}
