/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.plugins;

import java.util.Properties;

public interface IServerAccess
{
	/**
	 * The server settings (servoy.properties).
	 */
	public Properties getSettings();

	public void sendMessageToClient(String clientId, String message);
}
