// Keeps the server up while the ServoyUpdater server plugin's Quartz job runs, then exits
// (SERVOY_JAVA_OPTS=-Dseconds=N, default 20).
java.lang.Thread.sleep(java.lang.Integer.getInteger("seconds", 20) * 1000);
application.exit();
