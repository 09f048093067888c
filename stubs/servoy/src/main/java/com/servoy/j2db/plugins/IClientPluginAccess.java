/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.plugins;

import com.servoy.j2db.dataprocessing.IDatabaseManager;

public interface IClientPluginAccess
{
	public void output(Object msg);

	public String getI18NMessage(String key, Object[] args);

	public IDatabaseManager getDatabaseManager();
}
