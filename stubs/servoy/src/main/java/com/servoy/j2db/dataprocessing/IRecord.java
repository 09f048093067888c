/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.dataprocessing;

public interface IRecord
{
	public IFoundSet getParentFoundSet();

	public IFoundSet getRelatedFoundSet(String relationName);
}
