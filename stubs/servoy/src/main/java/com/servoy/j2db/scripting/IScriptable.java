/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.scripting;

/**
 * Marks an object whose js_ members are reachable from scripts.
 */
public interface IScriptable
{
}
