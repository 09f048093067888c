/*
 * Servoy server plugin that configures and schedules automatic solution updates fetched over FTP.
 * initialize layers a servoyUpdater.properties file from the working directory over the server
 * settings and copies the recognised keys back into those settings. It then fills the static FTP,
 * identifier, interval, credential and directory fields and restores earlier update records into
 * the shared updates list. When an FTP address and user are set, it creates the FtpClient and
 * schedules a repeating Quartz UpdateJob. saveUpdateToProperties appends one update record and
 * rewrites the file at once; unload rewrites the file and shuts the scheduler down. The static
 * fields are only meaningful after initialize has run on a non-developer startup.
 */
package de.velnetro.plugin.servoyupdater;

import com.servoy.j2db.plugins.IServerAccess;
import com.servoy.j2db.plugins.IServerPlugin;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.server.shared.ApplicationServerRegistry;
import com.servoy.j2db.util.Debug;
import com.servoy.j2db.util.UUID;
import com.servoy.j2db.util.Utils;

import de.velnetro.plugin.servoyupdater.ftp.FtpClient;
import de.velnetro.plugin.servoyupdater.ftp.FtpUpload;
import de.velnetro.plugin.servoyupdater.ftp.UpdateJob;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

public class ServoyUpdaterServer implements IServerPlugin {

	/**
	 * Assigned in initialize; getLicenseNumber reads the server settings through it, so it must
	 * not be called before then.
	 */
	private static IServerAccess access;
	/**
	 * Set in initialize, either from the configured path or the "servoyUpdater" fallback
	 * directory.
	 */
	public static File DOWNLOAD_DIRECTORY;
	private static String FTP_SERVER_ADDRESS;
	public static String FTP_SERVER_DIRECTORY;
	private static String FTP_SERVER_PASSWORD;
	private static int FTP_SERVER_PORT;
	private static String FTP_SERVER_USER_NAME;
	public static String SERVER_IDENTIFIER;
	private static FtpClient ftpClient;
	/**
	 * Stays null until initialize runs, which unload uses to tell whether anything was set up.
	 */
	private static Properties properties;
	
	// the keys are returned sorted so the stored properties file is ordered
	private class SortedProperties extends Properties {
		private static final long serialVersionUID = 1L;

		/**
		 * The given settings become defaults: lookups fall back to them, but they are not entries
		 * of this table.
		 */
		public SortedProperties(Properties props) {
			super(props);
		}
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public synchronized Enumeration<Object> keys() {
			// super.keys() lists only this table's own entries, so inherited server settings are
			// not included. Sorting needs mutually comparable keys; String keys sort by character,
			// so "update.10.date" comes before "update.2.date".
			Enumeration<Object> keysEnum = super.keys();
			Vector keyList = new Vector();
			while(keysEnum.hasMoreElements()){
			  keyList.add(keysEnum.nextElement());
			}
			Collections.sort(keyList);
			return keyList.elements();
		}
	};

	private static final String PROPERTY_DOWNLOAD_DIRECTORY = "servoy_updater_download_directory"; //$NON-NLS-1$
	private static final String PROPERTY_FTP_SERVER_ADDRESS = "servoy_updater_ftp_server_address"; //$NON-NLS-1$
	private static final String PROPERTY_FTP_SERVER_DIRECTORY = "servoy_updater_ftp_directory"; //$NON-NLS-1$
	private static final String PROPERTY_FTP_SERVER_PASSWORD = "servoy_updater_ftp_server_password"; //$NON-NLS-1$
	private static final String PROPERTY_FTP_SERVER_PORT = "servoy_updater_ftp_server_port"; //$NON-NLS-1$
	private static final String PROPERTY_FTP_SERVER_USERNAME = "servoy_updater_ftp_server_username"; //$NON-NLS-1$
	private static final String PROPERTY_START_HOUR = "servoy_updater_start_hour"; //$NON-NLS-1$
	private static final String PROPERTY_START_MINUTES = "servoy_updater_start_minutes"; //$NON-NLS-1$
	private static final String PROPERTY_SERVER_IDENTIFIER = "servoy_updater_server_identifier"; //$NON-NLS-1$
	private static final String PROPERTY_UPDATE_INTERVAL = "servoy_updater_update_interval"; //$NON-NLS-1$
	private static final String PROPERTY_USERNAME = "servoy_updater_username"; //$NON-NLS-1$
	private static final String PROPERTY_PASSWORD = "servoy_updater_password"; //$NON-NLS-1$

