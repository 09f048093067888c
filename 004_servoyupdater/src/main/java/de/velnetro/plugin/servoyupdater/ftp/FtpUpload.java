/*
 * Uploads one local file to a remote directory on a fixed FTP host, creating any missing
 * directories on the way. The constructor normalizes the directory to end with a slash. putFile
 * connects when needed, walks and creates the path, replaces an existing remote file of the same
 * name and streams the bytes. It then confirms the transfer with the server and always disconnects
 * in its finally block, so each upload is its own session.
 */
package de.velnetro.plugin.servoyupdater.ftp;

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

/**
 * Generic ftp uploader
 *
 */
public class FtpUpload {

	private FTPClient client;
	
	private String hostname;
	
	private int port;
	
	private String userName;
	
	private String password;
	
	private String uploadDirectory;
	
	private File uploadFile;
	
	public FtpUpload(String hostname, int port, String userName, 
			String password, String uploadDirectory, File uploadFile)
	{
		this.hostname = hostname;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.uploadFile = uploadFile;
		this.uploadDirectory = uploadDirectory;
		
		// For example "upd" becomes "upd/", while null or empty values are left unchanged.
		if (this.uploadDirectory != null && !this.uploadDirectory.equals("") &&
				!this.uploadDirectory.endsWith("/"))
			this.uploadDirectory+="/";

		client = new FTPClient();
	}
	
	/**
	 * Follows the same connect, login and reply-check steps as FtpClient.connect, but logs the
	 * failure without the server's reply text.
	 */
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
		
		int reply = client.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			Debug.error("Failed to connect to " + hostname);
			try {
				client.disconnect();
			} catch (IOException ioe) {}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true only when the server confirms the completed transfer; every other path returns
	 * false.
	 */
	public boolean putFile()
	{
		if(!client.isConnected()) {
			if (!connect())
				return false;
		}
		client.enterLocalPassiveMode();
		
		String fileName = uploadFile.getName();
		OutputStream os = null;
		RandomAccessFile raf = null;
		
		try {	
			if (!uploadFile.exists()) {
				Debug.error("Error finding file to upload \""+uploadFile.getAbsolutePath()+"\"");
				return false;
			}
			
			// check if directory exists -> otherwise create it
			client.initiateListParsing();
			// "/a/b/" splits into "", "a" and "b"; the empty parts are skipped in the loop.
			String[] pathComponents = uploadDirectory.split("/");
			// A relative directory starts at the login directory, an absolute one at the root.
			String workingDir = uploadDirectory.startsWith("/") ? "" : client.printWorkingDirectory().replaceFirst("/$", "");
			// Each step first tries to change into the absolute path built so far. If that fails
			// it creates the component relative to the current directory, which is the parent
			// entered by the previous step. With login directory /home and "x/y/" this tries
			// /home/x, then /home/x/y. A failed mkdir is only logged and the loop continues.
			for (int i=0; i<pathComponents.length; i++) {
				if (pathComponents[i].equals(""))
					continue;
				workingDir+="/"+pathComponents[i];
				if(!client.changeWorkingDirectory(workingDir)) {
					if (!client.makeDirectory(pathComponents[i])) {
						Debug.error("Failed to create directory "+pathComponents[i]);
					}
					else {
						client.changeWorkingDirectory(workingDir);
						Debug.log("Created remote directory " + workingDir);
					}
				}
			}
			
			// This listing of the final directory is used only to detect an existing file with the
			// same name.
			FTPFile[] remoteFiles = client.listFiles(workingDir + "/");
			
			client.setFileType(FTP.BINARY_FILE_TYPE);

			
			raf = new RandomAccessFile(uploadFile, "r");
			
			FTPFile ftpFile = existsFile(remoteFiles, fileName);
			if (ftpFile != null) {
				// file already exists, remove it
				client.deleteFile(workingDir + "/" + fileName);
			}
			
			long fileSize = raf.length();
			// storeFileStream opens the data connection; the transfer is only finished once the
			// stream is closed and completePendingCommand has read the final reply.
			os = client.storeFileStream(workingDir + "/" + fileName);
			
			
			int b;
			try{
				while((b = raf.read()) != -1) {
					os.write(b);
					os.flush();
				}
				raf.close();
				os.close();
	
				// Reads the server's final reply for the store command, which is why os must be
				// closed first.
				if (!client.completePendingCommand()) {
					Debug.error("Error uploading file " + uploadFile.getName());
				}
				else {
					Debug.log("Successfully transferred file "+uploadFile.getAbsolutePath()+
							" ("+fileSize+" bytes)");
					return true;
				}
				
			} catch(IOException e) {
				Debug.error("Error uploading file " + uploadFile.getName() + ": " + e);
			}
			
		} catch (IOException e) {
			Debug.error("Error uploading file " + uploadFile.getName() + ": " + e);
		} catch (Exception e) {
			// Any other exception logs only the last reply code.
			Debug.error(client.getReplyCode());
		}
		finally {
			// Both streams may already be closed on the success path; closing them again is
			// harmless.
			if (os!=null) {
				try {
					os.close();
				} catch (IOException e) {}
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {}
			}
			
			try {
				// Disconnects even after success, so a later putFile call must reconnect.
				client.disconnect();
				Debug.log("Successfully disconnected from " + hostname);
			} catch(IOException e) {
			}
		}
		return false;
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
}
