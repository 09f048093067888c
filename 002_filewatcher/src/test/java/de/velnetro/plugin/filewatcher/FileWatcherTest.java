/*
 * Runs FileWatcher plugin snippets in a Servoy host against files in a per-test temporary folder,
 * and checks both the printed output and the threads left behind. It covers change callbacks and
 * removed files, the listing of open files, recursive folder watching, polling threads per
 * subfolder, and MD5 checksums.
 */
package de.velnetro.plugin.filewatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.servoy.j2db.host.Scripts;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs FileWatcher jobs as a solution script on the Servoy stand-in.
 */
public class FileWatcherTest
{
	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so file names can
	 * repeat across tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String path(String name)
	{
		return new File(folder.getRoot(), name).getAbsolutePath();
	}

	@Test
	public void watchedFileChangesCallBackAndRemovedFilesAreKept() throws Exception
	{
		Files.write(new File(path("a.txt")).toPath(), "one".getBytes());
		Files.write(new File(path("b.txt")).toPath(), "one".getBytes());
		// Callbacks get the path, the extra arguments (an empty array when none were given) and a
		// Date. The second callback deletes a.txt and waits long enough for the watcher to notice,
		// then prints the removed files and exits.
		String out = Scripts.run("var fw = plugins.FileWatcher; var calls = 0;\n" +
			"fw.setCallBackMethod(function(path, args, date) {\n" +
			"  application.output('changed ' + path + ' ' + JSON.stringify(args) + ' ' + (date instanceof Date));\n" +
			"  if (++calls == 2) { java.nio.file.Files.delete(java.nio.file.Paths.get('" + path("a.txt") + "'));\n" +
			"    java.lang.Thread.sleep(1500); application.output('removed ' + fw.getRemovedFiles()); application.exit(); }\n" +
			"});\n" +
			"fw.watchFile('" + path("a.txt") + "');\n" +
			"fw.watchFile(new Packages.com.servoy.extensions.plugins.file.JSFile(new java.io.File('" + path("b.txt") + "')), ['x', 7]);\n" +
			"application.output('watched ' + fw.getWatchedFiles().length + ' ' + fw.getIsActive());\n" +
			"fw.watchFile('" + path("missing.txt") + "');\n" +
			"java.lang.Thread.sleep(1100);\n" +
			"java.nio.file.Files.write(java.nio.file.Paths.get('" + path("a.txt") + "'), new java.lang.String('2').getBytes());\n" +
			"java.nio.file.Files.write(java.nio.file.Paths.get('" + path("b.txt") + "'), new java.lang.String('2').getBytes());\n");
		// The missing file is not among the two watched files; it is reported, together with the
		// deleted a.txt, among the removed files.
		assertTrue(out, out.contains("watched 2 true"));
		assertTrue(out, out.contains("changed " + path("a.txt") + " [] true"));
		assertTrue(out, out.contains("changed " + path("b.txt") + " [\"x\",7] true"));
		assertTrue(out, out.matches("(?s).*removed [^\n]*missing.txt.*") && out.matches("(?s).*removed [^\n]*a.txt.*"));
	}

	@Test
	public void openFilesAreListed() throws Exception
	{
		Files.write(new File(path("open.txt")).toPath(), "one".getBytes());
		Files.write(new File(path("closed.txt")).toPath(), "one".getBytes());
		// The stream stays open while getOpenFiles runs, so only open.txt is listed, followed
		// directly by a line break.
		String out = Scripts.run("var stream = new java.io.FileInputStream('" + path("open.txt") + "');\n" +
			"plugins.FileWatcher.watchFile('" + path("open.txt") + "');\n" +
			"plugins.FileWatcher.watchFile('" + path("closed.txt") + "');\n" +
			"application.output('open ' + plugins.FileWatcher.getOpenFiles());\n" +
			"stream.close(); application.exit();");
		assertTrue(out, out.contains("open " + path("open.txt") + "\n"));
	}

	@Test
	public void recursiveFolderWatcherReportsNewSubfolderFiles() throws Exception
	{
		new File(path("dir")).mkdir();
		// Creating sub gives the first ENTRY_CREATE event, and the callback then writes c.txt
		// inside it. That file is only reported if the new subfolder was registered for recursive
		// watching, and the second event exits.
		String out = Scripts.run("var events = 0;\n" +
			"var watcher = plugins.FileWatcher.watchFolder('" + path("dir") + "', function(file, type, count) {\n" +
			"  application.output(file + ' ' + (type == plugins.FileWatcher.EVENT_TYPE.ENTRY_CREATE) + ' ' + count);\n" +
			"  if (++events == 1) java.nio.file.Files.write(java.nio.file.Paths.get('" + path("dir/sub/c.txt") + "'), new java.lang.String('1').getBytes());\n" +
			"  else application.exit();\n" +
			"}, true);\n" +
			"application.output('file as folder ' + watcher.addFolder('" + path("dir/../missing") + "'));\n" +
			"watcher.startWatching();\n" +
			"java.nio.file.Files.createDirectory(java.nio.file.Paths.get('" + path("dir/sub") + "'));");
		// A path to a folder that does not exist is not added, so addFolder returns false.
		assertTrue(out, out.contains("file as folder false"));
		assertTrue(out, out.contains(path("dir/sub") + " true 1"));
		assertTrue(out, out.contains(path("dir/sub/c.txt") + " true 1"));
		// the host's exit unloads the plugin, which stops the folder watcher's thread
		java.lang.Thread.sleep(200);
		for (StackTraceElement[] stack : java.lang.Thread.getAllStackTraces().values())
		{
			for (StackTraceElement frame : stack)
			{
				assertFalse("folder watcher still running", frame.getClassName().equals(FolderWatcher.class.getName()));
			}
		}
	}

	@Test
	public void folderPollsEachSubfolderOnceAndStopsWithIt() throws Exception
	{
		new File(path("dir/sub")).mkdirs();
		Folder watched = new Folder(new File(path("dir")), true, false, true);
		java.lang.Thread.sleep(2500);
		watched.setActive(false);
		// Counted right after deactivation: after 2.5 s of polling, exactly one thread serves the
		// subfolder, so it is not started again on every pass over dir.
		long subfolderThreads = java.lang.Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("FolderWatcher-" + path("dir/sub"))).count();
		assertEquals(1, subfolderThreads);
		java.lang.Thread.sleep(1500);
		// After 1.5 s every polling thread, the subfolder's included, must have ended, so
		// deactivating the parent stops the child folders too.
		assertFalse("subfolder still polled", java.lang.Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("FolderWatcher-")));
	}

	@Test
	public void md5ChecksumIsLowerCaseHexAndNullForMissingFile() throws Exception
	{
		Files.write(new File(path("abc.txt")).toPath(), "abc".getBytes());
		String out = Scripts.run("application.output(plugins.FileWatcher.getMD5Checksum('" + path("abc.txt") + "'));\n" +
			"application.output(plugins.FileWatcher.getMD5Checksum('" + path("missing.txt") + "'));\n" +
			"application.output(plugins.FileWatcher.getVersion()); application.exit();");
		// The checksum is the lowercase hex MD5 of the three bytes abc, and a missing file gives
		// null instead of an exception.
		assertEquals("900150983cd24fb0d6963f7d28e17f72\nnull\nFileWatcher-Plugin 2.0.0\n", out);
	}
}