	private static Scheduler scheduler;
	private static Object schedulerLock = new Object();
	/**
	 * -1 means no start hour is configured; scheduleJob then starts one interval after scheduling.
	 */
	private static int START_HOUR = -1;
	private static int START_MINUTES = 0;
	/**
	 * Held in milliseconds, while the setting is given in minutes.
	 */
	private static int UPDATE_INTERVAL = 60 * 60 * 1000; // default is one hour
	/**
	 * Read by HttpPoster when it posts to the admin import page; initialize replaces both values
	 * when the settings provide them.
	 */
	protected static String USER_NAME = "root";
	protected static String PASSWORD = "root";
	/**
	 * Filled from stored records by initialize; unload writes its size back as numberOfUpdates.
	 */
	public static ArrayList<Update> updates = new ArrayList<Update>();

	public static FtpClient getFtpClient() {
		return ftpClient;
	}
	
	/**
	 * Uses the FTP connection values from initialize; before that, they are null and 0.
	 */
	public static FtpUpload getFtpUploader(String uploadDirectory, File uploadFile) {
		return new FtpUpload(FTP_SERVER_ADDRESS, FTP_SERVER_PORT, FTP_SERVER_USER_NAME, FTP_SERVER_PASSWORD, uploadDirectory, uploadFile);
	}
	
	/**
	 * Returns the license number for the first license or null if no license can be found.
	 */
	public static String getLicenseNumber() {
		// Reads the first license code from the server settings and treats an empty code like a
		// missing one.
		String licenseKey = access.getSettings().getProperty("license.0.code");
		if (licenseKey == null || licenseKey.equals("")) {
			return null;
		} else {
			return licenseKey;
		}
	}
	
	/**
	 * Appends the record at the next free index, taken from the stored counter. With no counter, n
	 * becomes 1 and the keys are update.0.solution, update.0.size, update.0.date and
	 * update.0.result. The method only touches the properties; it does not add u to updates.
	 */
	public static void saveUpdateToProperties(Update u) {
		String numberOfUpdates = properties.getProperty("numberOfUpdates");

		if (numberOfUpdates == null)
			numberOfUpdates = "0";
		int n = Utils.getAsInteger(numberOfUpdates);
		n++;
		properties.setProperty("numberOfUpdates", String.valueOf(n));

		properties.setProperty("update." + (n - 1) + ".solution", u.getSolutionName());
		properties.setProperty("update." + (n - 1) + ".size", String.valueOf(u.getSize()));
		properties.setProperty("update." + (n - 1) + ".date", String.valueOf(u.getDate()));
		// String.valueOf turns a missing result into the text "null".
		properties.setProperty("update." + (n - 1) + ".result", String.valueOf(u.getResult()));

		// The whole file in the working directory is rewritten right away, not only at unload; a
		// write failure is only logged.
		try (FileWriter writer = new FileWriter(new File("servoyUpdater.properties"))) {
			properties.store(writer, "ServoyUpdater properties");
			Debug.log("Successfully stored update in properties file");
		} catch (IOException e) {
			Debug.error("Error storing servoy updater properties: " + e);
		}
	}

	public Properties getProperties() {
		Properties props = new Properties();
		props.put("display_name", "Servoy Updater settings");

		return props;
	}

	/**
	 * Pairs each setting key that initialize reads with the description text for it.
	 */
	public Map<String, String> getRequiredPropertyNames() {
		HashMap<String, String> req = new HashMap<String, String>();
		req.put(PROPERTY_FTP_SERVER_ADDRESS, "The address of the ftp server.");
		req.put(PROPERTY_FTP_SERVER_PORT, "The port number of the ftp server.");
		req.put(PROPERTY_FTP_SERVER_USERNAME, "The user name for the ftp server.");
		req.put(PROPERTY_FTP_SERVER_PASSWORD, "The password for the ftp server.");
		req.put(PROPERTY_UPDATE_INTERVAL, "The update interval in minutes.");
		req.put(PROPERTY_FTP_SERVER_DIRECTORY, "The ftp server directory.");
		req.put(PROPERTY_DOWNLOAD_DIRECTORY, "The directory path where downloaded updates are stored.");
		req.put(PROPERTY_START_HOUR, "The hour at which the interval is start.");
		req.put(PROPERTY_START_MINUTES, "The minute at which the interval is start.");
		req.put(PROPERTY_SERVER_IDENTIFIER, "The identifier for this server used to name the upload directory for the update result html.");
		req.put(PROPERTY_PASSWORD, "The admin password.");
		req.put(PROPERTY_USERNAME, "The admin user name.");

		return req;
	}
	
