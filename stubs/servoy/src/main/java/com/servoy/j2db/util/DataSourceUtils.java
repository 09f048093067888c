/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.util;

public class DataSourceUtils
{
	/**
	 * Splits "db:/server/table" into server and table name; null for another kind of data source.
	 */
	public static String[] getDBServernameTablename(String dataSource)
	{
		if (dataSource == null || !dataSource.startsWith("db:/")) return null;
		String[] parts = dataSource.substring(4).split("/");
		return parts.length == 2 ? parts : null;
	}
}
