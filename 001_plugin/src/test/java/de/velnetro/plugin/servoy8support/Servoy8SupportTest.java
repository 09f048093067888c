/*
 * Checks the Servoy 8 server and utility implementations against one Servoy host started once for
 * the whole class, so tables, modules and status entries added by one test stay visible to the
 * others. It covers lookups of clients and ports, rows of locks, transactions and timings, record
 * metadata, modules, popup menus, script-run methods and alerts. It also covers shutdown and
 * restart, which run in a child JVM because they end it.
 */
package de.velnetro.plugin.servoy8support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.servoy.extensions.plugins.window.menu.MenuItem;
import com.servoy.extensions.plugins.window.menu.Popup;
import com.servoy.extensions.plugins.window.menu.swing.SwingMenuItem;
import com.servoy.extensions.plugins.window.menu.swing.SwingRadioButtonMenuItem;
import com.servoy.j2db.J2DBGlobals;
import com.servoy.j2db.dataprocessing.FoundSet;
import com.servoy.j2db.dataprocessing.IRecord;
import com.servoy.j2db.dataprocessing.Record;
import com.servoy.j2db.dataprocessing.Table;
import com.servoy.j2db.host.Scripts;
import com.servoy.j2db.host.ServoyHost;
import com.servoy.j2db.persistence.Solution;
import com.servoy.j2db.server.shared.ApplicationServerRegistry;
import com.servoy.j2db.server.shared.Lock;
import com.servoy.j2db.server.shared.PerformanceTimingAggregate;
import com.servoy.j2db.server.shared.ServerStatus;
import com.servoy.j2db.server.shared.TransactionInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;

import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library's jobs against the Servoy stand-in host.
 */
public class Servoy8SupportTest
{
	private static ServoyHost host;
	private static String clientId;
	/**
	 * Initialized when the class loads, before startHost runs, so getInstance cannot depend on a
	 * started host.
	 */
	private static Servoy8ApplicationServer server = Servoy8ApplicationServer.getInstance();

	@BeforeClass
	public static void startHost() throws Exception
	{
		host = new ServoyHost("main");
		host.start();
		// The host's own client id; getClient maps it back to the host.
		clientId = host.getClientInfo().getClientId();
	}

	@Test
	public void serverInformation() throws Exception
	{
		ApplicationServerRegistry.get().getWebServices().put("orders", new javax.servlet.http.HttpServlet()
		{
		});
		// The count must equal the size of the clients map, and an unknown id gives null client
		// info rather than an exception.
		assertEquals(server.getClients().size(), server.getNumberOfConnectedClients());
		assertSame(host, server.getClient(clientId));
		assertEquals(clientId, server.getClientInfo(clientId).getClientId());
		assertNull(server.getClientInfo("nobody"));
		assertTrue(server.getStartTime() <= System.currentTimeMillis());
		assertTrue(server.getWebServerPort() > 0);
		// 1099 is the default RMI registry port.
		assertEquals(1099, server.getUsedRmiRegistryPort());
		assertTrue(Arrays.asList(server.getWebServices()).contains("orders"));
	}

	@Test
	public void diagnosticsFromTheServerStatus() throws Exception
	{
		ServerStatus status = ApplicationServerRegistry.get().getServerStatus();
		// Empty at first because no other test adds locks, transactions or timings to the shared
		// status.
		assertEquals(0, server.getLocks().length);
		assertEquals(0, server.getTransactions().length);
		assertEquals(0, server.getPerformanceTiming().length);
		status.addLock(new Lock("example", "orders", clientId, 1000, new LinkedHashSet<Object>(Arrays.asList("a.1;b.2", "a.3"))));
		status.addLock(new Lock("example", "lines", clientId, 2000, new LinkedHashSet<Object>(Arrays.asList("id.7"))));
		status.addTransaction(new TransactionInfo("example", clientId, "tx-1", new Date()));
		status.addTransaction(new TransactionInfo("example", "other", "tx-2", new Date()));
		PerformanceTimingAggregate timing = new PerformanceTimingAggregate("orders.load", 1, "method");
		timing.addTiming(10, 100);
		timing.addTiming(30, 300);
		status.addPerformanceData(timing);

		// A row is server, table, lock time as a Date, client id and the keys. Only the part after
		// each dot is kept, parts of one key are joined with commas and keys with semicolons, so
		// a.1;b.2 and a.3 become 1,2;3.
		assertArrayEquals(new Object[] { "example", "orders", new Date(1000), clientId, "1,2;3" }, server.getLocks()[0]);
		assertEquals("7", server.getLocks()[1][4]);
		assertEquals(2, server.getTransactions().length);
		// Only tx-1 belongs to this client; an unknown client gives an empty array, not null.
		assertEquals(1, server.getTransactionsForClient(clientId).length);
		assertEquals("tx-1", server.getTransactionsForClient(clientId)[0][2]);
		assertEquals(0, server.getTransactionsForClient("nobody").length);
		// From timings 10 and 30, with second values 100 and 300, the row holds average 20, count
		// 2 and total 40. Then come the constructor's 1 and method, 200 and 400 for the second
		// values, and 30 and 10 as the largest and smallest.
		assertEquals("[orders.load, 20, 2, 40, 1, method, 200, 30, 10, 10.0, 400]", Arrays.toString(server.getPerformanceTiming()[0]));
	}

