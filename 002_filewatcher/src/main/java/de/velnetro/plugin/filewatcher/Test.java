/*
 * Runs the Windows rename probe from FileWatcherProvider.isFileOpen against one fixed file path.
 * It prints true when the rename fails, meaning the file counts as open, and then exits with
 * status 0.
 */
package de.velnetro.plugin.filewatcher;

import java.io.File;
import java.io.IOException;

public class Test
{
	public static void main(String[] args)
	{
		File f = new File("C:\\Users\\sample.user\\.salesmanager\\Serienbrief_2274.docx");

		File parentFolder = f.getParentFile();

		try
		{
			// The temp file only supplies a spare name and is deleted at once.
			File tempFile = File.createTempFile("filewatcher_", "");
			String testFileName = tempFile.getName();
			tempFile.delete();

			File testFile = new File(parentFolder.getAbsoluteFile() + "\\" + testFileName);
			boolean result = f.renameTo(testFile);
			// restore original filename
			if (result)
			{
				testFile.renameTo(f);
			}
			System.out.println(!result);

		}
		catch (IOException e)
		{
		}
		System.exit(0);
	}
}
