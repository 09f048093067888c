/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.server.shared;

import com.servoy.j2db.dataprocessing.DatabaseManager;
import com.servoy.j2db.dataprocessing.IClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the server knows of its clients: the connected clients with their databases, locks,
 * transactions and performance data.
 */
public class ServerStatus
{
	/**
	 * This stub only ever adds clients and has no removal, so the connected count includes every
	 * client added since start; Servoy drops clients as they disconnect.
	 */
	private final Map<String, IClient> clients = new LinkedHashMap<String, IClient>();
	private final Map<String, DatabaseManager> databases = new LinkedHashMap<String, DatabaseManager>();
	private final List<Lock> locks = new ArrayList<Lock>();
	private final List<TransactionInfo> transactions = new ArrayList<TransactionInfo>();
	private final List<PerformanceTimingAggregate> performanceData = new ArrayList<PerformanceTimingAggregate>();

	public synchronized void addClient(String clientId, IClient client, DatabaseManager databaseManager)
	{
		clients.put(clientId, client);
		databases.put(clientId, databaseManager);
	}

	public synchronized void addLock(Lock lock)
	{
		locks.add(lock);
	}

	public synchronized void addTransaction(TransactionInfo transaction)
	{
		transactions.add(transaction);
	}

	public synchronized void addPerformanceData(PerformanceTimingAggregate aggregate)
	{
		performanceData.add(aggregate);
	}

	public synchronized int getNumberOfConnectedClients()
	{
		return clients.size();
	}

	public synchronized Map<String, IClient> getClients()
	{
		return new LinkedHashMap<String, IClient>(clients);
	}

	public synchronized IClient getClient(String clientId)
	{
		return clients.get(clientId);
	}

	public synchronized Lock[] getLocks()
	{
		return locks.toArray(new Lock[locks.size()]);
	}

	public synchronized TransactionInfo[] getTransactions()
	{
		return transactions.toArray(new TransactionInfo[transactions.size()]);
	}

	public synchronized PerformanceTimingAggregate[] getPerformanceData()
	{
		return performanceData.toArray(new PerformanceTimingAggregate[performanceData.size()]);
	}

	public synchronized String[] getDataSourcesForClient(String clientId)
	{
		DatabaseManager databaseManager = databases.get(clientId);
		return databaseManager == null ? new String[0] : databaseManager.getDataSources();
	}
}
