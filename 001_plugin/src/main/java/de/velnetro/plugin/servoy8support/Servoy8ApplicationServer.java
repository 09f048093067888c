/*
 * Exposes the running application server's status and controls through the plugin support
 * interface. It reads from ApplicationServerRegistry.get() on each call and caches nothing.
 * Performance timings, locks and transactions are flattened into Object[][] rows with fixed column
 * positions, so callers pick columns by index. getClientInfo and activateSolutionMethod look
 * clients up through getClient, and alertClients walks the map from getClients. The only shared
 * state is the lazily created single instance, and restart and shutdown end the JVM after stopping
 * the server.
 */
package de.velnetro.plugin.servoy8support;

import com.drmaison.plugin.support.IApplicationServerSupport;
import com.servoy.j2db.dataprocessing.ClientInfo;
import com.servoy.j2db.dataprocessing.IClient;
import com.servoy.j2db.plugins.IServerAccess;
import com.servoy.j2db.scripting.StartupArguments;
import com.servoy.j2db.server.shared.ApplicationServerRegistry;
import com.servoy.j2db.server.shared.IClientInternal;
import com.servoy.j2db.server.shared.Lock;
import com.servoy.j2db.server.shared.PerformanceTimingAggregate;
import com.servoy.j2db.server.shared.TransactionInfo;
import com.servoy.j2db.util.DataSourceUtils;
import com.servoy.j2db.util.Debug;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;

public class Servoy8ApplicationServer implements IApplicationServerSupport
{
	// Singleton
  private static Servoy8ApplicationServer instance = null;

  private Servoy8ApplicationServer()
  {
  }

  /**
   * Creates the instance on first use and hands back that same object on every later call.
   */
  public static Servoy8ApplicationServer getInstance() {
    if (instance == null) {
      instance = new Servoy8ApplicationServer();
    }
    return instance;
  }
	
  @Override
	public int getNumberOfConnectedClients()
	{
	  return ApplicationServerRegistry.get().getServerStatus().getNumberOfConnectedClients();
	}

  @Override
	public long getStartTime()
	{
		return ApplicationServerRegistry.get().getStartTime();
	}
	
  @Override
  public void restart() {
    // Both the server stop and the JVM exit use status 99, which is the only thing that sets
    // restart apart from shutdown's status 0. System.exit does not return, so nothing after this
    // line runs.
    ApplicationServerRegistry.get().shutDown(99);
    System.exit(99);
  }

  @Override
  public void shutdown() {
    // Stops the server with status 0 and then terminates the JVM, so the caller never gets control
    // back.
    ApplicationServerRegistry.get().shutDown(0);
    System.exit(0);
  }
  
	@Override
  public void alertClients(String message) {
    // Sends the same alert text to every client in the server's client map.
    Map<String, IClient> clients = getClients();
    Set<String> keySet = clients.keySet();
    Iterator<String> iterator = keySet.iterator();
    while (iterator.hasNext()) {
      String clientId = iterator.next();
      // The client is taken from the map that was read, so one that disconnected since then does
      // not come back as null here.
      IClient client = clients.get(clientId);
      try {
        // A RemoteException from one client is dropped so that the loop still reaches the
        // remaining clients.
        client.alert(message);
      } catch (RemoteException e) {
        // Swallow the exception.
      }
    }
    
  }

  /**
   * Returns only the registered service names, which are the map keys, and not the servlets
   * themselves; an empty map gives an empty array.
   */
  @SuppressWarnings("unchecked")
	@Override
  public String[] getWebServices() {
    Map<String, HttpServlet> webservices = ApplicationServerRegistry.get().getWebServices();
    Set<String> keySet = webservices.keySet();
    ArrayList<String> result = new ArrayList<String>();
    Iterator<String> iterator = keySet.iterator();
    while (iterator.hasNext()) {
      String serviceName = iterator.next();
      result.add(serviceName);
    }
    return result.toArray(new String[result.size()]);
  }

  @Override
  public int getWebServerPort() {
    return ApplicationServerRegistry.get().getWebServerPort();
  }

