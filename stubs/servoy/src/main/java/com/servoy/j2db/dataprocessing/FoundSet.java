/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.dataprocessing;

import com.servoy.j2db.util.ServoyException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * An in-memory foundset over a table.
 */
public class FoundSet implements IFoundSet
{
	/**
	 * Types of getDataProviderNames, one at a time: columns or script calculations.
	 */
	public static final int COLUMNS = 38;
	public static final int SCRIPTCALCULATIONS = 36;

	final Table table;
	private final List<Record> records = new ArrayList<Record>();

	public FoundSet(Table table)
	{
		this.table = table;
	}

	public Record newRecord(Object[] columnValues)
	{
		Record record = new Record(this, columnValues);
		records.add(record);
		return record;
	}

	public String getDataSource()
	{
		return table.getDataSource();
	}

	public String[] getDataProviderNames(int type)
	{
		List<String> names = new ArrayList<String>();
		if (type == COLUMNS) names.addAll(Arrays.asList(table.columns));
		if (type == SCRIPTCALCULATIONS) names.addAll(Arrays.asList(table.calculations));
		return names.toArray(new String[names.size()]);
	}

	public int getSize()
	{
		return records.size();
	}

	public Record getRecord(int index)
	{
		return index >= 0 && index < records.size() ? records.get(index) : null;
	}

	public void deleteRecord(int index) throws ServoyException
	{
		if (index < 0 || index >= records.size()) throw new ServoyException("No record at index " + index);
		records.remove(index);
	}

	/**
	 * Sorts by "column asc|desc" pairs separated by commas.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setSort(String sortString) throws ServoyException
	{
		Comparator<Record> comparator = null;
		for (String part : sortString.trim().split("\\s*,\\s*"))
		{
			String[] columnAndOrder = part.split("\\s+");
			String column = columnAndOrder[0];
			if (!Arrays.asList(table.columns).contains(column) || columnAndOrder.length > 2 ||
				(columnAndOrder.length == 2 && !columnAndOrder[1].matches("(?i)asc|desc")))
			{
				throw new ServoyException("Invalid sort: " + sortString);
			}
			Comparator<Record> byColumn = Comparator.comparing(r -> (Comparable)r.getValue(column), Comparator.nullsFirst(Comparator.naturalOrder()));
			if (columnAndOrder.length == 2 && columnAndOrder[1].equalsIgnoreCase("desc")) byColumn = byColumn.reversed();
			comparator = comparator == null ? byColumn : comparator.thenComparing(byColumn);
		}
		records.sort(comparator);
	}
}