	/**
	 * Records with no solution name are skipped but still count toward numberOfUpdates. A missing
	 * size or date becomes 0, and the stored result is not read back.
	 */
	private void getUpdatesFromProperties() {
		String numberOfUpdates = properties.getProperty("numberOfUpdates");
		if (numberOfUpdates == null) {
			return;
		}

		int maxUpdates = Utils.getAsInteger(numberOfUpdates);
		for (int i = 0; i < maxUpdates; i++) {
			String solutionName = properties.getProperty("update." + i + ".solution");
			
			// an update is only restored when its solution name is present
			if (solutionName != null) {
				String propertyValue = properties.getProperty("update." + i + ".size");
				long size;
				if (propertyValue != null) {
					size = Utils.getAsLong(propertyValue);
				} else {
					size = 0;
				}
				
				propertyValue = properties.getProperty("update." + i + ".date");
				long date;
				if (propertyValue != null) {
					date = Utils.getAsLong(propertyValue);
				} else {
					date = 0;
				}

				updates.add(new Update(solutionName, size, date));
			}
		}
	}
	
	/**
	 * Does nothing on a developer startup, leaving properties null. Otherwise, values in
	 * servoyUpdater.properties take priority over server settings because they are loaded into the
	 * table that shadows those defaults.
	 */
	public void initialize(IServerAccess access) throws PluginException {
		if (ApplicationServerRegistry.get().isDeveloperStartup()) {
			return;
		}
		
		ServoyUpdaterServer.access = access;
		
		Properties serverProps = access.getSettings();
		properties = new SortedProperties(serverProps);
		File updaterPropsFile = new File("servoyUpdater.properties");
		
		// load properties from file if existent
		if (updaterPropsFile.exists()) {
			// The loaded values are also copied into the live server settings, so later reads of
			// the settings see the file's values.
			try {
				try (FileReader reader = new FileReader(updaterPropsFile)) {
					properties.load(reader);
				}
				String propertyValue = properties.getProperty(PROPERTY_FTP_SERVER_ADDRESS);
				if (propertyValue != null) {
					serverProps.setProperty(PROPERTY_FTP_SERVER_ADDRESS, propertyValue);
				}
				propertyValue = properties.getProperty(PROPERTY_FTP_SERVER_PORT);
				if (propertyValue != null) {
					serverProps.setProperty(PROPERTY_FTP_SERVER_PORT, propertyValue);
				}
				propertyValue = properties.getProperty(PROPERTY_FTP_SERVER_USERNAME);
				if (propertyValue != null) {
					serverProps.setProperty(PROPERTY_FTP_SERVER_USERNAME, propertyValue);
				}
				propertyValue = properties.getProperty(PROPERTY_FTP_SERVER_PASSWORD);
				if (propertyValue != null) {
					serverProps.setProperty(PROPERTY_FTP_SERVER_PASSWORD, propertyValue);
				}
				propertyValue = properties.getProperty(PROPERTY_FTP_SERVER_DIRECTORY);
				if (propertyValue != null) {
					serverProps.setProperty(PROPERTY_FTP_SERVER_DIRECTORY, propertyValue);
				}
				propertyValue = properties.getProperty(PROPERTY_UPDATE_INTERVAL);
				if (propertyValue != null) {
					serverProps.setProperty(PROPERTY_UPDATE_INTERVAL, propertyValue);
				}
				propertyValue = properties.getProperty(PROPERTY_DOWNLOAD_DIRECTORY);
				if (propertyValue != null) {
					serverProps.setProperty(PROPERTY_DOWNLOAD_DIRECTORY, propertyValue);
				}
				propertyValue = properties.getProperty(PROPERTY_START_HOUR);
				if (propertyValue != null) {
					serverProps.setProperty(PROPERTY_START_HOUR, propertyValue);
				}
				propertyValue = properties.getProperty(PROPERTY_START_MINUTES);
				if (propertyValue != null) {
					serverProps.setProperty(PROPERTY_START_MINUTES, propertyValue);
				}
				propertyValue = properties.getProperty(PROPERTY_SERVER_IDENTIFIER);
				if (propertyValue != null) {
					serverProps.setProperty(PROPERTY_SERVER_IDENTIFIER, propertyValue);
				}
				propertyValue = properties.getProperty(PROPERTY_USERNAME);
				if (propertyValue != null) {
					serverProps.setProperty(PROPERTY_USERNAME, propertyValue);
				}
				propertyValue = properties.getProperty(PROPERTY_PASSWORD);
				if (propertyValue != null) {
					serverProps.setProperty(PROPERTY_PASSWORD, propertyValue);
				}
			} catch (FileNotFoundException e) {
				Debug.error("Error loading servoyUpdater properties: " + e);
			} catch (IOException e) {
				Debug.error("Error loading servoyUpdater properties: " + e);
			}
		}
		
		// Each lookup checks the file's entries first, then the server settings.
		FTP_SERVER_ADDRESS = properties.getProperty(PROPERTY_FTP_SERVER_ADDRESS);
		FTP_SERVER_PORT = Utils.getAsInteger(properties.getProperty(PROPERTY_FTP_SERVER_PORT));
		FTP_SERVER_USER_NAME = properties.getProperty(PROPERTY_FTP_SERVER_USERNAME);
		FTP_SERVER_PASSWORD = properties.getProperty(PROPERTY_FTP_SERVER_PASSWORD);
		FTP_SERVER_DIRECTORY = properties.getProperty(PROPERTY_FTP_SERVER_DIRECTORY);
				
		String serverIdentifier = properties.getProperty(PROPERTY_SERVER_IDENTIFIER);
		// The identifier comes from the setting if it is non-empty. Otherwise it comes from the
		// first license code, and failing that from a random UUID. Either way it is written into
		// the table so the next store keeps it.
		if (serverIdentifier == null || serverIdentifier.equals("")) {
			if (getLicenseNumber() != null) {
				serverIdentifier = getLicenseNumber();
				properties.setProperty(PROPERTY_SERVER_IDENTIFIER, serverIdentifier);
				Debug.log("Server identifier taken from license as " + serverIdentifier);
			} else {
				serverIdentifier = UUID.randomUUID().toString();
				properties.setProperty(PROPERTY_SERVER_IDENTIFIER, serverIdentifier);
				Debug.log("Server identifier generated as " + serverIdentifier);
			}
		} else {
			properties.setProperty(PROPERTY_SERVER_IDENTIFIER, serverIdentifier);
			Debug.log("Server identifier set to " + serverIdentifier);
		}
		SERVER_IDENTIFIER = properties.getProperty(PROPERTY_SERVER_IDENTIFIER);
		
		if (properties.getProperty(PROPERTY_UPDATE_INTERVAL) != null) {
			// Minutes become milliseconds; for example, 30 gives 1,800,000. The product is an int,
			// so it fits only up to 35791 minutes.
			UPDATE_INTERVAL = Utils.getAsInteger(properties.getProperty(PROPERTY_UPDATE_INTERVAL)) * 60 * 1000;
		}
		if (properties.getProperty(PROPERTY_USERNAME) != null) {
			USER_NAME = properties.getProperty(PROPERTY_USERNAME);
		}
		if (properties.getProperty(PROPERTY_PASSWORD) != null) {
			PASSWORD = properties.getProperty(PROPERTY_PASSWORD);
		}
		// An empty start hour or minute is ignored, keeping the defaults of -1 and 0.
		if (properties.getProperty(PROPERTY_START_HOUR) != null && !properties.getProperty(PROPERTY_START_HOUR).equals("")) {
			START_HOUR = Utils.getAsInteger(properties.getProperty(PROPERTY_START_HOUR));
		}
		if (properties.getProperty(PROPERTY_START_MINUTES) != null && !properties.getProperty(PROPERTY_START_MINUTES).equals("")) {
			START_MINUTES = Utils.getAsInteger(properties.getProperty(PROPERTY_START_MINUTES));
		}

		String directoryPath = properties.getProperty(PROPERTY_DOWNLOAD_DIRECTORY);
		if (directoryPath != null) {
			DOWNLOAD_DIRECTORY = new File(directoryPath);
		}
		// A missing setting or a path that does not exist falls back to "servoyUpdater" under the
		// working directory. That path is stored so it is written to the file.
		if (directoryPath == null || !DOWNLOAD_DIRECTORY.exists()) {
			File f = new File("servoyUpdater");
			if (f.exists() || f.mkdir()) {
				Debug.log("Download directory set to \"" + f.getAbsolutePath() + "\"");
			} else {
				Debug.error("Failed to create the default download directory \"" + f.getAbsolutePath() + "\"");
			}
			DOWNLOAD_DIRECTORY = f;
			properties.setProperty(PROPERTY_DOWNLOAD_DIRECTORY, DOWNLOAD_DIRECTORY.getAbsolutePath());
		}
		
		Debug.log("ServoyUpdater configured to use ftp://" + FTP_SERVER_USER_NAME + "@" + FTP_SERVER_ADDRESS + ":" + FTP_SERVER_PORT + FTP_SERVER_DIRECTORY);

		// Runs after configuration, so restored records and the scheduled job exist together
		// before the first trigger fires.
		getUpdatesFromProperties();
				
		// Without an address and user name, neither the FTP client nor the job is created, and
		// getFtpClient returns null.
		if (FTP_SERVER_ADDRESS != null && FTP_SERVER_USER_NAME != null) {
			ftpClient = new FtpClient(FTP_SERVER_ADDRESS, FTP_SERVER_PORT, FTP_SERVER_USER_NAME, FTP_SERVER_PASSWORD, FTP_SERVER_DIRECTORY);
			// start scheduling the update
			scheduleJob();
		}
	}

