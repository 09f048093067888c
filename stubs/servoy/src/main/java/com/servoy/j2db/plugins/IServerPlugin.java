/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.plugins;

import java.util.Map;
import java.util.Properties;

public interface IServerPlugin
{
	public void initialize(IServerAccess app) throws PluginException;

	public Map<String, String> getRequiredPropertyNames();

	public Properties getProperties();

	public void load() throws PluginException;

	public void unload() throws PluginException;
}