  /**
   * Returns null both for an unknown client id and when the cast or the client info lookup fails.
   * Failures are logged through Debug.error rather than thrown.
   */
  @Override
  public ClientInfo getClientInfo(String clientId) {
    IClient client = getClient(clientId);
    if (client == null) {
      return null;
    }
    try {
      // A client that is not an IClientInternal raises ClassCastException here, which the generic
      // Exception handler turns into a logged null.
      IClientInternal clientInternal = (IClientInternal) client;
      return clientInternal.getClientInfo();
    } catch (SecurityException e) {
      Debug.error(e);
    } catch (Exception e) {
      Debug.error(e);
    }
    return null;
  }

  @Override
  public IClient getClient(String clientId) {
    return ApplicationServerRegistry.get().getServerStatus().getClient(clientId);
  }

  @Override
  public int getUsedRmiRegistryPort() {
    return ApplicationServerRegistry.get().getUsedRMIRegistryPort();
  }

  @Override
  public Object[][] getPerformanceTiming() {
    PerformanceTimingAggregate [] perfTiming = ApplicationServerRegistry.get().getServerStatus().getPerformanceData();
    if ((perfTiming == null) || (perfTiming.length == 0)) {
      // Null or empty data gives a zero-row array rather than null, so callers can loop without a
      // null check.
      return new Object[0][11];
    }
    // Each row has eleven columns in this order: action, average ms, count, total ms, type, type
    // string, average interval ms, max ms, min ms, standard deviation, total interval ms.
    Object[][] result = new Object[perfTiming.length][11];
    for (int i = 0; i < perfTiming.length; i++) {
      result[i][0] = perfTiming[i].getAction();
      result[i][1] = perfTiming[i].getAverageTimeMS();
      result[i][2] = perfTiming[i].getCount();
      result[i][3] = perfTiming[i].getTotalTimeMS();
      result[i][4] = perfTiming[i].getType();
      result[i][5] = perfTiming[i].getTypeString();
      result[i][6] = perfTiming[i].getAverageIntervalTimeMS();
      result[i][7] = perfTiming[i].getMaxTimeMS();
      result[i][8] = perfTiming[i].getMinTimeMS();
      result[i][9] = perfTiming[i].getStandardDeviation();
      result[i][10] = perfTiming[i].getTotalIntervalTimeMS();
    }
    
    return result;
  }

  @Override
  public void clearPerformanceData() {
    // not implemented for the application server
  }

  @Override
  public Object[][] getLocks() {
    Lock[] locks = ApplicationServerRegistry.get().getServerStatus().getLocks();
    if ((locks == null) || (locks.length == 0)) {
      return new Object[0][5];
    }
    // Rows have five columns: server name, table name, acquisition time, client id, and the locked
    // primary keys rendered as text.
    Object[][] result = new Object[locks.length][5];
    for (int i = 0; i < locks.length; i++) {
      result[i][0] = locks[i].getServerName();
      result[i][1] = locks[i].getTableName();
      // getAcquired is passed to the Date(long) constructor, which reads it as epoch milliseconds.
      result[i][2] = new Date(locks[i].getAcquired());
      result[i][3] = locks[i].getClientId();
      Set<Object> pkHashkeys = locks[i].getPkHashKeys();
      StringBuffer sb = new StringBuffer();
      // each pk hash key consists of ';'-separated components of the form prefix.value;
      // only the values are kept, joined by ',' within a key and by ';' between keys
      Iterator<Object> pkIterator = pkHashkeys.iterator();
      while (pkIterator.hasNext()) {
        String pk = (String) pkIterator.next();
        // Example: a key "a.1;b.2" splits into "a.1" and "b.2", which gives the values "1" and "2"
        // and the text "1,2". A second key "c.3" then produces "1,2;3". Only the part after the
        // first dot is kept, so "x.4.5" contributes just "4", and keys appear in the set
        // iterator's order.
        String[] pkComponents = pk.split(";");
        for (int j = 0; j < pkComponents.length; j++) {
          String[] singlePkComponents = pkComponents[j].split("\\.");
          sb.append(singlePkComponents[1]);
          if (j != pkComponents.length - 1) {
            // separator between pk components
            sb.append(",");
          }
        }
        if (pkIterator.hasNext()) {
          // separator between components
          sb.append(";");
        }
      }
      result[i][4] = sb.toString();
    }
    
    return result;
  }

