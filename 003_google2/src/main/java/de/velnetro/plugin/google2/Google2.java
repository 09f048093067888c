/*
 * Servoy client plugin entry point. initialize stores the client access. getScriptObject then
 * creates one Google2Provider bound to that access and returns the same instance on later calls
 * until unload clears it. Before initialize, each call returns a fresh unbound provider that is
 * not cached.
 */
package de.velnetro.plugin.google2;

import com.servoy.j2db.plugins.IClientPlugin;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.scripting.IScriptable;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Google2 implements IClientPlugin
{
    private Google2Provider googleProvider;
    private IClientPluginAccess application;

    protected final static String PLUGIN_NAME = "Google2";

    public Google2()
    {
    }

    /** 
     * @see com.servoy.j2db.plugins.IPlugin#getImage()
     */
    public Icon getImage()
    {
        // Looked up relative to this class's package; the method returns null when the image
        // resource is absent.
        URL iconUrl = getClass().getResource("images/google.png");
        if (iconUrl != null)
        {
            return new ImageIcon(iconUrl);
        }
        return null;
    }

    /** 
     * @see com.servoy.j2db.plugins.IPlugin#getName()
     */
    public String getName()
    {
        return PLUGIN_NAME;
    }

    /** 
     * @see com.servoy.j2db.plugins.IPlugin#initialize(com.servoy.j2db.plugins.IClientPluginAccess)
     */
    public void initialize(IClientPluginAccess aApp) throws PluginException
    {
        this.application = aApp;
    }

    /** 
     * @see com.servoy.j2db.plugins.IPlugin#getProperties()
     */
    public Properties getProperties()
    {
        // The plugin exposes no configurable properties.
        return null;
    }

    /** 
     * @see com.servoy.j2db.plugins.IPlugin#load()
     */
    public void load() throws PluginException
    {
    }

    /** 
     * @see com.servoy.j2db.plugins.IPlugin#unload()
     */
    public void unload() throws PluginException
    {
        // After this, the next getScriptObject call builds a new provider.
        googleProvider = null;
    }

    /** 
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
    }

    /** 
     * @see com.servoy.j2db.plugins.IClientPlugin#getScriptObject()
     */
    public IScriptable getScriptObject()
    {
        // With no client access yet, a provider is built with the no-argument constructor and is
        // not stored in googleProvider.
        if (application == null)
            return new Google2Provider();

        if (googleProvider == null)
            googleProvider = new Google2Provider(application);

        return googleProvider;
    }
}
