/*
 * Registers a Servoy client plugin that hands scripts a FileWatcherProvider and stops that
 * provider's watchers when unloaded. getScriptObject builds and caches one provider only after
 * initialize has stored the client access object. unload deactivates the single-file watcher,
 * stops the folder watcher and drops the cached provider, so the next getScriptObject call builds
 * a new one.
 */
package de.velnetro.plugin.filewatcher;

import com.servoy.j2db.plugins.IClientPlugin;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.preference.PreferencePanel;
import com.servoy.j2db.scripting.IScriptable;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class FileWatcher implements IClientPlugin
{
	private IClientPluginAccess app;
	private FileWatcherProvider scriptObject;
	protected static final String PLUGIN_NAME = "FileWatcher";

	public Icon getImage()
	{
		// The path is resolved relative to this class's package, and a null icon is returned when
		// the image is not on the classpath.
		URL iconUrl = this.getClass().getResource("images/filewatcher.png");
		if (iconUrl != null) return new ImageIcon(iconUrl);
		return null;
	}

	public String getName()
	{
		return PLUGIN_NAME;
	}

	public PreferencePanel[] getPreferencePanels()
	{
		return null;
	}

	public IScriptable getScriptObject()
	{
		// Before initialize there is no access object, so each call gets a fresh provider without
		// one and nothing is cached.
		if (app == null) return new FileWatcherProvider();
		if (scriptObject == null) scriptObject = new FileWatcherProvider(app);
		return scriptObject;
	}

	public void initialize(IClientPluginAccess pluginAccess) throws PluginException
	{
		this.app = pluginAccess;
	}

	public Properties getProperties()
	{
		return null;
	}

	public void load() throws PluginException
	{
	}

	public void unload() throws PluginException
	{
		// Both the single-file watcher and a folder watcher started through the provider are stopped.
		if (scriptObject != null && scriptObject.watcher != null)
		{
			scriptObject.watcher.setIsActive(false);
		}
		if (scriptObject != null && scriptObject.folderWatcher != null)
		{
			scriptObject.folderWatcher.stopWatching();
		}
		// Clearing the field makes a later getScriptObject start over with no watchers.
		scriptObject = null;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{

	}
}
