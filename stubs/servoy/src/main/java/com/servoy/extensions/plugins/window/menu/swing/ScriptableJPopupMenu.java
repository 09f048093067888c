/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.extensions.plugins.window.menu.swing;

import com.servoy.extensions.plugins.window.menu.IMenu;
import com.servoy.extensions.plugins.window.menu.IMenuItem;

import java.awt.Component;

import javax.swing.JPopupMenu;

public class ScriptableJPopupMenu extends JPopupMenu implements IMenu
{
	public void removeMenuItem(IMenuItem menuItem)
	{
		remove((Component)menuItem.getMenuComponent());
		((SwingMenuItem)menuItem).setParentMenu(null);
	}
}
