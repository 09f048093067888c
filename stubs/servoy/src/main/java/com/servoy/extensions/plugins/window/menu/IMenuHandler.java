/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.extensions.plugins.window.menu;

import com.servoy.j2db.plugins.PluginException;

public interface IMenuHandler
{
	public IButtonGroup createButtonGroup() throws PluginException;
}
