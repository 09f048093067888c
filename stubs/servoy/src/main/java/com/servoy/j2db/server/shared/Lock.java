/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.server.shared;

import java.util.Set;

/**
 * A record lock: the locked rows are given by their pk hash keys ("column.value;column.value").
 */
public class Lock
{
	private final String serverName;
	private final String tableName;
	private final String clientId;
	private final long acquired;
	private final Set<Object> pkHashKeys;

	public Lock(String serverName, String tableName, String clientId, long acquired, Set<Object> pkHashKeys)
	{
		this.serverName = serverName;
		this.tableName = tableName;
		this.clientId = clientId;
		this.acquired = acquired;
		this.pkHashKeys = pkHashKeys;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getClientId()
	{
		return clientId;
	}

	public long getAcquired()
	{
		return acquired;
	}

	public Set<Object> getPkHashKeys()
	{
		return pkHashKeys;
	}
}
