/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.preference;

import javax.swing.JPanel;

public abstract class PreferencePanel extends JPanel
{
}
