/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.dataprocessing;

import com.servoy.j2db.util.ServoyException;

public interface IFoundSet
{
	public String getDataSource();

	public String[] getDataProviderNames(int type);

	public void deleteRecord(int index) throws ServoyException;

	public void setSort(String sortString) throws ServoyException;
}
