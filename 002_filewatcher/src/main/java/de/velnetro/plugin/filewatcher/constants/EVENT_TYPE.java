/*
 * Exposes the EventType names to scripts as constants under the EVENT_TYPE prefix.
 */
package de.velnetro.plugin.filewatcher.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

public class EVENT_TYPE implements IPrefixedConstantsObject, EventType
{
	public String getPrefix()
	{
		return "EVENT_TYPE";
	}
}
