/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.persistence;

import java.util.Iterator;

public interface ITable
{
	public String getServerName();

	public String getName();

	public String[] getColumnNames();

	public Iterator<String> getRowIdentColumnNames();
}
