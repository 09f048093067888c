/*
 * Registers the dateUtils client plugin: initialize keeps the client access, getScriptObject
 * creates the script provider from it on first use, and unload drops the provider.
 */
package de.velnetro.plugin.dateutils;

import com.servoy.j2db.plugins.IClientPlugin;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.preference.PreferencePanel;
import com.servoy.j2db.scripting.IScriptable;

import java.beans.PropertyChangeEvent;
import java.util.Properties;

import javax.swing.Icon;

public class DateUtils implements IClientPlugin
{
	private IClientPluginAccess app;
	private DateUtilsProvider scriptObject;
	protected static final String PLUGIN_NAME = "dateUtils";

	public Icon getImage()
	{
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
		// The provider is created lazily, so initialize must have run first; otherwise the
		// provider keeps a null client access.
		if (scriptObject == null) scriptObject = new DateUtilsProvider(app);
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
		// Clearing the provider makes the next getScriptObject call build a new one from the
		// current access.
		scriptObject = null;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
	}
}