	public void load() throws PluginException {
	}
	
	/**
	 * Starts the shared scheduler if needed, then registers one UpdateJob under a fixed name with
	 * a trigger that repeats every UPDATE_INTERVAL.
	 */
	private void scheduleJob() {
		startScheduler();	
		synchronized (schedulerLock) {
			JobDetail jobDetail = new JobDetail("servoyUpdaterTrigger", UpdateJob.class);
			// The plugin instance travels in the job data map under "scheduler" so the job can
			// reach it.
			jobDetail.getJobDataMap().put("scheduler", this);
			
			// first calculate the start date of the scheduler
			Calendar cal = Calendar.getInstance();
			// The day is chosen by hour only. At 14:30 with START_HOUR 9, the first run is
			// tomorrow at 09:MM. At 09:45 with START_HOUR 9 and START_MINUTES 30, the hour is not
			// greater, so the date is today at 09:30, already behind the clock.
			if (START_HOUR != -1)  {
				// a start hour was specified, calculate the new date
				if (cal.get(Calendar.HOUR_OF_DAY) > START_HOUR) {
					// the start hour has already passed today, take tomorrow
					cal.add(Calendar.DATE, 1);
					cal.set(Calendar.HOUR_OF_DAY, START_HOUR);
					cal.set(Calendar.MINUTE, START_MINUTES);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
				} else {
					// the start hour has not yet passed, take today
					cal.set(Calendar.HOUR_OF_DAY, START_HOUR);
					cal.set(Calendar.MINUTE, START_MINUTES);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
				}
			} else {
				// no start hour was specified, take scheduler start time and interval
				cal.add(Calendar.MILLISECOND, UPDATE_INTERVAL);
			}
			Date start = new Date(cal.getTimeInMillis());

			Debug.log("ServoyUpdater trigger starts at " + start);

			// A null end time and REPEAT_INDEFINITELY keep the job repeating until the scheduler
			// is shut down.
			SimpleTrigger trigger = new SimpleTrigger("servoyUpdaterTrigger", start, null, SimpleTrigger.REPEAT_INDEFINITELY, UPDATE_INTERVAL);
			try {
				scheduler.scheduleJob(jobDetail, trigger);
			} catch (SchedulerException e) {
				Debug.error("Failed to start scheduler: " + e);
			}
		}
	}

