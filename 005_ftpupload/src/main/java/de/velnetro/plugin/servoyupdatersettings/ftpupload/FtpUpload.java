/*
 * Uploads one local file to a directory on an FTP server through a single FTPClient. The
 * constructor turns the target directory into a path prefix. putFile opens a connection through
 * connect when none is open, lists the remote directory and deletes a same-named entry that
 * existsFile finds. It then streams the file in binary mode and reads the server's final reply.
 * Every putFile call that gets connected ends by disconnecting, so the next call connects again.
 */
package de.velnetro.plugin.servoyupdatersettings.ftpupload;

import com.servoy.j2db.util.Debug;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUpload
{
	private FTPClient client;

	private String hostname;
	private int port;
	private String userName;
	private String password;

	private File uploadFile;

	/**
	 * Joined directly in front of the file name to form the remote path, so it is kept either
	 * empty or ending in "/"; for example "pub" becomes "pub/", giving "pub/app.jar".
	 */
	private String uploadDirectory;

	public FtpUpload(String hostname, int port, String userName, String password, String uploadDirectory, File uploadFile)
	{
		this.hostname = hostname;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.uploadFile = uploadFile;
		this.uploadDirectory = uploadDirectory;

		// ensure the uploadDirectory ends with "/".
		if (this.uploadDirectory != null && !this.uploadDirectory.equals("") && !this.uploadDirectory.endsWith("/"))
		{
			this.uploadDirectory = this.uploadDirectory + "/";
		}
		// Null becomes empty so that the later concatenation yields the bare file name, not
		// "nullapp.jar".
		if (this.uploadDirectory == null)
		{
			this.uploadDirectory = "";
		}

		client = new FTPClient();
	}

	public boolean connect()
	{
		try
		{
			client.enterLocalPassiveMode();
			client.connect(hostname, port);
		}
		// for any unknown hostname. eg: Error:
		// The server "host" could not be found.
		catch (UnknownHostException e)
		{
			Debug.error("Error: The server \"" + hostname + "\" could not be found.");
			return false;
		}
		// for any unreachable port. eg: Error
		// connecting to "host": Connection
		// refused: connect
		catch (SocketException e)
		{
			Debug.error("Error connecting to \"" + hostname + "\":" + e.getMessage());
			return false;
		}
		catch (IOException e)
		{
			Debug.error("Error connecting to \"" + hostname + "\":" + e.getMessage());
			return false;
		}
		// Login runs only when both user name and password are given; the reply code checked below
		// then comes from the login, or otherwise from the server's greeting on connect.
		if (userName != null && password != null)
		{
			try
			{
				client.login(userName, password);
			}
			catch (IOException e)
			{
				Debug.error("Error connecting to \"" + hostname + "\":" + e.getMessage());
				return false;
			}
		}
		int reply = client.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply))
		{
			Debug.error("Failed to connect to " + hostname);
			try
			{
				client.disconnect();
			}
			catch (IOException f)
			{
				// do nothing
			}
			return false;
		}
		return true;
	}

	public boolean putFile()
	{
		// A connect failure returns here, before the try block, so the finally block below does
		// not run for it.
		if (!client.isConnected() && !connect())
		{
			return false;
		}

		// use passive mode
		client.enterLocalPassiveMode();

		String fileName = uploadFile.getName();
		OutputStream os = null;
		RandomAccessFile raf = null;
		try
		{
			if (!uploadFile.exists())
			{
				Debug.error("Error finding file to upload \"" + uploadFile.getAbsolutePath() + "\"");
				return false;
			}

			client.initiateListParsing();
			FTPFile[] remoteFiles = client.listFiles(uploadDirectory);

			// transfer files as binary
			client.setFileType(FTP.BINARY_FILE_TYPE);

			raf = new RandomAccessFile(uploadFile, "r");
			// The name match in existsFile is exact and case-sensitive; only a matching entry is
			// deleted before the new file is stored.
			FTPFile ftpFile = existsFile(remoteFiles, fileName);
			if (ftpFile != null)
			{
				client.deleteFile(uploadDirectory + fileName);
			}
			long fileSize = raf.length();
			os = client.storeFileStream(uploadDirectory + fileName);
			int b;

			// read the file till the end and copy to the remote Output stream.
			while ((b = raf.read()) != -1)
			{
				os.write(b);
				os.flush();
			}
			raf.close();
			os.close();
			// Reads the server's final reply for the store command, which only arrives after the
			// data stream has been closed above.
			if (client.completePendingCommand())
			{
				Debug.debug("Successfully transferred file " + uploadFile.getAbsolutePath() + " (" + fileSize + " bytes)");
				return true;
			}
			else
			{
				Debug.error("Error uploading file " + uploadFile.getName());
				return false;
			}
		}
		catch (IOException e)
		{
			Debug.error("Error uploading file " + uploadFile.getName() + ": " + e);
		}
		catch (Exception e)
		{
			// Catches other failures, such as a null stream from storeFileStream when the data
			// connection cannot be opened, and logs only the last reply code.
			Debug.error(client.getReplyCode());
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					// do nothing
				}
			}
			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch (IOException e)
				{
					// do nothing
				}
			}
			// the control connection ends with each upload; the next putFile connects again
			try
			{
				client.disconnect();
			}
			catch (IOException e)
			{
				// do nothing
			}
		}
		// Reached only after an exception was caught, since every other path returns earlier.
		return false;
	}

	/**
	 * Linear scan that returns the first entry with the same name, or null when none matches or
	 * the listing is empty.
	 */
	private static FTPFile existsFile(FTPFile[] remoteFiles, String clientFileName)
	{
		for (FTPFile f : remoteFiles)
		{
			if (clientFileName.equals(f.getName()))
			{
				return f;
			}
		}
		return null;
	}

}
