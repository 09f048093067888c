/*
 * Wraps one Apache Commons Net FTPClient, bound to a fixed host, port, credentials and remote
 * directory, to list solution updates and download them into the updater's download directory.
 * getUpdates and getFile call connect themselves when the client is not connected, so callers need
 * not connect first. getUpdates keeps only .servoy entries whose .properties partner appears in
 * the same listing. getFile downloads into a .part file, renames it to a timestamped name, and
 * after a successful download logs out and disconnects, so the next call reconnects.
 */
package de.velnetro.plugin.servoyupdater.ftp;

import com.servoy.j2db.util.Debug;

import de.velnetro.plugin.servoyupdater.ServoyUpdaterServer;
import de.velnetro.plugin.servoyupdater.Update;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Generic FtpClient to list and download update files
 *
 */
public class FtpClient {

	/**
	 * The single connection every method shares; getFile disconnects it after each successful
	 * download.
	 */
	private FTPClient client;
	
	private String hostname;
	
	private int port;
	
	private String userName;
	
	private String password;
	
	private String directory;
	
	public FtpClient(String hostname, int port, String userName, 
			String password, String directory)
	{
		this.hostname = hostname;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.directory = directory;

		client = new FTPClient();
	}
	
	public boolean connect()
	{
		try {
			client.enterLocalPassiveMode();
			client.connect(hostname, port);
		} catch (UnknownHostException e) {
			Debug.error("Error: The server \"" + hostname + "\" could not be found.");
			return false;
		} catch (SocketException e) {
			Debug.error("Error connecting to \"" + hostname + "\":"+e.getMessage());
			return false;
		} catch (IOException e) {
			Debug.error("Error connecting to \"" + hostname + "\":"+e.getMessage());
			return false;
		}
		
		if (userName != null && password != null) {
			try {
				client.login(userName, password);
			} catch (IOException e) {
				Debug.error("Error connecting to \"" + hostname + "\":"+e.getMessage());
				return false;
			}
		}
		
		// The reply code belongs to the last command: the login when credentials were given,
		// otherwise the server greeting. A refused login is therefore caught here and the
		// connection dropped.
		int reply = client.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			Debug.error("Failed to connect to " + hostname + ": "+ client.getReplyString());
			try {
				client.disconnect();
			} catch (IOException ioe) {}
			return false;
		}
		
		return true;
	}
	
	public void disconnect()
	{
		try {
			if(client.isConnected()) {
				client.disconnect();
				Debug.log("Disconnected from " + hostname);
			}
		} catch(IOException e) {
		}
	}
	
	/**
	 * Returns null when connecting or listing fails, otherwise a possibly empty list; a listing of
	 * a.servoy, a.properties and b.servoy yields one Update, for a.servoy.
	 */
	public ArrayList<Update> getUpdates()
	{
		if (!client.isConnected()) {
			if (!connect())
				return null;
		}
		
		try {
			client.enterLocalPassiveMode();
			client.initiateListParsing();
			FTPFile[] remoteFiles = client.listFiles(directory);
			
			ArrayList<Update> retval = new ArrayList<Update>();
			
			for (FTPFile ftpFile : remoteFiles) {
				String fileName = ftpFile.getName();
				
				// only solution files that have a matching properties file
				if (!fileName.endsWith(".servoy"))
					continue;
				if (existsFile(remoteFiles, fileName.replace(".servoy", ".properties")) == null)
					continue;				
						
				retval.add(new Update(fileName, ftpFile.getSize(),ftpFile.getTimestamp().getTimeInMillis()));
					
			} 
			
			return retval;
		} catch (IOException e) {
			Debug.error("Error listing files in directory \"" + directory + "\": " + e);
		}
		
		
		return null;
	}
	
	/**
	 * Linear search by exact name that returns the first match or null.
	 */
	private static FTPFile existsFile(FTPFile[] remoteFiles, String fileName)
	{
		for (FTPFile remoteFile : remoteFiles) {				
			if (fileName.equals(remoteFile.getName()))
				return remoteFile;
		} 
		return null;
	}
	
	/**
	 * remoteFile is a name relative to directory; returns the downloaded local file, or null on
	 * any failure.
	 */
	public File getFile(String remoteFile)
	{
		if(!client.isConnected()) {
			if (!connect())
				return null;
		}
		
		// append timestamp to filenames
		String fileName = remoteFile.replaceAll(".servoy", "_"+(new Date()).getTime()+".servoy");
		// replaceAll takes a regular expression; for sol.properties only this call matches, giving
		// sol_<millis>.properties.
		fileName = fileName.replaceAll(".properties", "_"+(new Date()).getTime()+".properties");
		
		File downloadDir = ServoyUpdaterServer.DOWNLOAD_DIRECTORY;
		if (!downloadDir.exists())
			downloadDir.mkdirs();
		
		File targetFile = new File(downloadDir.getAbsolutePath()+File.separator+fileName);
		// Writing to a separate .part file means an interrupted transfer never leaves a file under
		// the final name.
		File partFile = new File(targetFile.getAbsolutePath()+".part");
		FileOutputStream dfile = null;
		try {
			if (partFile.exists())
				partFile.delete();
			
			dfile = new FileOutputStream(partFile);
			
		} catch (FileNotFoundException e) {
			Debug.log("Error creating target file \"" + partFile.getAbsolutePath() + "\": " + e.getMessage());
			return null;
		}
		
		client.enterLocalPassiveMode();
		try {
			client.setFileType(FTP.BINARY_FILE_TYPE);
		} catch (IOException e1) {
			Debug.error("Error setting ftp transfer type: " + e1.getMessage());
			if (dfile != null) {
				try {
					dfile.close();
				} catch (IOException ioe) {}
			}	
			
			return null;
		}
		
		// The data connection times out after 30000 ms, i.e. 30 seconds without data.
		client.setDataTimeout(30000);
		
		try {
			String remoteFilePath = remoteFile;
			// Joins with exactly one slash: "upd" and "upd/" both give "upd/x.servoy".
			if (directory != null) {
				remoteFilePath = directory+(directory.endsWith("/")?"":"/")+remoteFile;
			}
			boolean retrieved = client.retrieveFile(remoteFilePath, dfile);
			
			// Closing before the rename ensures all bytes are written to the part file.
			dfile.close();
			// a refused transfer leaves an empty part file, which is no update
			if (!retrieved) {
				throw new IOException(client.getReplyString().trim());
			}
			
			if (partFile.renameTo(targetFile)) {
				partFile.delete();
			}
			
			Debug.log("Successfully downloaded file "+remoteFile+ " to "+targetFile.getAbsolutePath());
		} catch (IOException e) {
			Debug.error("Error downloading file "+remoteFile+": " + e.getMessage());
			try {
				dfile.close();
			} catch (IOException ioe) {}
			partFile.delete();
			return null;	
		}

		// Ending the session after each download means the second getFile of a pair reconnects
		// through connect.
		try {
			client.logout();
			client.disconnect();
		} catch (IOException e) {
		}
		finally {
			// dfile was already closed above; this second close is harmless.
			if (dfile != null) {
				try {
					dfile.close();
				} catch (IOException e) {
				}
			}	
		}

		return targetFile;
	}
}
