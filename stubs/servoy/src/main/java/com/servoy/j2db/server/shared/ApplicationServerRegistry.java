/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.server.shared;

import com.servoy.j2db.util.Debug;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;

/**
 * The running application server.
 */
public class ApplicationServerRegistry
{
	private static final ApplicationServerRegistry server = new ApplicationServerRegistry();

	private final long startTime = System.currentTimeMillis();
	private final ServerStatus serverStatus = new ServerStatus();
	private final Map<String, HttpServlet> webServices = new TreeMap<String, HttpServlet>();
	private int webServerPort;
	private int rmiRegistryPort;
	private Runnable shutDownAction;

	public static ApplicationServerRegistry get()
	{
		return server;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public ServerStatus getServerStatus()
	{
		return serverStatus;
	}

	public Map<String, HttpServlet> getWebServices()
	{
		return webServices;
	}

	public int getWebServerPort()
	{
		return webServerPort;
	}

	public int getUsedRMIRegistryPort()
	{
		return rmiRegistryPort;
	}

	public boolean isDeveloperStartup()
	{
		return Boolean.getBoolean("servoy.developer");
	}

	/**
	 * Set by the host when it starts its web server and takes its settings.
	 */
	public void setPorts(int webServerPort, int rmiRegistryPort, Runnable shutDownAction)
	{
		this.webServerPort = webServerPort;
		this.rmiRegistryPort = rmiRegistryPort;
		this.shutDownAction = shutDownAction;
	}

	/**
	 * Stops the web server and unloads the plugins; the caller ends the JVM.
	 */
	public void shutDown(int exitCode)
	{
		Debug.log("Server shutting down (" + exitCode + ")");
		if (shutDownAction != null) shutDownAction.run();
	}
}