	@Test
	public void foundsetAndRecordMetadata() throws Exception
	{
		// The arguments are server, table, columns, row identifier columns and calculations, and
		// the metadata assertions below read them back.
		Table orders = new Table("example", "orders", new String[] { "id", "customer", "amount" }, new String[] { "id" }, new String[] { "total_calc" });
		((com.servoy.j2db.dataprocessing.DatabaseManager)host.getDatabaseManager()).addTable(orders);
		FoundSet foundset = new FoundSet(orders);
		Record first = foundset.newRecord(new Object[] { 1, "Miller", 20 });
		foundset.newRecord(new Object[] { 2, "Adams", 50 });
		foundset.newRecord(new Object[] { 3, "Baker", 35 });
		FoundSet lines = new FoundSet(new Table("example", "lines", new String[] { "line_id" }, new String[] { "line_id" }, new String[0]));
		first.setRelatedFoundSet("orders_to_lines", lines);
		Servoy8Utils utils = (Servoy8Utils)new Servoy8Utils(null).getInstance(host);

		assertEquals("orders", utils.getTableName(foundset));
		assertEquals("example", utils.getServerName(first));
		assertArrayEquals(new String[] { "id", "customer", "amount" }, utils.getColumnNames(first));
		assertArrayEquals(new String[] { "total_calc" }, utils.getCalcNames(foundset));
		assertEquals(Arrays.asList("id", "customer", "amount"), utils.getColumnNamesAsArrayList(first));
		assertArrayEquals(new String[] { "id" }, utils.getRowIdentColumnNames((IRecord)first));
		assertSame(lines, utils.getRelatedFoundset(first, "orders_to_lines"));
		// Only orders, added to the host's database manager above, is listed for this client.
		assertArrayEquals(new Object[][] { { "example", "orders" } }, server.getTablesForClient(clientId));

		// Sorting descending by amount puts 50 (Adams) before 35 (Baker) and 20 (Miller), and an
		// unknown column leaves that order unchanged.
		utils.sortFoundset(foundset, "amount desc");
		assertEquals("Adams", foundset.getRecord(0).getValue("customer"));
		utils.sortFoundset(foundset, "no_such_column asc");
		assertEquals("Adams", foundset.getRecord(0).getValue("customer"));
		// Deleting index 0 removes Adams, so Baker moves up; index 5 is out of range and gives
		// false rather than throwing.
		assertTrue(utils.deleteRecord(foundset, 0));
		assertEquals("Baker", foundset.getRecord(0).getValue("customer"));
		assertFalse(utils.deleteRecord(foundset, 5));
	}

	@Test
	public void nullVersusUnresolvedTable() throws Exception
	{
		Servoy8Utils utils = new Servoy8Utils(host);
		// This table is never added to the database manager, so lookups cannot resolve it and
		// return empty strings and arrays, whereas a null record gives null.
		FoundSet unknown = new FoundSet(new Table("example", "unknown", new String[] { "x" }, new String[] { "x" }, new String[0]));
		assertEquals("", utils.getTableName(unknown));
		assertEquals("", utils.getServerName(unknown));
		assertArrayEquals(new String[0], utils.getColumnNames(unknown));
		assertArrayEquals(new String[0], utils.getRowIdentColumnNames(unknown));
		assertNull(utils.getTableName((IRecord)null));
		assertNull(utils.getServerName((IRecord)null));
		assertNull(utils.getRowIdentColumnNames((IRecord)null));
	}

	@Test
	public void solutionModulesAndForms() throws Exception
	{
		Solution crm = new Solution("crm");
		crm.createNewForm("customers");
		// Adding crm to the flattened solution makes it the second of two entries; a form maps to
		// its module, and an unknown form maps to null.
		J2DBGlobals.getSingletonServiceProvider().getFlattenedSolution().addModule(crm);
		Servoy8Utils utils = new Servoy8Utils(host);
		String[] modules = utils.getModules();
		assertEquals(2, modules.length);
		assertEquals("crm", modules[1]);
		assertEquals("crm", utils.getModuleName("customers"));
		assertNull(utils.getModuleName("nothing"));
	}