	/**
	 * Creates and starts Quartz's default scheduler only once; later calls, and calls after a
	 * failure is logged, see the stored instance or retry when it is still null.
	 */
	private void startScheduler() {
		synchronized (schedulerLock) {
			if (scheduler == null) {
				try {
					scheduler = StdSchedulerFactory.getDefaultScheduler();
					scheduler.start();
				} catch (Exception e) {
					Debug.error("Failed to start schedule: " + e);
				}
			}
		}
	}

	/**
	 * Writes the updater properties back to the working directory, then stops the scheduler under
	 * the same lock used to create it.
	 */
	public void unload() throws PluginException {
		// after a developer startup nothing was initialized, so there is nothing to store
		if (properties == null) {
			return;
		}
		try (FileWriter writer = new FileWriter(new File("servoyUpdater.properties"))) {
			// The counter is replaced by the size of the in-memory list, not by the value
			// saveUpdateToProperties incremented.
			properties.setProperty("numberOfUpdates", Integer.toString(updates.size()));
			properties.store(writer, "ServoyUpdater properties");
		} catch (IOException e) {
			Debug.error("Error storing servoy updater properties: " + e);
		}
		// the scheduler stops with the plugin; the next initialize starts a new one
		synchronized (schedulerLock) {
			if (scheduler != null) {
				try {
					scheduler.shutdown();
				} catch (SchedulerException e) {
					Debug.error("Failed to stop scheduler: " + e);
				}
				scheduler = null;
			}
		}
	}
}
