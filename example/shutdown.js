// Shuts the server down through servoy8support: the JVM exits with 0, or with 99 for a restart
// (SERVOY_JAVA_OPTS=-Drestart=true).
var server = Packages.de.velnetro.plugin.servoy8support.Servoy8ApplicationServer.getInstance();
if (java.lang.Boolean.getBoolean("restart")) server.restart();
else server.shutdown();
application.output("not reached");
