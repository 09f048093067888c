/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.extensions.plugins.window.menu.swing;

import com.servoy.extensions.plugins.window.menu.IButtonGroup;
import com.servoy.extensions.plugins.window.menu.IMenuHandler;
import com.servoy.j2db.plugins.IClientPluginAccess;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class SwingMenuHandler implements IMenuHandler
{
	public SwingMenuHandler(IClientPluginAccess access)
	{
	}

	/**
	 * A real Swing ButtonGroup: of its radio items only one is selected.
	 */
	public IButtonGroup createButtonGroup()
	{
		ButtonGroup group = new ButtonGroup();
		return menuItem -> group.add((AbstractButton)menuItem.getMenuComponent());
	}
}
