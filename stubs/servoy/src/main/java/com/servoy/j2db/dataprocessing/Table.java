/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.dataprocessing;

import com.servoy.j2db.persistence.ITable;

import java.util.Arrays;
import java.util.Iterator;

/**
 * An in-memory table: its columns, row identifier columns and calculations.
 */
public class Table implements ITable
{
	private final String serverName;
	private final String name;
	final String[] columns;
	private final String[] rowIdentColumns;
	final String[] calculations;

	public Table(String serverName, String name, String[] columns, String[] rowIdentColumns, String[] calculations)
	{
		this.serverName = serverName;
		this.name = name;
		this.columns = columns;
		this.rowIdentColumns = rowIdentColumns;
		this.calculations = calculations;
	}

	public String getDataSource()
	{
		return "db:/" + serverName + "/" + name;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getName()
	{
		return name;
	}

	public String[] getColumnNames()
	{
		return columns.clone();
	}

	public Iterator<String> getRowIdentColumnNames()
	{
		return Arrays.asList(rowIdentColumns).iterator();
	}
}
