// Plays a plugin that calls the servoy8support library on the Servoy stand-in host.
var shared = Packages.com.servoy.j2db.server.shared;
var data = Packages.com.servoy.j2db.dataprocessing;
var menu = Packages.com.servoy.extensions.plugins.window.menu;
var support = Packages.de.velnetro.plugin.servoy8support;
var server = support.Servoy8ApplicationServer.getInstance();
var registry = shared.ApplicationServerRegistry.get();
var clientId = server.getClients().keySet().iterator().next();
var client = server.getClient(clientId); // the host's client: also its plugin and server access
var utils = new support.Servoy8Utils(null).getInstance(client);

// 1. server information
registry.getWebServices().put("orders", new Packages.javax.servlet.http.HttpServlet({}));
application.output("clients " + server.getNumberOfConnectedClients() + " info " + server.getClientInfo(clientId) + " unknown " + server.getClientInfo("nobody"));
application.output("started " + new Date(server.getStartTime()) + " web port " + server.getWebServerPort() + " rmi port " + server.getUsedRmiRegistryPort() + " services " + server.getWebServices());

// 2. diagnostics
application.output("no locks " + server.getLocks().length + " no transactions " + server.getTransactions().length);
var keys = new java.util.LinkedHashSet(); keys.add("a.1;b.2"); keys.add("a.3");
registry.getServerStatus().addLock(new shared.Lock("example", "orders", clientId, 0, keys));
registry.getServerStatus().addTransaction(new shared.TransactionInfo("example", clientId, "tx-1", new java.util.Date()));
registry.getServerStatus().addTransaction(new shared.TransactionInfo("example", "other", "tx-2", new java.util.Date()));
var timing = new shared.PerformanceTimingAggregate("orders.load", 1, "method"); timing.addTiming(10, 100); timing.addTiming(30, 300);
registry.getServerStatus().addPerformanceData(timing);
application.output("locks " + JSON.stringify(server.getLocks()[0].slice(3)) + " transactions " + server.getTransactions().length + " for client " + server.getTransactionsForClient(clientId).map(function(t) { return t[2]; }));
application.output("timing " + server.getPerformanceTiming()[0]);

// 5. foundset and record metadata
var orders = new data.Table("example", "orders", ["id", "customer", "amount"], ["id"], ["total_calc"]);
var lines = new data.Table("example", "order_lines", ["line_id", "order_id"], ["line_id"], []);
client.getDatabaseManager().addTable(orders); client.getDatabaseManager().addTable(lines);
var foundset = new data.FoundSet(orders);
var first = foundset.newRecord([1, "Miller", 20]); foundset.newRecord([2, "Adams", 50]); foundset.newRecord([3, "Baker", 35]);
var related = new data.FoundSet(lines); related.newRecord([10, 1]); first.setRelatedFoundSet("orders_to_lines", related);
application.output("tables for client " + JSON.stringify(server.getTablesForClient(clientId)));
application.output("table " + utils.getTableName(foundset) + " server " + utils.getServerName(first) + " columns " + utils.getColumnNames(first) + " column list " + utils.getColumnNamesAsArrayList(foundset) + " calcs " + utils.getCalcNames(foundset) + " row ident " + utils.getRowIdentColumnNames(first));
var unknown = new data.FoundSet(new data.Table("example", "unknown", ["x"], ["x"], []));
application.output("unknown table '" + utils.getTableName(unknown) + "' null record " + utils["getTableName(com.servoy.j2db.dataprocessing.IRecord)"](null) + " null foundset row ident " + utils["getRowIdentColumnNames(com.servoy.j2db.dataprocessing.IFoundSet)"](null));
application.output("related " + utils.getRelatedFoundset(first, "orders_to_lines").getDataSource() + " size " + utils.getRelatedFoundset(first, "orders_to_lines").getSize());
utils.sortFoundset(foundset, "amount desc");
application.output("sorted " + [0, 1, 2].map(function(i) { return foundset.getRecord(i).getValue("customer"); }));
application.output("delete " + utils.deleteRecord(foundset, 1) + " size " + foundset.getSize());
application.output("delete missing " + utils.deleteRecord(foundset, 7));

// 6. solution structure
var solution = Packages.com.servoy.j2db.J2DBGlobals.getSingletonServiceProvider().getFlattenedSolution();
var crm = new Packages.com.servoy.j2db.persistence.Solution("crm"); crm.createNewForm("customers");
solution.addModule(crm);
application.output("modules " + utils.getModules() + " form customers in " + utils.getModuleName("customers") + " unknown form " + utils.getModuleName("nothing"));

// 7. popup menus
var sw = menu.swing;
var items = [new menu.MenuItem(new sw.SwingMenuItem("Open")), new menu.MenuItem(new sw.SwingMenuItem("-")),
	new menu.MenuItem(new sw.SwingRadioButtonMenuItem("Small")), new menu.MenuItem(new sw.SwingRadioButtonMenuItem("Large")), "not an item"];
var popupMenu = utils.createJPopupMenuFromMethodResult(items); // a script array: its items are handed to createJPopupMenu
var radios = [popupMenu.getComponent(2), popupMenu.getComponent(3)];
application.output("menu " + popupMenu.getComponentCount() + " components, separator " + (popupMenu.getComponent(1) instanceof Packages.javax.swing.JSeparator) + ", radios share a group " + (radios[0].getModel().getGroup() == radios[1].getModel().getGroup() && radios[0].getModel().getGroup() != null));
var popup = new menu.Popup(); popup.addMenuItem(new menu.MenuItem(new sw.SwingMenuItem("Close")));
application.output("from popup " + (utils.createJPopupMenu(popup) == popup.getMenu()));

// 8. executeMethod, then 3. talking to clients
application.output("sync result " + utils.executeMethod(client, function(a, b) { return a + b; }, [2, 3], false));
utils.executeMethod(client, function(text) { application.output("async ran with " + text); }, ["hello"], true);
application.output("async result " + utils.executeMethod(client, function() { return 1; }, [], true));
server.alertClients("to all clients");
server.alertClient(client, clientId, "to one client");
function onOrder(firstArgument, args) {
	application.output("onOrder " + firstArgument + " / " + args.arguments0 + " / " + args.arguments1);
	application.exit();
}
server.activateSolutionMethod(clientId, "onOrder", [42, "rush"]);
