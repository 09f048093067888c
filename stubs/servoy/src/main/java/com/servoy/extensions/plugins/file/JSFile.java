/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.extensions.plugins.file;

import java.io.File;

/**
 * A file as scripts hold it.
 */
public class JSFile
{
	private final File file;

	public JSFile(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	public String js_getAbsolutePath()
	{
		return file.getAbsolutePath();
	}

	@Override
	public String toString()
	{
		return file.getAbsolutePath();
	}
}
