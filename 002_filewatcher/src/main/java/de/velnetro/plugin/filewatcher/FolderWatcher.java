/*
 * Wraps a java.nio WatchService. addFolder registers a directory, plus every subdirectory when
 * recursive, and records which path each WatchKey belongs to. startWatching runs the event loop on
 * a new thread, and that loop passes each event to the script callback asynchronously as a JSFile,
 * the event kind name and the event count. stopWatching clears the flag and closes the service,
 * which makes a blocked take throw, and the loop logs that and ends. The loop also ends by itself
 * once no registered keys remain.
 */
package de.velnetro.plugin.filewatcher;

import com.servoy.extensions.plugins.file.JSFile;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.scripting.FunctionDefinition;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;
import com.servoy.j2db.util.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * FolderWatcher Class to keep track of changes inside a given folder It will call the callbackMethod defined in FileWatcherProvider.watchFolder with the following arguments:
 * <ol>
 * <li>file: JSFile modified file or folder
 * <li>eventType: String describing the triggered WatchEvent
 * <li>count: number of changes to file or folder
 * 
 *
 */
@ServoyDocumented
public class FolderWatcher implements IScriptable, IJavaScriptType, Runnable
{

	private IClientPluginAccess access;
	private FunctionDefinition callbackMethod;
	/**
	 * A concurrent map is used because scripts can register folders from their own thread while
	 * the loop thread reads and removes keys.
	 */
	private Map<WatchKey, Path> keyPathMap = new ConcurrentHashMap<WatchKey, Path>();
	private AtomicBoolean isActive = new AtomicBoolean(false);
	private WatchService watchService;
	private boolean recursive = false;
	private Thread t;

	public FolderWatcher(IClientPluginAccess app, Function callbackMethod, boolean recursive)
	{
		this.access = app;
		// Wraps the script function so the plugin can run it later against the client.
		this.callbackMethod = new FunctionDefinition(callbackMethod);
		this.recursive = recursive;
		try
		{
			// A failure is only logged, and watchService then stays null.
			this.watchService = FileSystems.getDefault().newWatchService();
		}
		catch (IOException e)
		{
			Debug.error("Error creating FolderWatcher", e);
		}
	}

	@JSFunction
	public boolean addFolder(JSFile folder)
	{
		return addFolder(folder.getFile());
	}

	@JSFunction
	public boolean addFolder(String folder)
	{
		return addFolder(new File(folder));
	}

	protected boolean addFolder(File folder)
	{
		// With NOFOLLOW_LINKS, a symbolic link to a directory is rejected as not a folder.
		if (!Files.isDirectory(folder.toPath(), LinkOption.NOFOLLOW_LINKS))
		{
			Debug.warn("File \"" + folder.getAbsolutePath() + "\" is not a folder");
			return false;
		}
		try
		{
			registerDir(folder.toPath(), watchService);
			return true;
		}
		catch (IOException e)
		{
			Debug.error("Error adding folder \"" + folder.getAbsolutePath() + "\"", e);
			return false;
		}
	}

	@JSFunction
	public boolean startWatching()
	{
		try
		{
			// Each call starts another thread on the same WatchService. The method returns true
			// even when starting fails, which is only logged.
			t = new Thread(this);
			t.start();
		}
		catch (Exception e)
		{
			Debug.error("Error starting folder watcher", e);
		}
		return true;
	}

	@JSFunction
	public boolean stopWatching()
	{
		try
		{
			// The flag is cleared before the service is closed, so the loop does not go on to take
			// again.
			isActive.set(false);
			watchService.close();
			keyPathMap.clear();
			return true;
		}
		catch (IOException e)
		{
			Debug.error("Error stopping FolderWatcher", e);
		}
		return false;
	}

	/**
	 * Register the given directory with the WatcherService
	 */
	private void registerDir(Path path, WatchService watchService) throws IOException
	{
		// Plain files met during recursive registration land here and are skipped with a warning.
		if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
		{
			Debug.warn("Provided file \"" + path + "\" is not a folder");
			return;
		}
		Debug.debug("registering folder: " + path);
		// Create, modify and delete are requested. The service can still deliver OVERFLOW, which
		// the loop skips.
		WatchKey key = path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
		keyPathMap.put(key, path);
		if (recursive)
		{
			// Each subdirectory gets its own key. For example, root/a/b ends up with three keys:
			// root, root/a and root/a/b.
			for (File f : path.toFile().listFiles())
			{
				registerDir(f.toPath(), watchService);
			}
		}
	}

	private void executeMethod(Path path, String eventType)
	{
		Debug.debug("Executing callback");
		JSFile file = new JSFile(path.toFile());
		Debug.debug("File is " + file.js_getAbsolutePath());
		Debug.debug("eventType is " + eventType);
		Debug.debug("FunctionDefinition: " + callbackMethod.getContextName() + " : " + callbackMethod.getMethodName());
		callbackMethod.executeAsync(access, null);
		callbackMethod.executeAsync(access, new Object[] { file, eventType });
	}

	@Override
	public void run()
	{
		try
		{

			// The flag is raised by the loop thread itself when the loop starts.
			isActive.set(true);
			while (isActive.get())
			{
				// Blocks until some registered directory has pending events.
				WatchKey queuedKey = watchService.take();

				for (WatchEvent<?> watchEvent : queuedKey.pollEvents())
				{
					// An overflow event, for lost events, has no name to resolve.
					if (watchEvent.kind() == StandardWatchEventKinds.OVERFLOW) continue;
					Path path = (Path)watchEvent.context();
					// Events carry only a name relative to the watched directory, so the key's
					// directory supplies the rest. For example, a key for /data with context
					// report.txt resolves to /data/report.txt.
					Path parentPath = keyPathMap.get(queuedKey);
					path = parentPath.resolve(path);

					if (recursive)
					{
						if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE)
						{
							// In recursive mode newly created subfolders are registered so their
							// content is watched too; created plain files are ignored by
							// registerDir. A subfolder gone or unreadable before it is registered
							// is logged and skipped, so watching goes on.
							try
							{
								registerDir(path, watchService);
							}
							catch (IOException e)
							{
								Debug.error("Error adding folder \"" + path + "\"", e);
							}
						}
					}
					Debug.debug("WatchEvent " + watchEvent.kind().name() + " detected for path \"" + path + "\"");

					// The count is greater than 1 when the service merged repeated events for the
					// same name.
					callbackMethod.executeAsync(access, new Object[] { new JSFile(path.toFile()), watchEvent.kind().name(), watchEvent.count() });
				}

				// reset re-arms the key so further events are queued. It returns false once the
				// directory is gone or the service is closed, and then the key's mapping is
				// dropped.
				if (!queuedKey.reset())
				{
					Debug.debug("Failed to reset watchKey");
					keyPathMap.remove(queuedKey);
				}

				// When the last watched directory has disappeared, nothing more can arrive, so the
				// thread ends.
				if (keyPathMap.isEmpty())
				{
					Debug.debug("No more watch keys; exiting FolderWatcher");
					break;
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

}
