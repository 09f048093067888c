/*
 * Exposes scripting functions that turn JSFile or path-string arguments into File objects and pass
 * them to private File-based methods. Single-file watching goes through one lazily created Watcher
 * shared by watchFile, stopWatching, setIsActive and setCallBackMethod. Folder watching creates a
 * FolderWatcher kept in folderWatcher, which FileWatcher.unload reads together with watcher to
 * stop both. Two helpers compute an MD5 checksum and test whether another process holds a file
 * open.
 */
package de.velnetro.plugin.filewatcher;

import com.servoy.extensions.plugins.file.JSFile;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.scripting.IReturnedTypesProvider;
import com.servoy.j2db.scripting.IScriptable;
import com.servoy.j2db.util.Debug;

import de.velnetro.plugin.filewatcher.constants.EVENT_TYPE;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;

@ServoyDocumented(publicName = "FileWatcher", scriptingName = "plugins.FileWatcher")
public class FileWatcherProvider implements IScriptable, IReturnedTypesProvider
{
	protected IClientPluginAccess app;
	protected Watcher watcher;
	private static final String pluginDisplayName = "FileWatcher-Plugin";
	private static final String pluginVersion = "2.0.0";
	protected FolderWatcher folderWatcher;

	public FileWatcherProvider()
	{
	}

	public FileWatcherProvider(IClientPluginAccess app)
	{
		this.app = app;
	}

	@JSFunction
	public void watchFile(JSFile file)
	{
		watchFile(file.getFile(), null);
	}

	@JSFunction
	public void watchFile(JSFile file, Object[] methodArgs)
	{
		watchFile(file.getFile(), methodArgs);
	}

	@JSFunction
	public void watchFile(String file)
	{
		watchFile(new File(file), null);
	}

	@JSFunction
	public void watchFile(String file, Object[] methodArgs)
	{
		watchFile(new File(file), methodArgs);
	}

	@JSFunction
	public FolderWatcher watchFolder(JSFile folder, Function callbackMethod)
	{
		return watchFolder(folder.getFile(), callbackMethod, false);
	}

	@JSFunction
	public FolderWatcher watchFolder(String folder, Function callbackMethod)
	{
		return watchFolder(new File(folder), callbackMethod, false);
	}

	@JSFunction
	public FolderWatcher watchFolder(JSFile folder, Function callbackMethod, boolean recursive)
	{
		return watchFolder(folder.getFile(), callbackMethod, recursive);
	}

	@JSFunction
	public FolderWatcher watchFolder(String folder, Function callbackMethod, boolean recursive)
	{
		return watchFolder(new File(folder), callbackMethod, recursive);
	}

	private FolderWatcher watchFolder(File file, Function callbackMethod, boolean recursive)
	{
		// Each call builds a new watcher with its own WatchService and overwrites the field, so
		// unload reaches only the latest one. The caller must call startWatching on the result
		// before any callback runs.
		folderWatcher = new FolderWatcher(app, callbackMethod, recursive);
		// A false result from addFolder (not a directory, or registration failed) is not checked
		// here, and the watcher is returned anyway.
		folderWatcher.addFolder(file);
		return folderWatcher;
	}

	@JSFunction
	public String getMD5Checksum(JSFile file)
	{
		return getMD5Checksum(file.getFile());
	}

	@JSFunction
	public String getMD5Checksum(String file)
	{
		return getMD5Checksum(new File(file));
	}

