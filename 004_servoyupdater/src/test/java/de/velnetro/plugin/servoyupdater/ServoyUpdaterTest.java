/*
 * Runs the updater plugin inside the ServoyHost test host, with an Apache FtpServer on loopback
 * whose user home is a temporary folder. The plugin reads its settings through the host, finds
 * solution files in the FTP updates directory, imports them, records each applied update in
 * servoyUpdater.properties and uploads a result page back over FTP. Tests run one update cycle
 * directly with UpdateJob.execute instead of waiting for the Quartz trigger. Each test gets a new
 * FTP server and a new settings set, but ServoyUpdaterServer.updates is static and the properties
 * file lives in the working directory. Both are cleared around each test, and a simulated restart
 * clears updates between stopHost and startHost.
 */
package de.velnetro.plugin.servoyupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.servoy.j2db.host.ServoyHost;

import de.velnetro.plugin.servoyupdater.ftp.UpdateJob;

import java.io.File;
import java.io.FileReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The updater as the Servoy stand-in host starts it, against an FTP server on loopback.
 */
public class ServoyUpdaterTest
{
	/** HttpPoster keeps the first web server port it sees, as a server's port never changes. */
	private static int webServerPort;
	/**
	 * The updater's stored record in the working directory. stored() reads numberOfUpdates and the
	 * update.N.solution, size and result keys from it.
	 */
	private static final File STORED = new File("servoyUpdater.properties");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FtpServer ftp;
	private File ftpRoot;
	/**
	 * Copied into the host at every startHost, so a change made here takes effect only at the next
	 * start.
	 */
	private Properties settings = new Properties();
	private ServoyHost host;

