/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.extensions.plugins.window.menu.swing;

import com.servoy.extensions.plugins.window.menu.IRadioButtonMenuItem;

import javax.swing.JRadioButtonMenuItem;

public class SwingRadioButtonMenuItem extends SwingMenuItem implements IRadioButtonMenuItem
{
	public SwingRadioButtonMenuItem(String text)
	{
		super(new JRadioButtonMenuItem(text));
	}
}
