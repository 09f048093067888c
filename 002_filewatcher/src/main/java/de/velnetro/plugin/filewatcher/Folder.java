/*
 * Polls one directory on its own thread once per second, comparing each listing with a snapshot of
 * file modification times and printing a message for each new file, changed file or new subfolder.
 * When recursive, every subfolder gets its own Folder with its own polling thread, so a tree of n
 * folders runs n threads. setActive pushes the flag down that tree, and each loop ends within
 * about a second of the flag turning false.
 */
package de.velnetro.plugin.filewatcher;

import com.servoy.j2db.util.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * WIP Class to keep track of changes inside a given folder
 * 
 *
 */
public class Folder implements Runnable
{

	private File folder;
	private boolean recursive = true;
	private boolean includeHidden = false;
	private HashMap<File, Long> files = new HashMap<File, Long>();
	private ArrayList<File> addedFiles = new ArrayList<File>();
	// the polling thread adds subfolders while setActive may go over them
	private List<Folder> folders = new CopyOnWriteArrayList<Folder>();
	private Thread t;
	private volatile boolean isActive = true;

	public Folder(File folder, boolean recursive, boolean includeHidden, boolean isActive)
	{
		this.folder = folder;
		this.recursive = recursive;
		this.includeHidden = includeHidden;
		this.isActive = isActive;
		// The snapshot is taken before the thread starts, so the first poll does not report every
		// existing file as new.
		readContent();
		t = new Thread(this, "FolderWatcher-" + folder.getPath());
		t.start();
	}

	public void readContent()
	{
		files.clear();
		folders.clear();

		String[] contentList = folder.list();
		for (int i = 0; i < contentList.length; i++)
		{
			// Paths are built the same way here and in checkForNewFiles, so the File keys in the
			// map compare equal across polls.
			File file = new File(folder + File.separator + contentList[i]);
			// check if we want to process the file
			if (!includeHidden && file.isHidden()) continue;
			if (file.isFile())
			{
				files.put(file, file.lastModified());
			}
			else if (file.isDirectory() && recursive)
			{
				// Each child Folder reads its own content and starts its own thread in its
				// constructor.
				folders.add(new Folder(file, recursive, includeHidden, isActive));
			}
		}
	}

	public void checkForNewFiles()
	{
		System.out.println("Checking folder " + folder.getName() + " for new files");
		String[] currentContent = folder.list();
		// A folder that was removed or became unreadable lists as null and has nothing to check.
		if (currentContent == null) return;
		for (int i = 0; i < currentContent.length; i++)
		{
			File file = new File(folder + File.separator + currentContent[i]);
			// check if we want to process the file
			if (!includeHidden && file.isHidden()) continue;

			long fileModification = file.lastModified();
			if (file.isFile() && !files.containsKey(file))
			{
				// new file detected
				fireFileAddedEvent(file);
				addedFiles.add(file);
				files.put(file, fileModification);
			}
			else if (file.isFile() && files.get(file) < fileModification)
			{
				// modification detected
				fireFileModifiedEvent(file);
				files.put(file, fileModification);
			}

			else if (file.isDirectory() && folders.stream().noneMatch(f -> f.folder.equals(file)))
			{
				// new folder detected
				fireFolderAddedEvent(file);
				folders.add(new Folder(file, recursive, includeHidden, recursive));
			}
		}
	}

	public void fireFolderAddedEvent(File file)
	{
		System.out.println("Folder " + file.getName() + " added");

	}

	public void fireFileAddedEvent(File file)
	{
		System.out.println("File " + file.getName() + " added");
	}

	public void fireFileModifiedEvent(File file)
	{
		System.out.println("File " + file.getName() + " modified");
	}

	@Override
	public String toString()
	{
		return folder.toString();
	}

	@Override
	public void run()
	{
		// isActive is volatile, so a change made on another thread ends this loop after the
		// current sleep.
		while (isActive)
		{
			checkForNewFiles();
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// An interrupt is only logged and polling continues. Only the flag stops the loop.
				Debug.error(e);
			}
		}
	}

	public boolean isActive()
	{
		return isActive;
	}

	public void setActive(boolean isActive)
	{
		this.isActive = isActive;
		// The copy-on-write list is iterated as a snapshot, so subfolders that the polling thread
		// adds meanwhile cannot cause a ConcurrentModificationException.
		for (Folder subfolder : folders)
		{
			subfolder.setActive(isActive);
		}
	}

}
