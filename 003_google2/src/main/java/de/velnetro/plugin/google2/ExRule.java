/*
 * Scriptable type with no members whose constructor discards its scope argument.
 */
package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IScriptable;

@ServoyDocumented
public class ExRule implements IScriptable
{
    public ExRule(String scope)
    {
    }
}
