/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.dataprocessing;

import java.util.HashMap;
import java.util.Map;

public class Record implements IRecord
{
	private final FoundSet parent;
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final Map<String, IFoundSet> related = new HashMap<String, IFoundSet>();

	Record(FoundSet parent, Object[] columnValues)
	{
		this.parent = parent;
		for (int i = 0; i < columnValues.length; i++)
		{
			values.put(parent.table.columns[i], columnValues[i]);
		}
	}

	public IFoundSet getParentFoundSet()
	{
		return parent;
	}

	public void setRelatedFoundSet(String relationName, IFoundSet foundset)
	{
		related.put(relationName, foundset);
	}

	public IFoundSet getRelatedFoundSet(String relationName)
	{
		return related.get(relationName);
	}

	public Object getValue(String dataProviderID)
	{
		return values.get(dataProviderID);
	}
}
