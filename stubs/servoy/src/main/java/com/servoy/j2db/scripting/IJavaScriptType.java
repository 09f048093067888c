/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.scripting;

/**
 * Marks a returned type that scripts can construct with new.
 */
public interface IJavaScriptType
{
}