  @Override
  public Object[][] getTransactions() {
    TransactionInfo[] transactions = ApplicationServerRegistry.get().getServerStatus().getTransactions();
    if ((transactions == null) || (transactions.length == 0)) {
      return new Object[0][5];
    }
    // Five columns per row: server name, client id, transaction uuid, created and accessed.
    // getTransactionsForClient depends on the client id sitting in column 1.
    Object[][] result = new Object[transactions.length][5];
    for (int i = 0; i < transactions.length; i++) {
      result[i][0] = transactions[i].getServerName();
      result[i][1] = transactions[i].getClientId();
      result[i][2] = transactions[i].getUuid();
      result[i][3] = transactions[i].getCreated();
      result[i][4] = transactions[i].getAccessed();
    }
    
    return result;
  }

  @Override
  public Object[][] getTransactionsForClient(String clientId) {
    // Filters the full transaction table on column 1. A null clientId never matches through
    // equals, and an unknown id gives an empty array.
    Object[][] transactions = getTransactions();
    ArrayList<Object[]> result = new ArrayList<Object[]>();
    for (int i = 0; i < transactions.length; i++) {
      if (transactions[i][1].equals(clientId)) {
        result.add(transactions[i]);
      }
    }
    // The outer array is allocated large enough, so toArray stores the matched row references into
    // it and replaces the preallocated inner arrays.
    return result.toArray(new Object[result.size()][5]);
  }

  @Override
  public Object[][] getTablesForClient(String clientId) {
    // DataSourceUtils splits each of the client's data sources into a database server name and a
    // table name, which become the two columns of a row.
    String[] dataSourcesForClient = ApplicationServerRegistry.get().getServerStatus().getDataSourcesForClient(clientId);
    Object[][] result = new Object[dataSourcesForClient.length][2];
    for (int i = 0; i < dataSourcesForClient.length; i++) {
      String[] dbServernameTablename = DataSourceUtils.getDBServernameTablename(dataSourcesForClient[i]);
      result[i][0] = dbServernameTablename[0];
      result[i][1] = dbServernameTablename[1];
    }
    return result;
  }

  /**
   * Does nothing for an unknown client id. Arguments are passed twice: once joined as text in the
   * first-argument slot and once separately under the keys arguments0, arguments1 and so on. For
   * args {5, "x"} the first argument is "5, x", with arguments0=5 and arguments1="x". A
   * RemoteException is logged, not rethrown.
   */
  @Override
  public void activateSolutionMethod(String clientId, String methodName, Object[] methodArgs) {
    IClient client = getClient(clientId);
    if (client == null) {
      return;
    }
    
    String mArgs = "";
    StartupArguments argumentsScope = new StartupArguments();
    argumentsScope.setMethodName(methodName);
    if (methodArgs != null && methodArgs.length > 0) {
      for (int i = 0; i < methodArgs.length; i++) {
        mArgs += methodArgs[i];
        
        if (i < methodArgs.length - 1) mArgs += ", "; //$NON-NLS-1$
        
        argumentsScope.put("arguments" + i, methodArgs[i]); //$NON-NLS-1$ 
      }
      argumentsScope.setFirstArgument(mArgs);
    }

    try {
      client.activateSolutionMethod(methodName, argumentsScope);
    } catch (RemoteException e) {
      Debug.error(e);
    }
  }

	@Override
	public Map<String, IClient> getClients()
	{
		// Returns the map held by the server status; alertClients iterates over this map.
		return ApplicationServerRegistry.get().getServerStatus().getClients();
}

	@Override
	public void alertClient(IServerAccess access, String clientId, String message)
	{
		// Unlike alertClients, this reaches a single client, and it goes through the given server
		// access instead of the registry.
		access.sendMessageToClient(clientId, message);
	}
}
