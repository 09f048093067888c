// Calls one thing of each client plugin and exits.
application.output("FileWatcher " + plugins.FileWatcher.getVersion());
application.output("Google2 " + plugins.Google2.getVersion());
var duration = plugins.dateUtils.createDuration();
duration.days = 1;
duration.hours = 2;
application.output("dateUtils " + duration.ISO);
application.exit();
