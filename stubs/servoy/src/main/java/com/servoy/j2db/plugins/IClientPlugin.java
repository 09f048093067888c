/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.plugins;

import com.servoy.j2db.scripting.IScriptable;

import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.Icon;

public interface IClientPlugin extends PropertyChangeListener
{
	public void initialize(IClientPluginAccess app) throws PluginException;

	public String getName();

	public Icon getImage();

	public IScriptable getScriptObject();

	public Properties getProperties();

	public void load() throws PluginException;

	public void unload() throws PluginException;
}
