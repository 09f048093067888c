/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.server.shared;

import java.util.Date;

public class TransactionInfo
{
	private final String serverName;
	private final String clientId;
	private final String uuid;
	private final Date created;
	private final Date accessed;

	public TransactionInfo(String serverName, String clientId, String uuid, Date created)
	{
		this.serverName = serverName;
		this.clientId = clientId;
		this.uuid = uuid;
		this.created = created;
		this.accessed = created;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getClientId()
	{
		return clientId;
	}

	public String getUuid()
	{
		return uuid;
	}

	public Date getCreated()
	{
		return created;
	}

	public Date getAccessed()
	{
		return accessed;
	}
}
