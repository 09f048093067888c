/*
 * Polls a set of files on a background thread, comparing each file's stored last-modified time
 * with its current one once per interval. When an existing file's time differs, the new time is
 * stored and the function given to setMethod is run asynchronously through the client plugin
 * access with the file's path, its extra arguments and the modification date. Files that no longer
 * exist are dropped from the watch and recorded as removed. The loop stops once no files remain;
 * addFile with arguments or setIsActive(true) starts a new thread when the old one has ended. The
 * concurrent maps are shared between caller threads and the polling thread.
 */
package de.velnetro.plugin.filewatcher;

import com.servoy.extensions.plugins.file.JSFile;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.scripting.FunctionDefinition;
import com.servoy.j2db.util.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Function;

public class Watcher implements Runnable
{
	private Thread t;
	/**
	 * Volatile so a change made by a caller thread is seen by the polling loop, which ends at its
	 * next check after this turns false.
	 */
	private volatile boolean isActive;
	/**
	 * Milliseconds slept after each pass.
	 */
	private int checkInterval = 1000;

	/**
	 * Maps each watched file to the last-modified time seen for it; its keys are the watched set.
	 */
	private ConcurrentHashMap<File, Long> files = new ConcurrentHashMap<File, Long>();
	private Function method;
	private ConcurrentHashMap<File, Object[]> methodArgs = new ConcurrentHashMap<File, Object[]>();
	/**
	 * Files that disappeared while watched, with the last time stored for them.
	 */
	private ConcurrentHashMap<File, Long> removedFiles = new ConcurrentHashMap<File, Long>();
	private IClientPluginAccess iClientPluginAccess;

	public Watcher(IClientPluginAccess access)
	{
		this.iClientPluginAccess = access;
		// The thread starts at once; if no file has been added by its first pass, that pass finds
		// the map empty and turns the loop off again.
		t = new Thread(this, "FileWatcher");
		t.start();
	}

	public void setMethod(Function method)
	{
		this.method = method;
	}

	public void addFile(File file)
	{
		// The current time is the baseline, so only later changes run the function.
		files.put(file, file.lastModified());
	}

	public void addFile(File file, Object[] methodArgs)
	{
		files.put(file, file.lastModified());
		// The map takes no null, so no extra arguments are kept as an empty array.
		this.methodArgs.put(file, methodArgs == null ? new Object[0] : methodArgs);
		// A new thread is made only when the old one has ended; one that is still alive just keeps
		// looping.
		if (!isActive) 
		{
			isActive = true;
			if (t == null || !t.isAlive())
			{
				t = new Thread(this, "FileWatcher");
				t.start();
			}
		}
	}

	public void removeFile(File file)
	{
		files.remove(file);
	}

	@Override
	public void run()
	{
		isActive = true;
		while (isActive)
		{
			try
			{
				checkFiles();
				// Sleeping after the check makes the first pass run right away.
				Thread.sleep(checkInterval);
			}
			catch (InterruptedException e)
			{
				// An interrupt is only logged; the loop goes on while isActive holds.
				Debug.error(e);
			}
		}
	}

	public boolean getIsActive()
	{
		return isActive;
	}

	public void setIsActive(boolean isActive)
	{
		this.isActive = isActive;
		if (isActive && !t.isAlive())
		{
			t = new Thread(this, "FileWatcher");
			t.start();
		}
	}

	private void checkFiles()
	{
		Set<File> keys = files.keySet();
		long lastModified;

		long fileModified;
		ArrayList<File> filesToRemove = new ArrayList<File>();

		for (Iterator<File> iterator = keys.iterator(); iterator.hasNext();)
		{
			File file = iterator.next();

			// A file that removeFile took out during this pass has no time left and is skipped.
			Long storedModified = files.get(file);
			if (storedModified == null) continue;
			lastModified = storedModified;
			fileModified = file.lastModified();

			// Any difference counts: stored 1000, file now 2000 stores 2000 and calls the function
			// with the path, the arguments and a Date of 2000.
			if (file.exists() && fileModified != lastModified)
			{
				files.put(file, fileModified);
				Object[] args = methodArgs.get(file);
				if (args == null)
				{
					execute(method, new Object[] { file.getAbsolutePath(), new Object[] {}, new Date(fileModified) });
				}
				else
				{
					execute(method, new Object[] { file.getAbsolutePath(), args, new Date(fileModified) });
				}
				continue;
			}
			else if (!file.exists())
			{
				// Missing files are collected here and taken out of the maps after the scan.
				filesToRemove.add(file);
			}
		}

		for (Iterator<File> iterator = filesToRemove.iterator(); iterator.hasNext();)
		{
			File file = iterator.next();
			// The stored time is kept so getRemovedFiles can still list files that disappeared; one
			// that removeFile already took out is not listed.
			Long storedModified = files.remove(file);
			if (storedModified != null) removedFiles.put(file, storedModified);
			methodArgs.remove(file);
		}

		// With nothing left to watch the loop ends after its current sleep.
		if (files.size() == 0)
		{
			isActive = false;
		}
	}

	public JSFile[] getWatchedFiles()
	{
		Set<File> keys = files.keySet();
		ArrayList<JSFile> watchedFiles = new ArrayList<JSFile>();

		for (Iterator<File> iterator = keys.iterator(); iterator.hasNext();)
		{
			File file = iterator.next();
			watchedFiles.add(new JSFile(file));
		}

		return watchedFiles.toArray(new JSFile[watchedFiles.size()]);
	}

	public JSFile[] getOpenFiles()
	{
		Set<File> keys = files.keySet();
		ArrayList<JSFile> openFiles = new ArrayList<JSFile>();

		for (Iterator<File> iterator = keys.iterator(); iterator.hasNext();)
		{
			File file = iterator.next();
			if (FileWatcherProvider.isFileOpen(file))
			{
				openFiles.add(new JSFile(file));
			}
		}

		return openFiles.toArray(new JSFile[openFiles.size()]);
	}

	public JSFile[] getRemovedFiles()
	{
		Set<File> keys = removedFiles.keySet();
		ArrayList<JSFile> removed = new ArrayList<JSFile>();

		for (Iterator<File> iterator = keys.iterator(); iterator.hasNext();)
		{
			File file = iterator.next();
			removed.add(new JSFile(file));
		}

		return removed.toArray(new JSFile[removed.size()]);
	}
	/**
	 * The script runs asynchronously, so a pass does not wait for it to finish.
	 */
	private void execute(Function method, Object[] arguments)
	{
		FunctionDefinition functionDefinition = new FunctionDefinition(method);
		functionDefinition.executeAsync(iClientPluginAccess, arguments);
	}

}
