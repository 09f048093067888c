// FileWatcher jobs in a new temporary folder: ./servoy example/filewatcher.js
var Files = java.nio.file.Files, fw = plugins.FileWatcher;
var dir = Files.createTempDirectory("filewatcher"), folder = dir.resolve("folder");
Files.createDirectory(folder);
function write(path, text) { Files.write(path, new java.lang.String(text).getBytes()); }
write(dir.resolve("a.txt"), "one"); write(dir.resolve("b.txt"), "one");
application.output(fw.getVersion() + " md5 " + fw.getMD5Checksum(dir.resolve("a.txt").toString()) + " missing " + fw.getMD5Checksum(dir.resolve("none").toString()));
var calls = 0;
fw.setCallBackMethod(function(path, args, date) {
	application.output("changed " + path + " " + JSON.stringify(args) + " " + date);
	if (++calls == 2) {
		Files.delete(dir.resolve("b.txt"));
		java.lang.Thread.sleep(1200);
		application.output("removed " + fw.getRemovedFiles() + " watched " + fw.getWatchedFiles() + " active " + fw.getIsActive());
		Files.createDirectory(folder.resolve("sub"));
	}
});
fw.watchFile(dir.resolve("a.txt").toString());
fw.watchFile(new Packages.com.servoy.extensions.plugins.file.JSFile(dir.resolve("b.txt").toFile()), ["extra", 7]);
var stream = new java.io.FileInputStream(dir.resolve("a.txt").toFile());
application.output("open " + fw.getOpenFiles()); stream.close();
var watcher = fw.watchFolder(folder.toString(), function(file, type, count) {
	application.output("folder " + file + " " + type + " (" + fw.EVENT_TYPE.ENTRY_CREATE + ") " + count);
	if (type == fw.EVENT_TYPE.ENTRY_CREATE && file.getFile().getName() == "sub") write(folder.resolve("sub/c.txt"), "c");
	else application.exit();
}, true);
application.output("file as folder " + watcher.addFolder(dir.resolve("a.txt").toString()));
watcher.startWatching();
java.lang.Thread.sleep(1100);
write(dir.resolve("a.txt"), "two"); write(dir.resolve("b.txt"), "two");
