/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.extensions.plugins.window.menu;

public interface IButtonGroup
{
	public void add(IRadioButtonMenuItem menuItem);
}
