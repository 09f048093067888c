/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.extensions.plugins.window.menu;

/**
 * A menu item as scripts hold it.
 */
public abstract class AbstractMenuItem
{
	private final IMenuItem menuItem;

	protected AbstractMenuItem(IMenuItem menuItem)
	{
		this.menuItem = menuItem;
	}

	public IMenuItem getMenuItem()
	{
		return menuItem;
	}
}
