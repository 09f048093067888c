/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.extensions.plugins.window.menu.swing;

import com.servoy.extensions.plugins.window.menu.IMenu;
import com.servoy.extensions.plugins.window.menu.IMenuItem;

import javax.swing.JMenuItem;

/**
 * A menu item backed by a Swing JMenuItem.
 */
public class SwingMenuItem implements IMenuItem
{
	private final JMenuItem menuComponent;
	private IMenu parentMenu;

	public SwingMenuItem(String text)
	{
		this(new JMenuItem(text));
	}

	protected SwingMenuItem(JMenuItem menuComponent)
	{
		this.menuComponent = menuComponent;
	}

	public String getText()
	{
		return menuComponent.getText();
	}

	public IMenu getParentMenu()
	{
		return parentMenu;
	}

	public void setParentMenu(IMenu parentMenu)
	{
		this.parentMenu = parentMenu;
	}

	public JMenuItem getMenuComponent()
	{
		return menuComponent;
	}
}
