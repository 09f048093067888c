package de.velnetro.plugin.servoyupdater.ftp;

import com.servoy.j2db.util.Debug;

import de.velnetro.plugin.servoyupdater.HttpPoster;
import de.velnetro.plugin.servoyupdater.ServoyUpdaterServer;
import de.velnetro.plugin.servoyupdater.Update;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Quartz job to check for updates on a ftp server and if updates have been
 * found they are
 * - downloaded and applied to the solution in question
 * - results of the update job are written on an html page
 * - the html page is uploaded via ftp to the ftp server
 *
 */
public class UpdateJob implements StatefulJob {

	/**
	 * As a StatefulJob it is not run concurrently with itself by Quartz, so the shared updates
	 * list is changed by one run at a time.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		Debug.log((new Date())+": UpdateJob called");
		
		FtpClient client = ServoyUpdaterServer.getFtpClient();
		if (client != null) {
			// get list of versions on the server
			ArrayList<Update> remoteUpdates = client.getUpdates();	
			// Null means the server could not be reached or listed, so this run is skipped.
			if(remoteUpdates == null)
				return;
			
			// get already applied updates
			// for each new available solution version apply update
			ArrayList<Update> appliedUpdates = ServoyUpdaterServer.updates;
			// Remote updates already applied (by Update.equals) are dropped. Equal duplicates
			// collapse to the one with the latest getDate().
			ArrayList<Update> candidates = new ArrayList<Update>();
			for (Update remote : remoteUpdates) {
				boolean found = false;
				for (Update applied : appliedUpdates) {
					 if (applied.equals(remote)) {
						 found = true;
						 break;
					 }
				}
				
				if (found)
					continue;
								
				// add to candidates
				if (!candidates.contains(remote))
					candidates.add(remote);
				else {
					// if the same update is twice in the 
					// update candidates, take the newest one
					if (remote.getDate() > candidates.get(candidates.indexOf(remote)).getDate()) {
						candidates.set(candidates.indexOf(remote), remote);
					}
				}
					
			}
			
			if (candidates.size() > 0) {
								
				for (Update candidate : candidates) {
					Debug.log("Found update candidate to download: "+candidate.getSolutionName());
					// download new version and the associated properties file
					File solutionFile = client.getFile(candidate.getSolutionName()+".servoy");
					File propertiesFile = client.getFile(candidate.getSolutionName()+".properties");
					
					// When one file is missing the candidate is skipped, and the other downloaded
					// file stays on disk.
					if (solutionFile == null || propertiesFile == null) {
						Debug.error("One of the required files could not be downloaded");
						continue;
					}
					
					Properties updateProps = new Properties();
					BufferedWriter out = null;
					try {
						try (FileReader propertiesReader = new FileReader(propertiesFile)) {
							updateProps.load(propertiesReader);
						}
						
						// initialize updater and perform update
						HttpPoster poster = new HttpPoster(solutionFile.getAbsolutePath(), updateProps, candidate);
						// Only successful updates are recorded. Failed ones come back as
						// candidates on the next run.
						if (poster.performUpdate()) {
							// remember the applied update
							ServoyUpdaterServer.updates.add(candidate);
							ServoyUpdaterServer.saveUpdateToProperties(candidate);
							Debug.log("Successully updated solution "+candidate.getSolutionName());
						}
						
						
						// generate results log and upload it to the ftp server
						Date d = new Date();
						// The format contains no ":" or spaces, so the name is valid as a file
						// name and sorts by time.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
						File resultFile = new File(ServoyUpdaterServer.DOWNLOAD_DIRECTORY+File.separator+
								"update_"+candidate.getSolutionName()+"_"+sdf.format(d)+".html");
						out = new BufferedWriter(new FileWriter(resultFile));
						out.write(candidate.getResult() != null? 
								candidate.getResult() : "Failed to submit to server");
						out.close();
						out = null;
						
						String identifier = ServoyUpdaterServer.SERVER_IDENTIFIER;
						
						// upload to ftp server
						String upPath = ServoyUpdaterServer.FTP_SERVER_DIRECTORY;
						// Example: "upd" gives "upd/applied_updates/<id>/", which is relative to
						// the login directory. An empty setting gives the absolute
						// "/applied_updates/<id>/".
						if (upPath != null && !upPath.equals("")) {
							if (!upPath.endsWith("/"))
								upPath+="/";
							upPath+="applied_updates/"+identifier+"/";
						}
						else {
							upPath = "/applied_updates/"+identifier+"/";
						}
						
						Debug.log("upload directory set to "+upPath);
						
						FtpUpload uploader = ServoyUpdaterServer.getFtpUploader(upPath, resultFile);
						uploader.putFile();
						
					} catch (FileNotFoundException e) {
						Debug.error(e);
					} catch (IOException e) {
						Debug.error(e);
					} catch (Exception e) {
						Debug.error(e);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException ioe) { Debug.error(ioe); }
						}
						
						client.disconnect();
					}
				} 
			}
			else {
				Debug.log("no new updates found");
			}
			
			// This is a no-op when the client is already disconnected, because disconnect checks
			// isConnected.
			client.disconnect();
		}
		
	}

	
}
