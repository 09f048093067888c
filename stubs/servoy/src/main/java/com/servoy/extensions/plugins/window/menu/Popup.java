/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.extensions.plugins.window.menu;

import com.servoy.extensions.plugins.window.menu.swing.ScriptableJPopupMenu;
import com.servoy.extensions.plugins.window.menu.swing.SwingMenuItem;

/**
 * A popup menu as scripts hold it.
 */
public class Popup
{
	private final ScriptableJPopupMenu menu = new ScriptableJPopupMenu();

	public IMenu getMenu()
	{
		return menu;
	}

	public void addMenuItem(AbstractMenuItem item)
	{
		SwingMenuItem menuItem = (SwingMenuItem)item.getMenuItem();
		menuItem.setParentMenu(menu);
		menu.add(menuItem.getMenuComponent());
	}
}
