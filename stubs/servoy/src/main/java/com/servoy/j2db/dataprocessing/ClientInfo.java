/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.dataprocessing;

public class ClientInfo
{
	private final String clientId;
	private final String hostName;

	public ClientInfo(String clientId, String hostName)
	{
		this.clientId = clientId;
		this.hostName = hostName;
	}

	public String getClientId()
	{
		return clientId;
	}

	public String getHostName()
	{
		return hostName;
	}

	@Override
	public String toString()
	{
		return "ClientInfo[" + clientId + "@" + hostName + "]";
	}
}