	@BeforeClass
	public static void choosePort() throws Exception
	{
		// Binding port 0 and closing the socket picks a free port once for the whole class, so
		// every test and restart gives the same web server port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			webServerPort = socket.getLocalPort();
		}
	}

	@Before
	public void startFtpServer() throws Exception
	{
		// Removes what an earlier test or run left in state that outlives the temporary folder.
		STORED.delete();
		ServoyUpdaterServer.updates.clear();
		ftpRoot = folder.newFolder("ftp");
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Port 0 lets the FTP server choose a free port. The chosen port is read back from the
		// listener when the settings are filled in below.
		listenerFactory.setPort(0);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName("updater");
		user.setPassword("secret");
		user.setHomeDirectory(ftpRoot.getAbsolutePath());
		// Write permission is needed because the updater uploads result pages and creates
		// directories under the home folder.
		user.setAuthorities(Arrays.asList(new WritePermission()));
		serverFactory.getUserManager().save(user);
		ftp = serverFactory.createServer();
		ftp.start();

		settings.setProperty("servoy.webserver.port", String.valueOf(webServerPort));
		settings.setProperty("servoy.admin.user", "admin");
		settings.setProperty("servoy.admin.password", "adminpw");
		settings.setProperty("servoy.import.directory", folder.newFolder("imports").getPath());
		settings.setProperty("servoy_updater_ftp_server_address", "127.0.0.1");
		settings.setProperty("servoy_updater_ftp_server_port", String.valueOf(((DefaultFtpServer)ftp).getListener("default").getPort()));
		settings.setProperty("servoy_updater_ftp_server_username", "updater");
		settings.setProperty("servoy_updater_ftp_server_password", "secret");
		settings.setProperty("servoy_updater_ftp_directory", "updates");
		settings.setProperty("servoy_updater_download_directory", folder.newFolder("downloads").getPath());
		settings.setProperty("servoy_updater_username", "admin");
		settings.setProperty("servoy_updater_password", "adminpw");
		settings.setProperty("servoy_updater_server_identifier", "server-a");
	}

	@After
	public void stop() throws Exception
	{
		// stopHost does nothing when the test already stopped the host.
		stopHost();
		ftp.stop();
		STORED.delete();
	}

	/** A new start, as after a server restart: unload stopped the plugin's scheduler with its job. */
	private void startHost() throws Exception
	{
		host = new ServoyHost("test");
		host.getSettings().putAll(settings);
		host.start();
	}

	/** The host's exit, which unloads the plugin. */
	private void stopHost()
	{
		if (host != null) host.run("application.exit()", "exit.js");
		// Cleared so that a second stopHost, such as the one in stop(), does not exit the host
		// twice.
		host = null;
	}

	private void put(String name, String content) throws Exception
	{
		// Files go under updates, the directory named by servoy_updater_ftp_directory.
		File file = new File(ftpRoot, "updates/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
	}

	private static Properties stored() throws Exception
	{
		Properties properties = new Properties();
		try (FileReader reader = new FileReader(STORED))
		{
			properties.load(reader);
		}
		return properties;
	}

	@Test
	public void startTakesSettingsIdentifierAndSchedule() throws Exception
	{
		// Without a download directory the updater falls back to servoyUpdater in the working
		// directory. An interval of 5 means 5 minutes, so the repeat is 300000 ms and the first
		// run is no sooner than 5 minutes after start.
		settings.remove("servoy_updater_download_directory");
		settings.setProperty("servoy_updater_update_interval", "5");
		long before = System.currentTimeMillis();
		startHost();
		assertEquals("server-a", ServoyUpdaterServer.SERVER_IDENTIFIER);
		assertEquals(new File("servoyUpdater").getAbsoluteFile(), ServoyUpdaterServer.DOWNLOAD_DIRECTORY.getAbsoluteFile());
		SimpleTrigger trigger = (SimpleTrigger)StdSchedulerFactory.getDefaultScheduler().getTrigger("servoyUpdaterTrigger", null);
		assertEquals(5 * 60 * 1000, trigger.getRepeatInterval());
		assertTrue(trigger.getStartTime().getTime() >= before + 5 * 60 * 1000);
		stopHost();
		// Removes the default download directory that the first start created in the working
		// directory.
		new File("servoyUpdater").delete();

		// Second start: with no identifier setting, the first licence code becomes the identifier,
		// and the start hour and minute fix the trigger's first run at 23:59.
		STORED.delete();
		settings.remove("servoy_updater_server_identifier");
		settings.setProperty("license.0.code", "LIC-1");
		settings.setProperty("servoy_updater_start_hour", "23");
		settings.setProperty("servoy_updater_start_minutes", "59");
		startHost();
		assertEquals("LIC-1", ServoyUpdaterServer.SERVER_IDENTIFIER);
		Calendar start = Calendar.getInstance();
		start.setTime(StdSchedulerFactory.getDefaultScheduler().getTrigger("servoyUpdaterTrigger", null).getStartTime());
		assertEquals(23, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(59, start.get(Calendar.MINUTE));
		stopHost();

		// Third start, with neither an identifier nor a licence: the identifier has the
		// 36-character form of a UUID.
		STORED.delete();
		settings.remove("license.0.code");
		startHost();
		assertTrue(ServoyUpdaterServer.SERVER_IDENTIFIER.matches("[0-9a-f-]{36}"));
	}

	@Test
	public void developerStartupDoesNothing() throws Exception
	{
		// With servoy.developer set, initialize and unload write no stored file. The property is
		// cleared in finally so it cannot reach other tests.
		System.setProperty("servoy.developer", "true");
		try
		{
			ServoyUpdaterServer updater = new ServoyUpdaterServer();
			updater.initialize(null);
			updater.unload();
			assertFalse(STORED.exists());
		}
		finally
		{
			System.clearProperty("servoy.developer");
		}
	}

	@Test
	public void updateCycleImportsNewAndChangedSolutions() throws Exception
	{
		// Only crm and sales have both a .servoy file and a .properties file. readme.txt is not a
		// solution, lonely.servoy has no properties, and broken.servoy is a directory, so exactly
		// two updates are expected.
		put("crm.servoy", "solution one");
		put("crm.properties", "updater.option.ac=true\nupdater.option.os=false\nupdater.option.newname=crm2\n");
		put("sales.servoy", "solution two!");
		put("sales.properties", "updater.option.md=TRUE\n");
		put("readme.txt", "stray");
		put("lonely.servoy", "no properties");
		new File(ftpRoot, "updates/broken.servoy").mkdirs();
		put("broken.properties", "");
		startHost();
		new UpdateJob().execute(null);

		Properties stored = stored();
		assertEquals("2", stored.getProperty("numberOfUpdates"));
		assertEquals("crm", stored.getProperty("update.0.solution"));
		// The size is the byte length of the file: "solution one" is 12 bytes.
		assertEquals("12", stored.getProperty("update.0.size"));
		// The updater.option. prefix is stripped and submit=Import! is added. os=false is left
		// out, while md=TRUE keeps its case.
		assertTrue(stored.getProperty("update.0.result"), stored.getProperty("update.0.result").contains("{ac=true, newname=crm2, submit=Import!}"));
		assertTrue(stored.getProperty("update.1.result"), stored.getProperty("update.1.result").contains("{md=TRUE, submit=Import!}"));
		assertEquals(2, new File(settings.getProperty("servoy.import.directory")).list().length);
		// Result pages land in applied_updates/<identifier> under the FTP updates directory, one
		// page per solution.
		String[] pages = new File(ftpRoot, "updates/applied_updates/server-a").list();
		Arrays.sort(pages);
		assertEquals(2, pages.length);
		assertTrue(pages[0] + " " + pages[1], pages[0].matches("update_crm_.*\\.html") && pages[1].matches("update_sales_.*\\.html"));

		// A second cycle over unchanged files records nothing new.
		new UpdateJob().execute(null);
		assertEquals("2", stored().getProperty("numberOfUpdates"));

		// A changed crm file with a wrong admin password fails to import and is not recorded, so
		// the count stays at 2.
		put("crm.servoy", "solution one, changed");
		settings.setProperty("servoy_updater_password", "wrong");
		stopHost();
		ServoyUpdaterServer.updates.clear();
		startHost();
		new UpdateJob().execute(null);
		assertEquals("2", stored().getProperty("numberOfUpdates"));

		settings.setProperty("servoy_updater_password", "adminpw");
		stopHost();
		ServoyUpdaterServer.updates.clear();
		startHost();
		new UpdateJob().execute(null);
		// After a restart with the right password, the changed file is recorded as the third
		// update. "solution one, changed" is 21 bytes.
		assertEquals("crm", stored().getProperty("update.2.solution"));
		assertEquals("21", stored().getProperty("update.2.size"));
	}

	@Test
	public void restartRestoresAppliedUpdates() throws Exception
	{
		put("crm.servoy", "solution one");
		put("crm.properties", "");
		startHost();
		new UpdateJob().execute(null);
		stopHost();
		assertEquals("1", stored().getProperty("numberOfUpdates"));

		ServoyUpdaterServer.updates.clear();
		startHost();
		// The restart rebuilt updates from the stored file. The date is taken from the restored
		// entry itself, so this checks only the name and size.
		assertEquals(Arrays.asList(new Update("crm.servoy", 12, ServoyUpdaterServer.updates.get(0).getDate())), ServoyUpdaterServer.updates);
		new UpdateJob().execute(null);
		// The restored record keeps the unchanged crm file from being imported again: the import
		// directory still holds one file.
		assertEquals(1, new File(settings.getProperty("servoy.import.directory")).list().length);
		assertEquals("1", stored().getProperty("numberOfUpdates"));
	}

	@Test
	public void resultPageUploadCreatesDirectoriesAndReplacesPage() throws Exception
	{
		startHost();
		File page = folder.newFile("update_1.html");
		Files.write(page.toPath(), "first".getBytes());
		// The uploader creates missing directories. A leading slash resolves against the FTP
		// user's home folder, and the trailing slash in the next call makes no difference.
		assertTrue(ServoyUpdaterServer.getFtpUploader("/abs/applied_updates/x", page).putFile());
		Files.write(page.toPath(), "second".getBytes());
		assertTrue(ServoyUpdaterServer.getFtpUploader("/abs/applied_updates/x/", page).putFile());
		// The second upload of the same name replaced the first page's content.
		assertEquals("second", new String(Files.readAllBytes(new File(ftpRoot, "abs/applied_updates/x/update_1.html").toPath())));
		assertTrue(ServoyUpdaterServer.getFtpUploader("rel/applied_updates/x/", page).putFile());
		assertEquals("second", new String(Files.readAllBytes(new File(ftpRoot, "rel/applied_updates/x/update_1.html").toPath())));
	}

	@Test
	public void updatesAreEqualByNameSizeAndDate()
	{
		// Equality ignores the .servoy suffix of the name but compares size and date.
		assertEquals(new Update("crm.servoy", 12, 1000), new Update("crm", 12, 1000));
		assertEquals("crm", new Update("crm.servoy", 12, 1000).getSolutionName());
		assertFalse(new Update("crm", 12, 1000).equals(new Update("crm", 13, 1000)));
		assertFalse(new Update("crm", 12, 1000).equals(new Update("crm", 12, 2000)));
		assertFalse(new Update("crm", 12, 1000).equals(new Update("sales", 12, 1000)));
	}
}
