/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.dataprocessing;

import com.servoy.j2db.persistence.ITable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tables a client uses, by data source.
 */
public class DatabaseManager implements IDatabaseManager
{
	private final Map<String, Table> tables = new LinkedHashMap<String, Table>();

	public void addTable(Table table)
	{
		tables.put(table.getDataSource(), table);
	}

	public ITable getTable(String dataSource)
	{
		return tables.get(dataSource);
	}

	public String[] getDataSources()
	{
		return tables.keySet().toArray(new String[tables.size()]);
	}
}
