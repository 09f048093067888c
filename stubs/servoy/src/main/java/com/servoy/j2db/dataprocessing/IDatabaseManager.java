/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.dataprocessing;

import com.servoy.j2db.persistence.ITable;
import com.servoy.j2db.persistence.RepositoryException;

public interface IDatabaseManager
{
	public ITable getTable(String dataSource) throws RepositoryException;
}