	@Test
	public void popupMenusFromItemsAndPopups() throws Exception
	{
		Servoy8Utils utils = new Servoy8Utils(host);
		// Of five values, the '-' item becomes a separator and the plain string is skipped, which
		// leaves four components.
		Object[] items = new Object[] { new MenuItem(new SwingMenuItem("Open")), new MenuItem(new SwingMenuItem("-")),
			new MenuItem(new SwingRadioButtonMenuItem("Small")), "not an item", new MenuItem(new SwingRadioButtonMenuItem("Large")) };
		JPopupMenu menu = utils.createJPopupMenu(items);
		assertEquals(4, menu.getComponentCount());
		assertTrue(menu.getComponent(1) instanceof JSeparator);
		JRadioButtonMenuItem small = (JRadioButtonMenuItem)menu.getComponent(2);
		JRadioButtonMenuItem large = (JRadioButtonMenuItem)menu.getComponent(3);
		// The radio items are put in one group, so selecting Large deselects Small.
		small.setSelected(true);
		large.setSelected(true);
		assertFalse("radio items share one group", small.isSelected());
		assertEquals(4, utils.createJPopupMenuFromMethodResult(items).getComponentCount());

		Popup popup = new Popup();
		MenuItem close = new MenuItem(new SwingMenuItem("Close"));
		popup.addMenuItem(close);
		assertSame(popup.getMenu(), utils.createJPopupMenu(popup));
		// an item that is in another menu is moved
		assertEquals(1, utils.createJPopupMenu(new Object[] { close }).getComponentCount());
		// A Swing component has one parent, so adding close to the new menu empties the popup's
		// menu.
		assertEquals(0, ((JPopupMenu)popup.getMenu()).getComponentCount());
		assertNull(utils.createJPopupMenu("no menu"));
	}

	@Test
	public void scriptsRunMethodsAndGetAlerts() throws Exception
	{
		String out = Scripts.run("var support = Packages.de.velnetro.plugin.servoy8support;\n" +
			"var server = support.Servoy8ApplicationServer.getInstance();\n" +
			"var clientId = Packages.com.servoy.j2db.server.shared.ApplicationServerRegistry.get().getServerStatus().getClients().keySet().toArray().pop();\n" +
			"var client = server.getClient(clientId);\n" +
			"var utils = new support.Servoy8Utils(null).getInstance(client);\n" +
			"application.output('sync ' + utils.executeMethod(client, function(a, b) { return a + b; }, [2, 3], false));\n" +
			"application.output('async ' + utils.executeMethod(client, function(a) { application.output('ran ' + a); }, ['later'], true));\n" +
			"server.alertClient(client, clientId, 'one'); server.alertClients('all');\n" +
			"server.activateSolutionMethod(clientId, 'onOrder', ['42', 'rush']);\n" +
			"function onOrder(first, args) { application.output(first + ' / ' + args.arguments0 + ' / ' + args.arguments1); application.exit(); }");
		// The synchronous call returns 2 + 3, and the asynchronous one returns null at once and
		// prints later, before the solution method runs. That method's first parameter prints as
		// 42, rush, and its second holds the values as arguments0 and arguments1.
		assertTrue(out, out.startsWith("sync 5\nasync null\nAlert: one\n"));
		assertTrue(out, out.contains("Alert: all\n"));
		assertTrue(out, out.endsWith("ran later\n42, rush / 42 / rush\n"));
	}

	@Test
	public void shutdownAndRestartEndTheJvm() throws Exception
	{
		// Shutdown must end the child JVM with exit code 0, and restart must end it with 99.
		assertEquals(0, runInOwnProcess(false));
		assertEquals(99, runInOwnProcess(true));
	}

	/**
	 * Writes a one-line script that calls restart or shutdown, chosen by the restart system
	 * property. It runs that script through ServoyHost's main in a fresh JVM on the same class
	 * path and returns the exit code.
	 */
	private static int runInOwnProcess(boolean restart) throws Exception
	{
		File script = File.createTempFile("shutdown", ".js");
		java.nio.file.Files.write(script.toPath(), "application.output('x'); Packages.de.velnetro.plugin.servoy8support.Servoy8ApplicationServer.getInstance()[java.lang.Boolean.getBoolean('restart') ? 'restart' : 'shutdown']();".getBytes());
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Drestart=" + restart, "-cp",
			System.getProperty("java.class.path"), ServoyHost.class.getName(), script.getPath()).redirectErrorStream(true).start();
		// Reading all output until it closes keeps the child from blocking on a full pipe before
		// waitFor.
		process.getInputStream().readAllBytes();
		script.delete();
		return process.waitFor();
	}
}
