/*
 * Declares the application server operations that plugins use without depending on one Servoy
 * version. They cover looking up and messaging clients, starting, stopping and port queries, and
 * diagnostic tables of locks, transactions and timings returned as rows of Object arrays.
 */
package com.drmaison.plugin.support;

import com.servoy.j2db.dataprocessing.ClientInfo;
import com.servoy.j2db.dataprocessing.IClient;
import com.servoy.j2db.plugins.IServerAccess;

import java.util.Map;

/**
 * The application server functions other plugins call, independent of the Servoy version.
 */
public interface IApplicationServerSupport
{
	public int getNumberOfConnectedClients();

	public long getStartTime();

	public void restart();

	public void shutdown();

	public void alertClients(String message);

	public String[] getWebServices();

	public int getWebServerPort();

	public ClientInfo getClientInfo(String clientId);

	public IClient getClient(String clientId);

	public int getUsedRmiRegistryPort();

	public Object[][] getPerformanceTiming();

	public void clearPerformanceData();

	/**
	 * In the test of the Servoy 8 implementation, each row holds server, table, lock time, client
	 * id and the locked key values.
	 */
	public Object[][] getLocks();

	public Object[][] getTransactions();

	public Object[][] getTransactionsForClient(String clientId);

	public Object[][] getTablesForClient(String clientId);

	public void activateSolutionMethod(String clientId, String methodName, Object[] methodArgs);

	public Map<String, IClient> getClients();

	public void alertClient(IServerAccess access, String clientId, String message);
}