	/**
	 * Reads the file in 1024-byte chunks into one MD5 digest and returns it as lowercase hex. It
	 * returns null for a missing file or when opening, reading or the digest lookup fails, and
	 * logs the error.
	 */
	private String getMD5Checksum(File file)
	{
		if (!file.exists()) return null;
		InputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;
			do
			{
				numRead = fis.read(buffer);
				// Only positive counts are fed to the digest. The loop ends when read returns -1
				// at end of file.
				if (numRead > 0)
				{
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
			fis.close();
			return getHexString(complete.digest());
		}
		catch (FileNotFoundException e)
		{
			Debug.error(e);
		}
		catch (NoSuchAlgorithmException e)
		{
			Debug.error(e);
		}
		catch (IOException e)
		{
			Debug.error(e);
		}
		finally
		{
			try
			{
				if (fis != null) fis.close();
			}
			catch (IOException e)
			{
			}
		}
		return null;
	}

	private final static byte[] HEX_CHAR_TABLE = { (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5', (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f' };

	/**
	 * Each byte becomes two hex characters, high nibble first. For example, byte 0xA3 (stored as
	 * -93) gives v = 163, then table[10] = 'a' and table[3] = '3'. A 16-byte MD5 digest gives 32
	 * characters.
	 */
	private static String getHexString(byte[] raw) throws UnsupportedEncodingException
	{
		byte[] hex = new byte[2 * raw.length];
		int index = 0;
		for (byte b : raw)
		{
			// Masking lifts negative bytes to 0..255, so both table indexes stay within 0..15.
			int v = b & 0xFF;
			hex[index++] = HEX_CHAR_TABLE[v >>> 4];
			hex[index++] = HEX_CHAR_TABLE[v & 0xF];
		}

		return new String(hex, "ASCII");

	}

	/**
	 * A missing file is only logged as a warning and is still handed to the watcher.
	 */
	private void watchFile(File file, Object[] methodArgs)
	{
		if (!file.exists())
		{
			Debug.warn("File to watch \"" + file.getAbsolutePath() + "\" could not be found.");
		}
		// Created on first use and reused by all later calls on this provider.
		if (watcher == null) watcher = new Watcher(app);
		watcher.addFile(file, methodArgs);
	}

	/**
	 * No longer watch the file for changes
	 * 
	 * @param file The file to stop watching
	 */
	@JSFunction
	public void stopWatching(JSFile file)
	{
		// With a null argument or no watcher created yet, there is nothing to remove.
		if (file == null || watcher == null) return;
		watcher.removeFile(file.getFile());
	}

	/**
	 * No longer watch the file for changes
	 * 
	 * @param file The file to stop watching
	 */
	@JSFunction
	public void stopWatching(String file)
	{
		if (file == null || watcher == null) return;
		watcher.removeFile(new File(file));
	}

	@JSFunction
	public boolean getIsActive()
	{
		// Reports inactive without creating a watcher when none exists yet.
		if (watcher == null) return false;
		return watcher.getIsActive();
	}

	@JSFunction
	public void setIsActive(boolean isActive)
	{
		// The watcher is created here if needed, so the active state and the callback can be set
		// before any file is added.
		if (watcher == null) watcher = new Watcher(app);
		watcher.setIsActive(isActive);
	}

	@JSFunction
	public void setCallBackMethod(Function method)
	{
		if (watcher == null) watcher = new Watcher(app);
		watcher.setMethod(method);
	}

	@JSFunction
	public JSFile[] getOpenFiles()
	{
		// Empty arrays rather than null are returned while nothing has been watched.
		if (watcher == null) return new JSFile[0];
		return watcher.getOpenFiles();
	}

	@JSFunction
	public JSFile[] getRemovedFiles()
	{
		if (watcher == null) return new JSFile[0];
		return watcher.getRemovedFiles();
	}

	@JSFunction
	public JSFile[] getWatchedFiles()
	{
		if (watcher == null) return new JSFile[0];
		return watcher.getWatchedFiles();
	}

	@JSFunction
	public String getRegistration()
	{
		return null;
	}

	@JSFunction
	public String getVersion()
	{
		// Yields "FileWatcher-Plugin 2.0.0".
		return pluginDisplayName + " " + pluginVersion;
	}

	@JSFunction
	public boolean register(String developerName, String licenseKey)
	{
		return true;
	}

	public boolean isFileOpen(JSFile file)
	{
		return isFileOpen(file.getFile());
	}

	public boolean isFileOpen(String file)
	{
		return isFileOpen(new File(file));
	}

	/**
	 * On Windows a file counts as open when it is read-only or cannot be renamed to a spare name
	 * in its own folder and back. On other systems it counts as open when lsof prints anything for
	 * its path. A null or missing file is never reported as open.
	 */
	protected static boolean isFileOpen(File f)
	{
		if (f == null) return false;
		if (!f.exists()) return false;
		String filePath = f.getAbsolutePath();
		String osName = System.getProperty("os.name");

		// The OS name is lowercased so any capitalisation of "Windows" matches.
		if (osName.toLowerCase().contains("windows"))
		{
			// first simply check if file is readonly
			if (!f.canWrite()) return true;

			// second check if we are able to move the file
			File parentFolder = f.getParentFile();
			try
			{
				// The temp file only supplies a fresh name. It is deleted at once, and that name
				// is reused inside the watched file's folder.
				File tempFile = File.createTempFile("filewatcher_", "");
				String testFileName = tempFile.getName();
				tempFile.delete();

				// A backslash separator is used because this branch runs only on Windows.
				File testFile = new File(parentFolder.getAbsoluteFile() + "\\" + testFileName);
				boolean result = f.renameTo(testFile);
				// restore original filename
				if (result)
				{
					// The file is renamed straight back. The result of this second rename is not
					// checked.
					testFile.renameTo(f);
				}
				return !result;

			}
			catch (IOException e)
			{
			}
			// Reached when creating the temp file throws, and reported as not open.
			return false;
		}

		try
		{
			// The array form passes the path as a single argument, so spaces in it do not split
			// it.
			String[] commands = new String[] { "lsof", filePath };
			Process p = Runtime.getRuntime().exec(commands);
			InputStream stdoutStream = new BufferedInputStream(p.getInputStream());

			StringBuffer buffer = new StringBuffer();
			for (;;)
			{
				int c = stdoutStream.read();
				if (c == -1) break;
				buffer.append((char)c);
			}
			String outputText = buffer.toString();
			stdoutStream.close();
			// lsof prints nothing when no process has the file open, so any output at all means
			// open. If lsof cannot run, the catch below logs the error and the method returns
			// false.
			if (outputText != null && outputText.length() > 0)
			{
				return true;
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception occured during fileIsOpen: " + e.getMessage());
		}

		return false;
	}

	@Override
	public Class<?>[] getAllReturnedTypes()
	{
		// Lists the types that scripts can receive from this provider, so the scripting layer
		// knows FolderWatcher and EVENT_TYPE.
		return new Class<?>[] { FolderWatcher.class, EVENT_TYPE.class };
	}

}
